/*
 * Tests CNVVariantEntryDAO in its own type, CNVEntries_h5. It covers saving segments and the
 * SEARCH_VARIANTS filters: chromosome, interval, CNV versus LOH, suppression, sign-off and job
 * state. It also covers highlighting of the last search in the exported file, segment updates and
 * deletes, added-segment counts and deleting a sample. Search results are "sample,start,stop,type"
 * strings, sorted here.
 */
package com.telvizo.elasticSearchdao.vcf;

import static com.telvizo.elasticSearchdao.vcf.CustomVCFEntryDAOTest.map;
import static org.junit.Assert.*;

import com.telvizo.EsTestSupport;
import com.telvizo.entity.basic.CNVVariantEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.BeforeClass;
import org.junit.Test;

public class CNVVariantEntryDAOTest extends EsTestSupport {

	static CNVVariantEntryDAO dao = new CNVVariantEntryDAO();

	@BeforeClass
	public static void setUp() {
		dao.setClient(client);
		dao.setIndex("surecall");
		dao.setType("CNVEntries_h5");
	}

	/**
	 * The varargs are key/value pairs that CustomVCFEntryDAOTest.map turns into the segment's
	 * info.
	 */
	static void save(String sample, String chrom, int pos, int stop, String type, Object... info) {
		CNVVariantEntity e = new CNVVariantEntity(sample, chrom, pos, stop, type);
		e.getInfo().putAll(map(info));
		assertTrue(dao.saveEntity(e));
	}

	/**
	 * GET_ENTITY_BY_ID writes the sample's segments to FILE_PATH and returns that file. Each line
	 * holds chromosome, start, stop, type, info as key=value;, notes, suppression, record status,
	 * state and highlight.
	 */
	static List<String> file(String sample, boolean searchResult) throws Exception {
		File f = File.createTempFile("h5c", ".txt");
		assertEquals(f, dao.getEntityData(sample, "GET_ENTITY_BY_ID", map("FILE_PATH", f, "IsSearchResultVCF", searchResult)));
		return Files.readAllLines(f.toPath());
	}

	@SuppressWarnings("unchecked")
	static List<String> found(Object... kv) {
		// The defaults are chr5, both CNV and LOH segments, no sign-off restriction, suppressed
		// segments left out and interval 1 to 50000. Later pairs override them.
		Map<Object, Object> m = map("CHROM", "chr5", "cnv", true, "loh", true, "SEARCH_VARIANT_ONLY_IN_SIGNOFF_RECORD", false,
				"suppressed", false, "IntervalStart", "1", "IntervalEnd", "50000");
		m.putAll(map(kv));
		List<String> r = (List<String>) dao.getEntityData(null, "SEARCH_VARIANTS", m);
		Collections.sort(r);
		return r;
	}

	@Test
	public void searchLeavesOutFailedJobsAndHighlightsSegments() throws Exception {
		String context = "{'sureCallDataFile': {'CLASSNAME': 'com.telvizo.genepanel.utility.SureCallDataFile', 'INSTANCE': "
				+ "{'jobTypeName': 'analysis', 'dataList': [{'CLASSNAME': 'com.telvizo.genepanel.utility.SureCallDataFile', "
				+ "'INSTANCE': {'jobTypeName': 'reAnnotationJob'}}]}}}";
		// Three samples sit on a failed job, a waiting job, and a failed job with a context. The
		// context becomes JSON once its single quotes turn into double quotes, and its data list
		// holds a reAnnotationJob.
		sql("INSERT INTO JOB_SUMMARY VALUES ('h5cj1','h5cm','FAILED',FALSE,NULL),('h5cj2','h5cm','WAITING',TRUE,NULL),"
				+ "('h5cj3','h5cm','FAILED',FALSE,'" + context.replace('\'', '"') + "')",
				"INSERT INTO SAMPLE_PROPERTIES VALUES ('h5cj1','h5CnvFail',FALSE),('h5cj2','h5CnvReA',FALSE),"
						+ "('h5cj3','h5CnvCtx',FALSE)");
		save("h5Cnv", "chrM", 1, 2, "AMP");
		save("h5Cnv", "chr5", 100000, 200000, "AMP");
		save("h5Cnv", "chr5", 5000, 6000, "DEL");
		// An LOH segment is accepted with a NaN log ratio.
		save("h5Cnv", "chr5", 3000, 4000, "LOH", "infoLOGRATIO", Double.NaN);
		// only an LOH segment may have no log ratio
		CNVVariantEntity amp = new CNVVariantEntity("h5Cnv", "chr5", 1, 2, "AMP");
		amp.getInfo().put("infoLOGRATIO", Double.NaN);
		assertFalse(dao.saveEntity(amp));
		save("h5Cnv", "chrX", 1, 2, "AMP");
		save("h5Cnv", "chr5", 1000, 2000, "AMP", "CN", 3);
		save("h5Cnv", "chr10", 1, 2, "AMP");
		for (String s : new String[] { "h5CnvFail", "h5CnvReA", "h5CnvCtx" })
			save(s, "chr5", 1000, 2000, "AMP");
		refresh();
		// The key is chromosome, start and stop. Suppressing the DEL segment drops it from
		// searches that leave out suppressed segments.
		assertTrue(dao.updateEntityData("h5Cnv", "UPDATE_CNV_ENTRY", "chr5,5000,6000", map("Suppress", true)));
		refresh();
		// h5CnvFail, whose job failed, is left out. h5CnvCtx stays although its job failed too,
		// and h5CnvReA on the waiting job stays. chrM, chrX, chr10 and the 100000–200000 segment
		// fail the chromosome or interval filter.
		assertEquals(Arrays.asList("h5Cnv,1000,2000,AMP", "h5Cnv,3000,4000,LOH", "h5CnvCtx,1000,2000,AMP",
				"h5CnvReA,1000,2000,AMP"), found());
		// With cnv false only LOH segments remain, and 3000–4000 overlaps the interval 3500–3600.
		assertEquals(Arrays.asList("h5Cnv,3000,4000,LOH"), found("cnv", false, "IntervalStart", "3500", "IntervalEnd", "3600"));
		assertEquals(Collections.emptyList(), found("cnv", false, "loh", false));
		// Marks h5CnvReA's record as signed off, so the sign-off search below finds only it.
		assertTrue(dao.updateEntityData("h5CnvReA", "UPDATE_RECORD_STATUS", true, null));
		refresh();
		assertEquals(Arrays.asList("h5CnvReA,1000,2000,AMP"), found("SEARCH_VARIANT_ONLY_IN_SIGNOFF_RECORD", true));
		// the last search picks the segments that the sample's file highlights
		assertEquals(Arrays.asList("h5Cnv,1000,2000,AMP", "h5Cnv,5000,6000,DEL", "h5CnvCtx,1000,2000,AMP",
				"h5CnvReA,1000,2000,AMP"), found("loh", false, "suppressed", true, "IntervalStart", "1500", "IntervalEnd", "5500"));
		// a search through another DAO, as another user's, leaves them alone
		CNVVariantEntryDAO other = new CNVVariantEntryDAO();
		other.setClient(client);
		other.setIndex("surecall");
		other.setType("CNVEntries_h5");
		// This search would pick only the LOH segment, yet the file below leaves that segment
		// unhighlighted.
		other.getEntityData(null, "SEARCH_VARIANTS", map("CHROM", "chr5", "cnv", false, "loh", true,
				"SEARCH_VARIANT_ONLY_IN_SIGNOFF_RECORD", false, "suppressed", false, "IntervalStart", "1", "IntervalEnd", "50000"));
		// Lines are sorted by numbered chromosome, then X, then M, and then by start. CN saved as
		// 3 reads back as 3.0. The last column marks 1000–2000 and the suppressed 5000–6000, which
		// the last search's interval 1500–5500 overlaps with LOH excluded.
		assertEquals(Arrays.asList("chr5\t1000\t2000\tAMP\tCN=3.0;\t\tfalse\tfalse\tnull\ttrue",
				"chr5\t3000\t4000\tLOH\tinfoLOGRATIO=NaN;\t\tfalse\tfalse\tnull\tfalse",
				"chr5\t5000\t6000\tDEL\t\t\ttrue\tfalse\tnull\ttrue",
				"chr5\t100000\t200000\tAMP\t\t\tfalse\tfalse\tnull\tfalse",
				"chr10\t1\t2\tAMP\t\t\tfalse\tfalse\tnull\tfalse",
				"chrX\t1\t2\tAMP\t\t\tfalse\tfalse\tnull\tfalse",
				"chrM\t1\t2\tAMP\t\t\tfalse\tfalse\tnull\tfalse"), file("h5Cnv", true));
	}

	@Test
	public void updatesCountsAndDeletesSegments() throws Exception {
		save("h5CnvU", "chr7", 10, 20, "AMP", "infoSTATE", "Added");
		save("h5CnvU", "chr7", 30, 40, "LOH", "infoSTATE", "Added");
		save("h5CnvU2", "chr7", 10, 20, "AMP");
		refresh();
		assertTrue(dao.updateEntityData("h5CnvU", "UPDATE_CNV_ENTRY", "chr7,10,20", map("Notes", "note", "Suppress", true)));
		// h5CnvU2 has a segment identical to one of h5CnvU's, and only h5CnvU2's is removed.
		assertTrue(dao.updateEntityData("h5CnvU2", "DEL_CNV_ENTRY", "chr7,10,20", null));
		assertTrue(dao.updateEntityData("h5CnvU", "UPDATE_RECORD_STATUS", true, null));
		// a failed update is told
		assertFalse(dao.updateEntityData("h5CnvU", "UPDATE_CNV_ENTRY", "chr7,ten,20", map("Notes", "lost")));
		// Polls because the delete is not awaited. The chr7 search then finds only h5CnvU's two
		// segments.
		until(() -> found("CHROM", "chr7", "suppressed", true).size() == 2);
		long open = openScrolls();
		Map<Object, Object> added = map("CHROM", "chr7", "POS", 30, "stop", 40, "state", "Added");
		// The LOH segment 30–40 matches chromosome, position, stop and state, giving a count of 1
		// as a Long.
		assertEquals(1L, dao.getEntityData("h5CnvU", "GET_ADDED_VARIANTS_FOR_SAMPLE", added));
		// a suppressed segment is not counted
		added.putAll(map("POS", 10, "stop", 20));
		assertEquals(0L, dao.getEntityData("h5CnvU", "GET_ADDED_VARIANTS_FOR_SAMPLE", added));
		// The export runs between the two scroll counts, so it must clear its scroll too.
		file("h5CnvU", false);
		assertEquals(open, openScrolls());
		assertEquals(Arrays.asList("h5CnvU,10,20,AMP", "h5CnvU,30,40,LOH"), found("CHROM", "chr7", "suppressed", true));
		// State deleted hides the sample's segments from searches but not from its file.
		assertTrue(dao.updateEntityData("h5CnvU", "UPDATE_RECORD_STATE", "deleted", null));
		refresh();
		assertEquals(Collections.emptyList(), found("CHROM", "chr7", "suppressed", true));
		// The notes still read "note", so the update with the non-numeric start wrote nothing. The
		// AMP line shows suppression true, both lines show record status true and state deleted,
		// and neither line is highlighted.
		assertEquals(Arrays.asList("chr7\t10\t20\tAMP\tinfoSTATE=Added;\tnote\ttrue\ttrue\tdeleted\tfalse",
				"chr7\t30\t40\tLOH\tinfoSTATE=Added;\t\tfalse\ttrue\tdeleted\tfalse"), file("h5CnvU", false));
		dao.deleteEntityByID("h5CnvU");
		// Polls the raw count by sampleID because deleteEntityByID is not awaited.
		until(() -> client.prepareCount("surecall").setTypes("CNVEntries_h5")
				.setQuery(QueryBuilders.matchPhraseQuery("sampleID", "h5CnvU")).get().getCount() == 0);
		// A sample with no segments gives an empty file.
		assertEquals(Collections.emptyList(), file("h5CnvU", false));
	}
}
