/*
 * Runs Main.main end to end on a two-record VCF after indexing one V1 GWAS record and one V1
 * COSMIC record on chr1. The AnnotatorForElasticSearch log is captured at DEBUG into a
 * StringWriter and must contain "End of annotation" and no "failed".
 */
package com.telvizo.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvizo.variants.EsData;
import com.telvizo.variants.algorithm.AnnotatorForElasticSearch;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class MainTest extends EsData {

	@Test
	public void annotatesEveryEntryOfTheVcf() throws Exception {
		// chromStart is set one below the VCF POS of the record it should meet: 99 for 100 and 199
		// for 200.
		put("surecall", "GwasAnnotations_V1", "{'chrom':'chr1','chromStart':99,'chromEnd':99,'trait':'Asthma'}");
		put("surecall", "CosmicAnnotations_V1", "{'chrom':'chr1','chromStart':199,'chromEnd':199,'mutationId':'COSM1'}");
		StringWriter log = new StringWriter();
		Logger logger = Logger.getLogger(AnnotatorForElasticSearch.class);
		logger.setLevel(Level.DEBUG);
		// The appender is attached to this logger only, so the captured text holds just the
		// annotator's messages.
		logger.addAppender(new WriterAppender(new SimpleLayout(), log));
		Main.main(new String[] { vcf("1\t100\t.\tA\tG\t50\tPASS\tDP=3", "1\t200\trs1\tC\tT\t50\tPASS\t.") });
		assertTrue(log.toString(), log.toString().contains("End of annotation"));
		assertFalse(log.toString().contains("failed"));
	}
}
