/*
 * Reads KnownVariantEntry objects from a JSON-lines file and from a site's bed file reached
 * through a "/storage/<site>/site" path. The site is set up with
 * GenerateKnownVariantsFileTest.site.
 */
package com.telvizo.util;

import static org.junit.Assert.assertEquals;

import com.telvizo.EsTestSupport;
import com.telvizo.genepanel.entities.KnownVariantEntry;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class ReadKnownVariantsFromFileTest extends EsTestSupport {

	@Test
	public void readsEntriesFromJsonLinesAndFromTheSiteOfACommonStorageFolder() throws Exception {
		File json = File.createTempFile("kvs", ".json");
		// The second line has no start, so that field keeps its default, while stop is read as 9.
		Files.write(json.toPath(), "{\"chr\":\"chr1\",\"start\":5,\"annotations\":{\"Gene\":\"G\"}}\n{\"chr\":\"chr2\",\"stop\":9}\n".getBytes());
		List<KnownVariantEntry> entries = new ReadKnownVariantsFromFile().getVariantEntriesFromJsonFile(json.getPath());
		assertEquals(2, entries.size());
		assertEquals("G", entries.get(0).getAnnotations().get("Gene"));
		assertEquals(9, entries.get(1).getStop());

		GenerateKnownVariantsFileTest.site("read1", "NULL", "#Chr\tStart\tStop\tAllele\tType\tComments\tDepth\nchr4\t3\t4\tA\tSNV\t\t12\n");
		// "read1" in the path picks the site inserted just above, whose owner is "owner1".
		entries = new ReadKnownVariantsFromFile().getVariantEntriesFromCommonStorageBedFile("/storage/read1/site");
		assertEquals(1, entries.size());
		// The extra Depth column goes into annotations as the string "12", and an empty Comments
		// cell becomes "". Owner and site ID come from the site row. Gson leaves out null fields,
		// so unset fields do not appear.
		assertEquals("{\"chr\":\"chr4\",\"start\":3,\"stop\":4,\"allele\":\"A\",\"type\":\"SNV\",\"comments\":\"\",\"annotations\":{\"Depth\":\"12\"},"
				+ "\"ownerID\":\"owner1\",\"variantSiteID\":\"read1\"}", new Gson().toJson(entries.get(0)));
	}
}
