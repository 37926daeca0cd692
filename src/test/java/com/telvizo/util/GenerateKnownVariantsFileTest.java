/*
 * Tests GenerateKnownVariantsFile. site inserts a KNOWN_VARIANT_SITE row and writes that site's
 * bed file where PipelineUtil.getSiteFileLocation places it. The generated files must start with a
 * VCFv4.1 line, keep the bed header and list rows sorted by chromosome and then start. attribute
 * reads the IS_SITE_IN_ELASTIC_SEARCH value recorded for a site.
 */
package com.telvizo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvizo.EsTestSupport;
import com.telvizo.genepanel.utility.PipelineUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GenerateKnownVariantsFileTest extends EsTestSupport {

	static void site(String id, String columns, String bed) throws Exception {
		// columns is spliced into the statement as written, so callers pass either a quoted
		// literal or NULL.
		sql("INSERT INTO KNOWN_VARIANT_SITE VALUES ('" + id + "', 'Site" + id + "', 'hg19', 'owner1', " + columns + ")");
		File file = new File(PipelineUtil.getSiteFileLocation("Site" + id, "hg19"));
		// Creates any missing parent folders before the bed file is written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bed.getBytes());
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	static String attribute(String id) throws Exception {
		try (Connection c = DriverManager.getConnection(PipelineUtil.getProperty("GPR_DATABASE_URL"));
				ResultSet r = c.createStatement().executeQuery("SELECT ATTRIBUTE_VALUE FROM KNOWN_VARIANT_SITE_ATTRIBUTE WHERE NAME = 'IS_SITE_IN_ELASTIC_SEARCH' AND SITE_ID = '" + id + "'")) {
			// Returns null when the site has no such attribute row.
			return r.next() ? r.getString(1) : null;
		}
	}

	@Test
	public void savesEachSiteFromItsBedFileAndWritesItsEntriesSorted() throws Exception {
		site("gen1", "'Chr;Start;Stop;Allele;Type;Comments;Gene'", "#Chr\tStart\tStop\tAllele\tType\tComments\tGene\n"
				+ "chr10\t5\t6\tA\tSNV\tc1\tG1\nchrX\t1\t2\tC\tSNV\tc2\tG2\nchr2\t300\t301\tG\tSNV\tc3\tG3\nchr2\t40\t41\tT\tDEL\tc4\tG4\n");
		site("gen2", "NULL", "#Chr\tStart\tStop\tAllele\tType\tComments\nchr1\t7\t8\tA\tSNV\tx\n");
		List<String> paths = new GenerateKnownVariantsFile().generateKnownVarFileList(Arrays.asList("gen1", "gen2"), false);
		assertEquals(2, paths.size());
		// Output files are named "/tmp/<site>_<digits>.bed".
		assertTrue(paths.get(0).matches("/tmp/gen1_\\d+\\.bed"));
		// Expected order: chr2 40, chr2 300, chr10, chrX. Chromosomes sort numerically, and starts
		// are compared as numbers.
		assertEquals("##fileformat=VCFv4.1\n#Chr\tStart\tStop\tAllele\tType\tComments\tGene\n"
				+ "chr2\t40\t41\tT\tDEL\tc4\tG4\nchr2\t300\t301\tG\tSNV\tc3\tG3\nchr10\t5\t6\tA\tSNV\tc1\tG1\nchrX\t1\t2\tC\tSNV\tc2\tG2\n",
				read(paths.get(0)));
		assertEquals("##fileformat=VCFv4.1\n#Chr\tStart\tStop\tAllele\tType\tComments\nchr1\t7\t8\tA\tSNV\tx\n", read(paths.get(1)));
		// A list call with false marks both sites "true".
		assertEquals("true", attribute("gen1"));
		assertEquals("true", attribute("gen2"));
	}

	@Test
	public void writesTheFileOfASavedSiteWithoutSavingItAgain() throws Exception {
		site("gen3", "NULL", "#Chr\tStart\tStop\tAllele\tType\tComments\nchr3\t9\t10\tA\tSNV\tx\n");
		GenerateKnownVariantsFile generator = new GenerateKnownVariantsFile();
		generator.generateKnownVarFileList(Arrays.asList("gen3"), false);
		// With the attribute removed, any later save would write it again and would show up in the
		// final check.
		sql("DELETE FROM KNOWN_VARIANT_SITE_ATTRIBUTE WHERE SITE_ID = 'gen3'");
		String expected = "##fileformat=VCFv4.1\n#Chr\tStart\tStop\tAllele\tType\tComments\nchr3\t9\t10\tA\tSNV\tx\n";
		// generateFile and a list call with true give the same content, and the attribute stays
		// absent, so neither call saves the site again.
		assertEquals(expected, read(generator.generateFile("gen3").getPath()));
		assertEquals(expected, read(generator.generateKnownVarFileList(Arrays.asList("gen3"), true).get(0)));
		assertNull(attribute("gen3"));
	}
}
