/*
 * Tests the known-variant DAO obtained from the factory under "KnownVariantEntryDAO". Entries are
 * saved through save, read back per site through list, and flattened by rows into text that the
 * assertions compare. Each test uses its own site IDs, so entries saved by other tests in the same
 * index never show up in its lists.
 */
package com.telvizo.elasticSearchdao.vcf;

import static org.junit.Assert.assertEquals;

import com.telvizo.EsTestSupport;
import com.telvizo.genepanel.bean.utils.MostUsedBeans;
import com.telvizo.genepanel.entities.KnownVariantEntry;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;

import java.util.List;

import org.junit.Test;

public class KnownVariantEntryDAOTest extends EsTestSupport {

	IGPREntityDao dao = MostUsedBeans.getIgprFactoryInstance().getGPREntityDao("KnownVariantEntryDAO");

	/**
	 * Sets only the site, chromosome, start and rule of the entry; every other field keeps its
	 * default.
	 */
	void save(String site, String chr, int start, String rule) {
		KnownVariantEntry entry = new KnownVariantEntry();
		entry.setVariantSiteID(site);
		entry.setChr(chr);
		entry.setStart(start);
		entry.setRuleid(rule);
		dao.saveEntity(entry);
	}

	@SuppressWarnings("unchecked")
	List<KnownVariantEntry> list(String site) {
		// The site ID is the lookup key for "GET_ENTITY_LIST_BY_ID". getEntityData returns Object,
		// so the list cast is unchecked.
		return (List<KnownVariantEntry>) dao.getEntityData(site, "GET_ENTITY_LIST_BY_ID", null);
	}

	String rows(String site) {
		String rows = "";
		// Each entry adds "chr:start:rule " with a trailing space, so an empty list gives "" and a
		// missing rule prints as "null" (for example "chr3:2:null ").
		for (KnownVariantEntry entry : list(site))
			rows += entry.getChr() + ":" + entry.getStart() + ":" + entry.getRuleid() + " ";
		return rows;
	}

	@Test
	public void listsASitesEntriesSortedByChromosomeAndStart() {
		save("lst1", "chr11", 5, null);
		save("lst1", "chrY", 1, null);
		save("lst1", "chr3", 9, null);
		save("lst1", "chr3", 2, null);
		save("lst1", "chrM", 1, null);
		save("lst1", "chrX", 1, null);
		// This entry belongs to another site and must not appear among lst1's rows.
		save("lst2", "chr1", 1, null);
		refresh();
		// The openScrolls count is taken just before listing and compared just after, so listing
		// must leave that count unchanged.
		long open = openScrolls();
		// Chromosomes sort numerically (chr3 before chr11, unlike text order), then X, Y and M
		// come last. Within chr3 the starts 2 and 9 are ordered by number.
		assertEquals("chr3:2:null chr3:9:null chr11:5:null chrX:1:null chrY:1:null chrM:1:null ", rows("lst1"));
		assertEquals(open, openScrolls());
	}

	@Test
	public void deletesByRuleBySiteAndAllOfASite() throws Exception {
		save("del1", "chr1", 1, "rule1");
		save("del1", "chr1", 2, "rule1");
		save("del1", "chr1", 3, "rule2");
		save("del2", "chr2", 4, "rule3");
		save("del3", "chr3", 5, "rule4");
		refresh();
		// Removes both rule1 entries of del1 and leaves its rule2 entry.
		dao.updateEntityData("rule1", "DELETE_RULE", null, null);
		// The removal is awaited with until instead of being asserted at once.
		until(() -> list("del1").size() == 1);
		assertEquals("chr1:3:rule2 ", rows("del1"));
		// DELETE_RULE_SET and deleteEntityByID both take a site ID, and each is expected to empty
		// that whole site.
		dao.updateEntityData("del2", "DELETE_RULE_SET", null, null);
		dao.deleteEntityByID("del3");
		until(() -> list("del2").isEmpty() && list("del3").isEmpty());
		assertEquals("", rows("del2") + rows("del3"));
		// del1 still holds its one entry, so the site-wide removals did not spread to other sites.
		assertEquals(1, list("del1").size());
	}
}
