/*
 * Checks the holder from test.xml, given JobArguments that name an annotation version folder. It
 * must make one annotator per file whose kind has documents under that version, and answer
 * isTypeAvailable per genome build and folder. It must also throw when no cluster node answers,
 * rather than report nothing. The files are created empty, so the holder goes by names alone.
 */
package com.telvizo.variants.annotators;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.mutation.steps.annotations.IAnnotator;
import com.telvizo.variants.EsData;

import java.io.File;
import java.nio.file.Files;

import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ElasticSerachAnnotatorHolderTest extends EsData {

	/** A version folder holding the annotation files. */
	static String folder(String version, String... files) throws Exception {
		// The folder's own name is the version, so a path ending in V1 goes with the types seeded
		// under the _V1 suffix.
		File folder = new File(Files.createTempDirectory("h4").toFile(), version);
		folder.mkdir();
		for (String file : files)
			new File(folder, file).createNewFile();
		return folder.getPath();
	}

	static JobArguments job(String folder) {
		return JobArguments.generateJobArguments(("{'genomeBuild':'hg19','sureCallDataFile':{'CLASSNAME':"
				+ "'com.telvizo.genepanel.utility.SureCallDataFile','INSTANCE':{'jobTypeName':'annotationJob','analysisMethod':"
				+ "{'paramHashMap':{'SELECTED_VERSION_OF_ANNOTATIONS':'" + folder + "'}},'dataList':[]}}}").replace('\'', '"'));
	}

	@Test
	public void picksTheAnnotatorsOfTheVersionFolderWhoseTypesExist() throws Exception {
		ElasticSerachAnnotatorHolder holder = (ElasticSerachAnnotatorHolder) new ClassPathXmlApplicationContext("test.xml")
				.getBean("annotatorHolder");
		put("surecall", "GwasAnnotations_V1", "{'chrom':'chr8','chromStart':799,'chromEnd':799,'trait':'Asthma'}");
		put("surecall", "CosmicAnnotations_V1", "{'chrom':'chr8','chromStart':798,'mutationSyntaxCDS':'c.1A>G'}");
		// clinical has no annotator, notes.md is no annotation file
		String v1 = folder("V1", "gwas_catalog.txt", "clinical.txt", "cosmic_v70.txt", "notes.md");
		holder.init(job(v1));
		assertTrue(holder.isReadyToConnect());
		assertEquals(2, holder.getAnnotationFileAnnotatorList().size());
		// The entry at POS 800 must find both records: the GWAS one at 799 gives [Asthma], and the
		// COSMIC one at 798 gives [null, c.1A>G].
		VcfEntry entry = new VcfEntry("8\t800\t.\tA\tG\t50\tPASS\t.");
		// The list's order is not relied on; the annotator's class picks the expected result.
		for (IAnnotator annotator : holder.getAnnotationFileAnnotatorList())
			assertArrayEquals(annotator instanceof GwasFileElasticSearchAnnotator ? new String[] { "Asthma" }
					: new String[] { null, "c.1A>G" }, annotator.getAnnotations(entry));
		assertTrue(holder.isTypeAvailable("hg19", v1));
		// The folder is the same but the build differs, so the build is part of the check.
		assertFalse(holder.isTypeAvailable("hg38", v1));

		String v4 = folder("V4", "cosmic_v70.txt");
		assertFalse(holder.isTypeAvailable("hg19", v4));
		holder.init(job(v4));
		// No _V4 types exist, so init finds no annotators. The two V1 annotators from the earlier
		// init are gone as well.
		assertEquals(0, holder.getAnnotationFileAnnotatorList().size());

		// an unreachable cluster is told, not taken for missing annotations
		ElasticSerachAnnotatorHolder down = new ElasticSerachAnnotatorHolder();
		// Nothing listens on port 1, so init must throw NoNodeAvailableException, and fail() runs
		// only if init returns normally. try-with-resources closes the client either way.
		try (TransportClient none = new TransportClient().addTransportAddress(new InetSocketTransportAddress("127.0.0.1", 1))) {
			down.setClient(none);
			down.init(job(v1));
			fail();
		} catch (NoNodeAvailableException e) {
		}
	}
}
