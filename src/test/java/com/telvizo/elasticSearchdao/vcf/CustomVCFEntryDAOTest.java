/*
 * Tests CustomVCFEntryDAO in its own type, VariantEntries_h5, and in the type VariantEntries that
 * CustomVCFEntriesConverter fills. It covers VCF export sorted by chromosome and SEARCH_VARIANTS
 * filtering by variant type, interval, suppression, categorization workflow, job and sign-off. It
 * also covers highlighting of the last search, per-record updates, position queries, added and
 * moved lookups, and sample deletion. The static map helper is shared with the other DAO tests.
 */
package com.telvizo.elasticSearchdao.vcf;

import static org.junit.Assert.*;

import com.telvizo.EsTestSupport;
import com.telvizo.entity.basic.CNVVariantEntity;
import com.telvizo.entity.basic.CustomVcfEntry;
import com.telvizo.utilities.converter.vcfconverter.CustomVCFEntriesConverter;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class CustomVCFEntryDAOTest extends EsTestSupport {

	static CustomVCFEntryDAO dao = new CustomVCFEntryDAO();

	@BeforeClass
	public static void setUp() {
		dao.setClient(client);
		dao.setIndex("surecall");
		dao.setType("VariantEntries_h5");
	}

	/**
	 * Turns alternating keys and values into an insertion-ordered map. An odd number of arguments
	 * throws ArrayIndexOutOfBoundsException.
	 */
	static Map<Object, Object> map(Object... kv) {
		Map<Object, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	static void save(String sample, String chrom, int pos, String ref, String alt, Object... info) {
		// The entry is an indel exactly when REF and ALT lengths differ, as the converter decides
		// for a single ALT.
		CustomVcfEntry e = new CustomVcfEntry(sample, chrom, pos, ref.length() != alt.length());
		e.getInfo().putAll(map("ID", ".", "REF", ref, "ALT", alt, "QUAL", 50, "FILTER", "PASS", "FORMAT", "GT"));
		e.getInfo().putAll(map(info));
		// S1 is the sample column that vcf exports under sampleName S1.
		e.getInfo().put("S1", "0/1");
		assertTrue(dao.saveEntity(e));
	}

	static List<String> vcf(String sample, boolean searchResult) throws Exception {
		File f = File.createTempFile("h5v", ".vcf");
		// The file already starts with a header line, and the export keeps it below its highlight
		// line, as the expected output shows.
		Files.write(f.toPath(), "#CHROM\n".getBytes());
		Object r = dao.getEntityData(sample, "GET_ENTITY_BY_ID",
				map("FILE_PATH", f, "sampleName", Arrays.asList("S1"), "IsSearchResultVCF", searchResult));
		assertEquals(f, r);
		return Files.readAllLines(f.toPath());
	}

	static Map<Object, Object> search(Object... kv) {
		// The defaults are chr1, SNPs and indels, interval 1 to 100000, suppressed records left
		// out, and a simple search with no sign-off restriction. Results are
		// "sample,pos,ref,alt,isIndel" strings.
		Map<Object, Object> m = map("CHROM", "chr1", "snp", true, "indel", true, "selectedCategorization", "",
				"noCategory", false, "allCategory", "0,1", "SEARCH_VARIANT_ONLY_IN_SIGNOFF_RECORD", false,
				"excludeCategoryCriteria", false, "IntervalStart", "1", "IntervalEnd", "100000", "suppressed", false,
				"isSimpleSearch", true);
		m.putAll(map(kv));
		return m;
	}

	@SuppressWarnings("unchecked")
	static List<String> found(Object... kv) {
		List<String> r = (List<String>) dao.getEntityData(null, "SEARCH_VARIANTS", search(kv));
		Collections.sort(r);
		return r;
	}

	@Test
	public void writesSampleVcfSortedByChromosomeAndPosition() throws Exception {
		// An infinite depth must survive saving and export, and it appears as "Infinity" in INFO.
		save("h5Sort", "chrX", 50, "A", "G", "RegionAverageDepth", Double.POSITIVE_INFINITY);
		save("h5Sort", "chr10", 5, "C", "T");
		save("h5Sort", "chr2", 300, "AT", "A", "DP", "7");
		save("h5Sort", "chr2", 100, "G", "C");
		save("h5Other", "chr1", 1, "G", "C");
		refresh();
		// QUAL 50 prints as 50.0, the indel record gains INDEL; in its INFO, and records with only
		// fixed fields have an empty INFO column.
		assertEquals(Arrays.asList("###@{}", "#CHROM",
				"chr2\t100\t.\tG\tC\t50.0\tPASS\t\tGT\t0/1",
				"chr2\t300\t.\tAT\tA\t50.0\tPASS\tDP=7;INDEL;\tGT\t0/1",
				"chr10\t5\t.\tC\tT\t50.0\tPASS\t\tGT\t0/1",
				"chrX\t50\t.\tA\tG\t50.0\tPASS\tRegionAverageDepth=Infinity;\tGT\t0/1"), vcf("h5Sort", false));
		// a sample without a value keeps its column
		File f = File.createTempFile("h5v", ".vcf");
		dao.getEntityData("h5Sort", "GET_ENTITY_BY_ID", map("FILE_PATH", f, "sampleName", Arrays.asList("S0", "S1")));
		// S0 has no value, so its column holds "." before S1's 0/1.
		assertEquals("chr2\t100\t.\tG\tC\t50.0\tPASS\t\tGT\t.\t0/1", Files.readAllLines(f.toPath()).get(1));
		// an entry read back with its infinite depth is saved again
		assertTrue(dao.saveEntity(get("50", "pos").get(0)));
	}

	@Test
	public void searchVariantsFiltersByTypeIntervalSuppressionAndCategorizationAndHighlights() throws Exception {
		// The workflows give h5m1 categorization Default, h5m2 none and the trio method Default.
		// Jobs link samples to methods. h5Added's job h5j4 has no JOB_SUMMARY row, and h5Stray has
		// no rows at all.
		sql("INSERT INTO GPR_WORKFLOW VALUES ('h5w1','h5m1','SINGLE_SAMPLE_ANALYSIS_METHOD','Default'),"
				+ "('h5w2','h5m2','SINGLE_SAMPLE_ANALYSIS_METHOD',NULL),('h5w3','h5m3','TRIO','Default')",
				"INSERT INTO JOB_SUMMARY(JOB_ID,ANALYSIS_METHOD_NAME,STATUS) VALUES ('h5j1','h5m1','DONE'),"
						+ "('h5j2','h5m2','DONE'),('h5Trio','h5m3','DONE')",
				"INSERT INTO SAMPLE_PROPERTIES VALUES ('h5j1','h5Cat',FALSE),('h5j2','h5NoCat',FALSE),('h5j4','h5Added',TRUE)");
		save("h5Cat", "chr1", 100, "A", "G", "Category", "1");
		save("h5Cat", "chr1", 200, "C", "T", "Category", "Likely//\\@Benign");
		save("h5Cat", "chr1", 300, "G", "A", "Category", "Likely//\\@Pathogenic");
		save("h5Cat", "chr1", 400, "T", "C", "Category", "4", "state", "Added");
		save("h5Cat", "chr1", 500, "AT", "A");
		// Suppressed, so only the suppressed search below finds it.
		save("h5Cat", "chr1", 600, "A", "C", "Suppress", true);
		// Lies past the default interval end of 100000.
		save("h5Cat", "chr1", 200000, "A", "C");
		save("h5Cat", "chr2", 100, "A", "C");
		save("h5Trio", "chr1", 100, "A", "G", "Category", "0");
		save("h5NoCat", "chr1", 100, "A", "G", "Category", "4");
		save("h5Added", "chr1", 100, "A", "G", "Category", "4");
		save("h5Stray", "chr1", 100, "A", "G");
		CNVVariantEntryDAO cnv = new CNVVariantEntryDAO();
		cnv.setClient(client);
		cnv.setIndex("surecall");
		cnv.setType("CNVVariantEntries_h5v");
		// the index also holds CNV segments (on every shard), which have no ALT
		for (int i = 1; i < 40; i++)
			assertTrue(cnv.saveEntity(new CNVVariantEntity("h5Cat", "chr1", i, i, "LOH")));
		refresh();
		// Left out are 200 with Likely Benign, the suppressed 600, 200000 past the interval, chr2
		// and h5Stray. h5NoCat and h5Added are also left out, and only the next, non-simple search
		// with noCategory admits them.
		List<String> cat = Arrays.asList("h5Cat,100,A,G,false", "h5Cat,300,G,A,false", "h5Cat,400,T,C,false",
				"h5Cat,500,AT,A,true", "h5Trio,100,A,G,false");
		assertEquals(cat, found("selectedCategorization", "Default"));
		List<String> all = new ArrayList<>(cat);
		all.addAll(Arrays.asList("h5Added,100,A,G,false", "h5NoCat,100,A,G,false"));
		Collections.sort(all);
		assertEquals(all, found("selectedCategorization", "Default", "noCategory", true, "isSimpleSearch", false));
		// With SNPs off only the AT>A deletion at 500 remains, and with both types off nothing
		// does.
		assertEquals(Arrays.asList("h5Cat,500,AT,A,true"), found("selectedCategorization", "Default", "snp", false));
		assertEquals(Collections.emptyList(), found("snp", false, "indel", false));
		// Including suppressed records from 550 on finds the suppressed 600 and nothing past
		// 100000.
		assertEquals(Arrays.asList("h5Cat,600,A,C,false"),
				found("selectedCategorization", "Default", "suppressed", true, "IntervalStart", "550"));
		// category 1 is not category 10
		assertEquals(Arrays.asList("h5Cat,400,T,C,false", "h5Cat,500,AT,A,true"),
				found("selectedCategorization", "Default", "allCategory", "10"));
		// the last search picks the variants that the sample's VCF highlights
		found("selectedCategorization", "Default", "IntervalStart", "150", "IntervalEnd", "350");
		// a search through another DAO, as another user's, leaves them alone
		CustomVCFEntryDAO other = new CustomVCFEntryDAO();
		other.setClient(client);
		other.setIndex("surecall");
		other.setType("VariantEntries_h5");
		// This DAO's interval from 450 does not change the highlights that the earlier search set
		// through dao.
		other.getEntityData(null, "SEARCH_VARIANTS", search("selectedCategorization", "Default", "IntervalStart", "450"));
		// Exported as a search result, so highlights are written.
		List<String> lines = vcf("h5Cat", true);
		// Lists the zero-based highlighted data rows: 1 and 2 are the records at 200 and 300,
		// inside the last interval of 150–350.
		assertEquals("###@{1, 2}", lines.get(0));
		assertTrue(lines.get(3).startsWith("chr1\t200\t") && lines.get(3).contains("HighLight=true"));
		assertTrue(lines.get(4).startsWith("chr1\t300\t") && lines.get(4).contains("HighLight=true"));
		// Row 0, the record at 100, lies before 150 and is not marked.
		assertFalse(lines.get(2).contains("HighLight"));
	}

	@SuppressWarnings("unchecked")
	static List<CustomVcfEntry> get(String id, String command, Object... kv) {
		return (List<CustomVcfEntry>) dao.getEntityData(id, command, map(kv));
	}

	@Test
	public void updatesAndQueriesRecordsAndDeletesSample() throws Exception {
		// Saved as a Double so that it reads back equal to 2d in the info comparison below.
		save("h5Upd", "chr3", 7001, "A", "G", "IsKnownVariant", 2d);
		save("h5Upd", "chr3", 7002, "C", "T");
		save("h5Upd2", "chr3", 7001, "A", "G", "Suppress", false);
		save("h5Upd3", "chr3", 7003, "A", "G");
		// Flags h5Upd2's sample row, which makes the sign-off simple search below leave it out.
		sql("INSERT INTO SAMPLE_PROPERTIES VALUES ('h5j5','h5Upd2',TRUE)");
		refresh();
		// The key "3,7001" is the bare chromosome number and position. INTERPRETATION goes to the
		// entry's field, Category 2 is stored as the string "2", and Suppress goes into info.
		assertTrue(dao.updateEntityData("h5Upd", "UPDATE_CUSTOM_VCF_ENTRY", "3,7001",
				map("INTERPRETATION", "Pathogenic", "Category", 2, "Suppress", true)));
		assertTrue(dao.updateEntityData("h5Upd", "UPDATE_RECORD_STATUS", "true", null));
		assertTrue(dao.updateEntityData("h5Upd2", "UPDATE_RECORD_STATUS", true, null));
		assertTrue(dao.updateEntityData("h5Upd2", "UPDATE_RECORD_STATE", "Added", null));
		refresh();
		List<CustomVcfEntry> at = get("7001", "pos");
		assertEquals(2, at.size());
		// Results come in no fixed order, so h5Upd's entry is picked by sample id.
		CustomVcfEntry e = at.get(at.get(0).getSampleID().equals("h5Upd") ? 0 : 1);
		assertEquals("Pathogenic", e.getInterpretation());
		// QUAL 50 reads back as 50.0, and S1 and the updated keys all sit in one info map.
		assertEquals(map("ID", ".", "REF", "A", "ALT", "G", "QUAL", 50d, "FILTER", "PASS", "FORMAT", "GT", "IsKnownVariant",
				2d, "S1", "0/1", "Category", "2", "Suppress", true), e.getInfo());
		// h5Upd's record is now suppressed, which leaves h5Upd2's.
		assertEquals("h5Upd2", get("7001", "NON_SUPPRESSED_ROWS").get(0).getSampleID());
		// With sign-off only, both forms return three records for the three positions.
		for (String q : new String[] { "POSITION_OR_QUERY", "POSITION_AND_QUERY" })
			assertEquals(3, get(null, q, "POSITION_OR_QUERY", Arrays.asList("7001", "7002", "7003"), "CHROM", "chr3",
					"SEARCH_VARIANT_ONLY_IN_SIGNOFF_RECORD", true).size());
		// a sign-off simple search leaves out samples added to a report
		assertEquals(Arrays.asList("h5Upd,7001,A,G,false", "h5Upd,7002,C,T,false"), found("CHROM", "chr3",
				"SEARCH_VARIANT_ONLY_IN_SIGNOFF_RECORD", true, "excludeCategoryCriteria", true, "suppressed", true));
		for (String s : new String[] { "h5Upd", "h5Upd2" }) {
			boolean added = s.equals("h5Upd2");
			// h5Upd2's record has state Added and counts as added. h5Upd's, with no state, counts
			// as moved instead.
			assertEquals(added ? 1 : 0, get(s, "GET_ADDED_VARIANTS_FOR_SAMPLE", "CHROM", "chr3", "POS", 7001).size());
			assertEquals(added ? 0 : 1, get(s, "GET_MOVED_VARIANTS_FOR_SAMPLE", "CHROM", "chr3", "POS", 7001).size());
		}
		// State deleted hides h5Upd's records from the position query below.
		assertTrue(dao.updateEntityData("h5Upd", "UPDATE_RECORD_STATE", "deleted", null));
		refresh();
		at = get(null, "POSITION_OR_QUERY", "POSITION_OR_QUERY", Arrays.asList("7001", "7002"), "CHROM", "chr3",
				"SEARCH_VARIANT_ONLY_IN_SIGNOFF_RECORD", false);
		assertEquals(1, at.size());
		assertEquals("h5Upd2", at.get(0).getSampleID());
		dao.deleteEntityByID("h5Upd");
		// Polls because the delete is not awaited. Position 7001 keeps h5Upd2's record.
		until(() -> get("7002", "pos").isEmpty());
		assertEquals(0, get("7002", "pos").size());
		assertEquals(1, get("7001", "pos").size());
	}

	@Test
	public void savedVcfKeepsItsInfoTextAndIsFoundOnChrX() throws Exception {
		// as VCFFileSaveUtility saves a sample
		CustomVCFEntryDAO saved = new CustomVCFEntryDAO();
		saved.setClient(client);
		saved.setIndex("surecall");
		// The type the converter path saves to, which no other test here uses.
		saved.setType("VariantEntries");
		CustomVCFEntriesConverter converter = new CustomVCFEntriesConverter();
		converter.setDao(saved);
		File f = File.createTempFile("h9v", ".vcf");
		// DP and Category reach the entry only through the VCF's INFO text.
		Files.write(f.toPath(), ("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\n"
				+ "chrX\t1700\t.\tA\tG\t50\tPASS\tDP=10;Category=1\tGT\t0/1\n").getBytes());
		converter.convertAndSaveCustomVcfEntries("h9Cat", f.getPath());
		refresh();
		// The record saved from a file is found on chrX by an interval of a single position.
		assertEquals(Arrays.asList("h9Cat,1700,A,G,false"), saved.getEntityData(null, "SEARCH_VARIANTS",
				search("CHROM", "chrX", "excludeCategoryCriteria", true, "IntervalStart", "1700", "IntervalEnd", "1700")));
		@SuppressWarnings("unchecked")
		List<CustomVcfEntry> at = (List<CustomVcfEntry>) saved.getEntityData(null, "POSITION_OR_QUERY",
				map("POSITION_OR_QUERY", Arrays.asList("1700"), "CHROM", "chrX", "SEARCH_VARIANT_ONLY_IN_SIGNOFF_RECORD", false));
		assertEquals(1, at.size());
		// DP stays the string "10" as the converter stored it, not a number.
		assertEquals("10", at.get(0).getInfo().get("DP"));
	}
}
