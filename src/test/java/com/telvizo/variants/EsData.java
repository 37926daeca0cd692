/*
 * Gives the annotation tests two helpers: put indexes JSON records, and vcf writes a VCF file.
 */
package com.telvizo.variants;

import com.telvizo.EsTestSupport;

import java.io.File;
import java.nio.file.Files;

/** Loads annotation records and writes VCF files for the annotation job tests. */
public abstract class EsData extends EsTestSupport {

	/** Indexes the documents (single quotes stand for double quotes) and refreshes. */
	protected static void put(String index, String type, String... docs) {
		for (String doc : docs)
			client.prepareIndex(index, type).setSource(doc.replace('\'', '"')).get();
		// Refreshes once, after all documents are indexed.
		refresh();
	}

	/** A VCF file of the given data lines, alone in a new folder. */
	protected static String vcf(String... lines) throws Exception {
		// A new folder each call lets every file keep the name input1.vcf.
		File file = new File(Files.createTempDirectory("h4").toFile(), "input1.vcf");
		// The header has only the eight fixed columns, with no FORMAT or sample columns.
		Files.write(file.toPath(), ("##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n"
				+ String.join("\n", lines) + "\n").getBytes());
		return file.getPath();
	}
}
