/*
 * Tests the "annotatorForElasticSearch" bean from test.xml. @BeforeClass loads V2 GWAS, V2 COSMIC,
 * the h4cpg track and ClinVar records on chromosome 2 into one shared annotator. Tests either run
 * startAnnotationProcess with a design file and a VCF, or call annotateOverClinVarDatabase and
 * annotate directly. info splits a written line's INFO column into its items.
 */
package com.telvizo.variants.algorithm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.variants.EsData;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class AnnotatorForElasticSearchTest extends EsData {

	/**
	 * Shared by all tests, so settings made by one test persist into later ones. Each test
	 * therefore sets the version and track it relies on.
	 */
	static AnnotatorForElasticSearch annotator;

	@BeforeClass
	public static void load() {
		annotator = (AnnotatorForElasticSearch) new ClassPathXmlApplicationContext("test.xml").getBean("annotatorForElasticSearch");
		// One GWAS record sits exactly at 999, for VCF position 1000, and one spans 990..1010
		// around it.
		put("surecall", "GwasAnnotations_V2", "{'chrom':'chr2','chromStart':999,'chromEnd':999,'trait':'Asthma'}",
				"{'chrom':'chr2','chromStart':990,'chromEnd':1010,'trait':'Asthma'}");
		put("surecall", "CosmicAnnotations_V2", "{'chrom':'chr2','chromStart':1999,'chromEnd':1999,'mutationId':'COSM7','tumourSite':'lung'}",
				"{'chrom':'chr2','chromStart':2999,'chromEnd':2999,'mutationId':'COSM8'}");
		put("surecall", "TrackAnnotations_h4cpg", "{'chrom':'chr2','chromStart':900,'chromEnd':2100,'name':'cpg1','score':'7'}");
		// ClinVar records use a numeric chr and start/stop fields instead of
		// chrom/chromStart/chromEnd.
		put("surecall", "ClinVar", "{'chr':2,'start':999,'stop':999,'rsId':121,'clinicalSignificance':'Pathogenic',"
				+ "'hgvs':'NM_1.1(G1):c.5A>G (p.K2E)'}");
	}

	static List<String> info(String line) {
		// Field index 7 is the INFO column, split on ";".
		return Arrays.asList(line.split("\t")[7].split(";"));
	}

	@Test
	public void annotatesTheJobsEntriesAndWritesThem() throws Exception {
		File design = File.createTempFile("design", ".txt"), out = File.createTempFile("out", ".vcf");
		// Design columns are tab-separated: ID, POS, GENE at index 3, HGVS at index 7 and P at
		// index 8. AMP2 has "@" as its HGVS, and AMP1's gene contains a space.
		Files.write(design.toPath(), ("ID\tPOS\t-\tGENE\t-\t-\t-\tHGVS\tP\n" + "AMP1\t1000\t-\tGENE 1\t-\t-\t-\tNM_2.2:c.5A>G\t-\n"
				+ "AMP2\t2000\t-\tBRCA2\t-\t-\t-\t@\t-\n" + "AMP3\t3000\t-\tTP53\t-\t-\t-\tNM_3.1(TP53):c.9G>A\t-\n").getBytes());
		annotator.setVcfEntries(new VcfFileIterator(vcf("2\t1000\t.\tA\tG\t20\tPASS\tDP=10",
				"2\t2000\trs5\tC\tT\t30\tPASS\tGENE=OLD;score=1", "2\t3000\t.\tG\tA\t.\tPASS\t.")).load());
		annotator.setDesign(design.getPath());
		// Both this full path and the bare "V2" used elsewhere lead to the V2 annotation types
		// being queried.
		annotator.setAnnotationFolder("D:\\annotations\\V2");
		annotator.setSelectedTrackNameForAnnotation("h4cpg");
		// With false, an existing value is kept. The rs5 record keeps score=1, while the first
		// record, which had no score, receives the track's score=7.
		annotator.setOverwriteAnnotatedValuesFromTracks(false);
		annotator.setClinVarDatabaseToBeUsed(true);
		annotator.setOutputFile(out.getPath());
		annotator.startAnnotationProcess();

		List<String> lines = Files.readAllLines(out.toPath());
		// Two header lines from vcf plus three records.
		assertEquals(5, lines.size());
		// The ID becomes "rs" plus ClinVar's rsId, 121.
		assertEquals("rs121", lines.get(2).split("\t")[2]);
		// ClinVar's HGVS loses the "(G1)" gene part and the protein suffix. The space in "GENE 1"
		// is written in the escaped form shown. GWAS and track values are added as well.
		assertTrue(lines.get(2), info(lines.get(2)).containsAll(Arrays.asList("DP=10", "CLINICAL_SIGNIFICANCE=Pathogenic",
				"HGVS=NM_1.1:c.5A>G", "GENE=GENE//\\@1", "PVALUE=0.01", "GWASCAT=Asthma", "score=7")));
		assertEquals("rs5", lines.get(3).split("\t")[2]);
		// Compared in order. GENE=OLD is kept over the design's BRCA2, "@" adds no HGVS, and the
		// COSMIC tumour site at 1999 is added.
		assertEquals(Arrays.asList("GENE=OLD", "score=1", "PVALUE=0.001", "Tumour_Site_(cosmic)=lung"), info(lines.get(3)));
		// With no ClinVar match, the ID comes from the design (AMP3), the "." INFO is replaced,
		// "(TP53)" is dropped from the HGVS, and PVALUE is left empty.
		assertEquals("2\t3000\tAMP3\tG\tA\t.\tPASS\tGENE=TP53;HGVS=NM_3.1:c.9G>A;PVALUE=", lines.get(4));
	}

	@Test
	public void eachJobGetsItsOwnAnnotatorAndDesign() throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("test.xml");
		List<String> lines = null;
		for (String amplicon : new String[] { "AMP1\t140120\t-\tSHOX", "AMP2\t140453136\t-\tBRAF" }) {
			// Each job is fetched from the same context, and its output must reflect only its own
			// design.
			AnnotatorForElasticSearch job = (AnnotatorForElasticSearch) context.getBean("annotatorForElasticSearch");
			File design = File.createTempFile("design", ".txt"), out = File.createTempFile("out", ".vcf");
			Files.write(design.toPath(), ("ID\tPOS\t-\tGENE\t-\t-\t-\tHGVS\tP\n" + amplicon + "\t-\t-\t-\t@\t-\n").getBytes());
			job.setVcfEntries(new VcfFileIterator(vcf("5\t140120\t.\tA\tG\t20\tPASS\tDP=10")).load());
			job.setDesign(design.getPath());
			job.setAnnotationFolder("V2");
			job.setClinVarDatabaseToBeUsed(true);
			job.setOutputFile(out.getPath());
			job.startAnnotationProcess();
			lines = Files.readAllLines(out.toPath());
			if (amplicon.contains("SHOX"))
				assertTrue(lines.get(2), info(lines.get(2)).contains("GENE=SHOX"));
		}
		// the next job's design has no amplicon at 5:140120
		assertEquals("5\t140120\t.\tA\tG\t20\tPASS\tDP=10", lines.get(2));
	}

	@Test
	public void designValuesOfShortLinesAreAdded() throws Exception {
		AnnotatorForElasticSearch job = (AnnotatorForElasticSearch) new ClassPathXmlApplicationContext("test.xml")
				.getBean("annotatorForElasticSearch");
		File design = File.createTempFile("design", ".txt");
		// The design has only four columns, with no HGVS or P column.
		Files.write(design.toPath(), "ID\tPOS\t-\tGENE\nAMP9\t800\t-\tKRAS\n".getBytes());
		job.setVcfEntries(new VcfFileIterator(vcf("7\t800\t.\tA\tG\t20\tPASS\tDP=1")).load());
		job.setDesign(design.getPath());
		job.setAnnotationFolder("V2");
		job.setClinVarDatabaseToBeUsed(true);
		job.startAnnotationProcess();
		// No output file is set, so the result is read from the entries in memory.
		assertEquals("7\t800\tAMP9\tA\tG\t20\tPASS\tDP=1;GENE=KRAS;PVALUE=0.01", job.getVcfEntries().get(0).toString());
	}

	@Test
	public void clinVarRecordsOfXAndOfOnePositionAllCountAndIdLessRecordsLeaveTheIdBlank() throws Exception {
		// The X record at 500 is to get rs77 from chr 23. The two records at 3:699 have no rsId
		// but different HGVS values.
		put("surecall", "ClinVar", "{'chr':23,'start':499,'stop':499,'rsId':77}", "{'chr':3,'start':699,'stop':699,'hgvs':'NM_7.1:c.1A>G'}",
				"{'chr':3,'start':699,'stop':699,'hgvs':'NM_8.1:c.2C>T'}");
		put("surecall", "CosmicAnnotations_V2", "{'chrom':'chr3','chromStart':699,'chromEnd':699,'tumourSite':'skin'}");
		VcfEntry x = new VcfEntry("X\t500\t.\tA\tG\t20\tPASS\t."), three = new VcfEntry("3\t700\t.\tA\tG\t20\tPASS\t.");
		annotator.annotateOverClinVarDatabase(Arrays.asList(x, three));
		annotator.setSelectedAnnotationVersion("V2");
		annotator.annotate(three);
		assertEquals("rs77", x.getId());
		// A ClinVar match without an rsId leaves the ID blank rather than ".".
		assertEquals("", three.getId());
		String hgvs = three.getInfo("HGVS");
		// Both HGVS values of the same position end up in the entry.
		assertTrue(three.toString(), hgvs.contains("NM_7.1:c.1A>G") && hgvs.contains("NM_8.1:c.2C>T"));
	}

	@Test
	public void trackValuesReplaceExistingOnesWhenAsked() throws Exception {
		// Position 1500 lies inside the h4cpg record's range, 900..2100.
		VcfEntry entry = new VcfEntry("2\t1500\trs9\tA\tG\t20\tPASS\tscore=1");
		annotator.setSelectedAnnotationVersion("V2");
		annotator.setSelectedTrackNameForAnnotation("h4cpg");
		annotator.setOverwriteAnnotatedValuesFromTracks(true);
		annotator.annotate(entry);
		// With overwriting on, the track's name replaces the ID rs9 and its score replaces
		// score=1.
		assertEquals("2\t1500\tcpg1\tA\tG\t20\tPASS\tscore=7", entry.toString());
	}
}
