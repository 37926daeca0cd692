/*
 * Tests ReCategorizationDao on index "surecall". Each test gives the DAO its own type, so
 * recategorizations saved by different tests stay apart. Sample entries indexed once under
 * "RecatSampleEntries" are the entry type the search compares against. recat builds a
 * recategorization at CHROM 7 with REF A, and rows turns any result list into a sorted set of
 * "origin:pos:alt:category:systemCategory" strings, so result order never matters.
 */
package com.telvizo.elasticSearchdao.vcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvizo.EsTestSupport;
import com.telvizo.genepanel.constants.Keys;
import com.telvizo.genepanel.entities.ReCategorization;
import com.telvizo.genepanel.utility.PipelineUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReCategorizationDaoTest extends EsTestSupport {

	static ReCategorizationDao dao(String type) {
		ReCategorizationDao dao = new ReCategorizationDao();
		dao.setClient(client);
		dao.setIndex("surecall");
		dao.setType(type);
		dao.setEntryType("RecatSampleEntries");
		return dao;
	}

	static ReCategorization recat(String origin, String pos, String alt, String category) {
		Map<String, String> attributes = new HashMap<>();
		attributes.put("CHROM", "7");
		attributes.put("POS", pos);
		attributes.put("ORIGIN", origin);
		attributes.put("ALT", alt);
		attributes.put("REF", "A");
		return new ReCategorization(attributes, category);
	}

	@SuppressWarnings("unchecked")
	static TreeSet<String> rows(Object recats) {
		// A TreeSet both sorts the rows and merges identical ones, so its size counts distinct
		// rows, not results.
		TreeSet<String> rows = new TreeSet<>();
		for (ReCategorization r : (List<ReCategorization>) recats)
			rows.add(r.getAttributes().get("ORIGIN") + ":" + r.getAttributes().get("POS") + ":" + r.getAttributes().get("ALT") + ":"
					+ r.getCategory() + ":" + r.getSystemCategory());
		return rows;
	}

	/** The sample entries that recategorizations are searched against. */
	@BeforeClass
	public static void indexSampleEntries() {
		// The sample documents use chrom "chr7", while recat stores CHROM "7". The search test
		// therefore depends on those two forms matching.
		String entry = "{\"sampleID\":\"%s\",\"chrom\":\"chr7\",\"pos\":%s,\"info\":{\"REF\":\"A\",\"ALT\":\"T\",\"Category\":\"%s\"}}";
		// Two sampleR entries at 100 and 200 carry different category values; the third entry, at
		// 300, belongs to another sample.
		client.prepareIndex("surecall", "RecatSampleEntries").setSource(String.format(entry, "sampleR", 100, 2)).get();
		client.prepareIndex("surecall", "RecatSampleEntries").setSource(String.format(entry, "sampleR", 200, 4)).get();
		client.prepareIndex("surecall", "RecatSampleEntries").setSource(String.format(entry, "otherSample", 300, 0)).get();
	}

	@Test
	public void savesEachVariantOnceAndFindsThemByOrigin() {
		ReCategorizationDao dao = dao("RecatSave");
		assertTrue(dao.saveEntity(recat("lab one", "100", "T", "VUS")));
		refresh();
		// Same origin, position and ALT as the first save. The expected rows show only the Benign
		// one, so this save replaces the earlier entry rather than adding one.
		dao.saveEntity(recat("lab one", "100", "T", "Benign"));
		// ALT TT and origin "lab two" make these separate variants, which gives three rows in
		// total.
		dao.saveEntity(recat("lab one", "100", "TT", "VUS"));
		dao.saveEntity(recat("lab two", "100", "T", "VUS"));
		refresh();
		// "ORIGIN=lab one" selects one origin. systemCategory stays null here because only the
		// search in the next test fills it.
		assertEquals("[lab one:100:T:Benign:null, lab one:100:TT:VUS:null]", rows(dao.getEntityByID("ORIGIN=lab one")).toString());
		// A null ID lists every recategorization of this DAO's type.
		assertEquals(3, rows(dao.getEntityByID(null)).size());
		// more than one page of an origin
		for (int pos = 1; pos <= 60; pos++)
			dao.saveEntity(recat("lab three", "" + pos, "T", "VUS"));
		refresh();
		assertEquals(60, rows(dao.getEntityByID("ORIGIN=lab three")).size());
	}

	@Test
	public void findsTheRecategorizationsThatDifferFromTheSamplesCategory() {
		ReCategorizationDao dao = dao("RecatSearch");
		// pos 100 ALT T matches a sampleR entry, pos 100 ALT G does not match its ALT, pos 300 is
		// in otherSample only, and the south entry is ruled out by the ORIGIN filter.
		dao.saveEntity(recat("north", "100", "T", "Benign"));
		dao.saveEntity(recat("north", "200", "T", "Benign"));
		dao.saveEntity(recat("north", "100", "G", "Benign"));
		dao.saveEntity(recat("north", "300", "T", "VUS"));
		dao.saveEntity(recat("south", "200", "T", "VUS"));
		refresh();
		Map<Object, Object> map = new HashMap<>();
		map.put("ORIGIN", "north");
		// The category names of the "Default" set are passed as a String array under
		// Keys.CATEGORY_NAMES.
		map.put(Keys.CATEGORY_NAMES, PipelineUtil.getCategoryNames("Default").toArray(new String[0]));
		// Only north:100:T is returned, with systemCategory VUS taken from the sample. pos 200
		// also matches by position and allele but is left out, so a location match alone is not
		// enough.
		assertEquals("[north:100:T:Benign:VUS]", rows(dao.getEntityData("sampleR", "SEARCH_RECATEGORIZATIONS", map)).toString());
	}

	@Test
	public void deletesTheRecategorizationsOfAnOrigin() throws Exception {
		ReCategorizationDao dao = dao("RecatDelete");
		dao.saveEntity(recat("gone", "100", "T", "VUS"));
		dao.saveEntity(recat("gone", "200", "T", "VUS"));
		dao.saveEntity(recat("kept", "100", "T", "VUS"));
		refresh();
		// The delete takes the same "ORIGIN=..." form as the lookup.
		dao.deleteEntityByID("ORIGIN=gone");
		// Polls until only the one "kept" entry is listed.
		until(() -> rows(dao.getEntityByID(null)).size() == 1);
		assertEquals("[kept:100:T:VUS:null]", rows(dao.getEntityByID(null)).toString());
	}
}
