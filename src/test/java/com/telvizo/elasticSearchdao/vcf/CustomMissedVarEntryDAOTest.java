/*
 * Tests CustomMissedVarEntryDAO in its own type, MissedVariantEntries_h5. It covers exporting one
 * sample's records as a VCF in chromosome order, querying by position, suppression and sign-off,
 * updating a record and deleting a sample. Every saved record carries the same fixed fields unless
 * info overrides them.
 */
package com.telvizo.elasticSearchdao.vcf;

import static com.telvizo.elasticSearchdao.vcf.CustomVCFEntryDAOTest.map;
import static org.junit.Assert.*;

import com.telvizo.EsTestSupport;
import com.telvizo.entity.basic.CustomVcfEntry;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class CustomMissedVarEntryDAOTest extends EsTestSupport {

	static CustomMissedVarEntryDAO dao = new CustomMissedVarEntryDAO();

	@BeforeClass
	public static void setUp() {
		dao.setClient(client);
		dao.setIndex("surecall");
		dao.setType("MissedVariantEntries_h5");
	}

	static void save(String sample, String chrom, int pos, Object... info) {
		CustomVcfEntry e = new CustomVcfEntry(sample, chrom, pos, false);
		// DP saved as the integer 3 reads back as 3.0 in the export.
		e.getInfo().putAll(map("ID", ".", "REF", "A", "ALT", "G", "QUAL", "9", "FILTER", "PASS", "DP", 3, "FORMAT", "GT"));
		e.getInfo().putAll(map(info));
		assertTrue(dao.saveEntity(e));
	}

	@SuppressWarnings("unchecked")
	static List<String> get(String id, String command, Object... kv) {
		List<String> r = new ArrayList<>();
		// Reduces entries to sample:position and sorts them, so assertions ignore the order of
		// return.
		for (CustomVcfEntry e : (List<CustomVcfEntry>) dao.getEntityData(id, command, map(kv)))
			r.add(e.getSampleID() + ":" + e.getPos());
		Collections.sort(r);
		return r;
	}

	@Test
	public void writesSampleVcfSortedByChromosomeAndPosition() throws Exception {
		for (String chrom : new String[] { "chrM", "chrY", "chrX", "chr10", "chr2" })
			save("h5Miss", chrom, 5);
		save("h5Miss", "chr2", 3);
		save("h5MissOther", "chr1", 1);
		refresh();
		File f = File.createTempFile("h5m", ".vcf");
		// An empty sampleName list writes no sample values, which leaves the trailing tab after
		// FORMAT seen in the expected line.
		assertEquals(f, dao.getEntityData("h5Miss", "GET_ENTITY_BY_ID", map("FILE_PATH", f, "sampleName", new ArrayList<>())));
		List<String> lines = Files.readAllLines(f.toPath());
		// The first line lists the highlighted rows, and there are none here.
		assertEquals("###@{}", lines.get(0));
		assertEquals("chr2\t3\t.\tA\tG\t9\tPASS\tDP=3.0;\tGT\t", lines.get(1));
		List<String> chroms = new ArrayList<>();
		for (String line : lines.subList(1, lines.size()))
			chroms.add(line.split("\t")[0] + ":" + line.split("\t")[1]);
		// Order is numbered chromosome, then X, Y and M, then position. h5MissOther's chr1 record
		// is not exported.
		assertEquals(Arrays.asList("chr2:3", "chr2:5", "chr10:5", "chrX:5", "chrY:5", "chrM:5"), chroms);
	}

	@Test
	public void queriesPositionsUpdatesAndDeletes() throws Exception {
		save("h5MissA", "chr4", 8001, "Suppress", false);
		save("h5MissA", "chr4", 8002, "Suppress", false);
		save("h5MissB", "chr4", 8001, "Suppress", false);
		save("h5MissC", "chr4", 8001, "Suppress", false);
		refresh();
		// The status may be passed as the string "true" or as a Boolean.
		assertTrue(dao.updateEntityData("h5MissA", "UPDATE_RECORD_STATUS", "true", null));
		assertTrue(dao.updateEntityData("h5MissB", "UPDATE_RECORD_STATUS", true, null));
		// The key is the bare chromosome number and position. It sets an interpretation,
		// suppression and a note on h5MissC's record.
		assertTrue(dao.updateEntityData("h5MissC", "UPDATE_CUSTOM_VCF_ENTRY", "4,8001",
				map("INTERPRETATION", "Benign", "Suppress", true, "Note", "n")));
		refresh();
		// pos returns every sample's record at 8001.
		assertEquals(Arrays.asList("h5MissA:8001", "h5MissB:8001", "h5MissC:8001"), get("8001", "pos"));
		// h5MissC drops out because its record is now suppressed.
		assertEquals(Arrays.asList("h5MissA:8001", "h5MissB:8001"), get("8001", "NON_SUPPRESSED_ROWS"));
		List<String> both = Arrays.asList("8001", "8002");
		// Only h5MissA's two records and h5MissB's record come back, and h5MissC is not among
		// them.
		assertEquals(Arrays.asList("h5MissA:8001", "h5MissA:8002", "h5MissB:8001"),
				get(null, "POSITION_OR_QUERY", "POSITION_OR_QUERY", both));
		// The AND form of the same position list returns a single entry.
		assertEquals(1, get(null, "POSITION_AND_QUERY", "POSITION_OR_QUERY", both).size());
		CustomVcfEntry c = (CustomVcfEntry) ((List<?>) dao.getEntityData("8001", "pos", map())).stream()
				.filter(e -> ((CustomVcfEntry) e).getSampleID().equals("h5MissC")).findFirst().get();
		// INTERPRETATION lands in the entry's own field, while Suppress and Note stay in info.
		assertEquals("Benign", c.getInterpretation());
		assertEquals(true, c.getInfo().get("Suppress"));
		assertEquals("n", c.getInfo().get("Note"));
		dao.deleteEntityByID("h5MissA");
		// Polls because the delete is not awaited, and h5MissA's 8002 record goes with it.
		until(() -> get("8001", "pos").size() == 2);
		assertEquals(Arrays.asList("h5MissB:8001", "h5MissC:8001"), get("8001", "pos"));
	}
}
