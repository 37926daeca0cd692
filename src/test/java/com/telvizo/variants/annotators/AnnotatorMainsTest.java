package com.telvizo.variants.annotators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvizo.variants.EsData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.Test;

/** The annotator mains, each run with host, port and VCF as the command line gives them. */
public class AnnotatorMainsTest extends EsData {

	/**
	 * System.out is restored in finally so that a main which throws cannot leave later output
	 * going into this buffer; the exception itself still reaches the test.
	 */
	static String run(Consumer<String[]> main, String vcf) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			main.accept(new String[] { "127.0.0.1", "" + PORT, vcf });
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void trackAnnotatorKeepsTracksThatOverlap() throws Exception {
		put("surecall", "TrackAnnotations_updated_trackIssue_new", "{'chrom':'chr3','chromStart':'90','chromEnd':'120','name':'CpG'}");
		// the second entry only touches the track's (exclusive) end
		String vcf = vcf("3\t100\t.\tA\tG\t50\tPASS\t.", "chr3\t121\t.\tC\tT\t50\tPASS\t.");
		// The output is trimmed and compared whole, so the entry at 121 must print nothing at all.
		// The VCF's chromosome "3" must also match the document's "chr3".
		assertEquals("100:[CpG]", run(ElasticSearchTrackAnnotator::main, vcf).trim());
	}

	@Test
	public void gwasAnnotatorGivesTraitCodes() throws Exception {
		put("surecall_v3", "GwasAnnotations_V3", "{'chrom':'chr4','chromStart':399,'chromEnd':400,'trait':' Type 2 diabetes (T2D) '}");
		String vcf = vcf("4\t400\t.\tA\tG\t50\tPASS\t.", "4\t500\t.\tC\tT\t50\tPASS\t.");
		String printed = run(GwasFileElasticSearchAnnotator::main, vcf);
		// Each entry prints its ordinal and POS minus one (400 gives 399), and an entry with no
		// match prints [null]. The trait ' Type 2 diabetes (T2D) ' must come out as
		// Type_2_diabetes_T2D.
		assertTrue(printed, printed.endsWith(":surecall_v3\n1->399: [Type_2_diabetes_T2D]\n2->499: [null]\n"));
	}

	@Test
	public void cosmicAnnotatorSkipsRecordsOfAnotherKindAndLogs() throws Exception {
		String fields = "'chrom':'chr5','chromStart':998,'mutationDescription':'Missense','mutationSyntaxAA':'p.G12D',"
				+ "'mutationFrequency':'3','hgvsSyntax':'g.1000G>A',";
		// Both records sit at the same position. Only c.35G>A is a substitution like the entry's
		// G>A; c.34delG is a deletion and must stay out of the log.
		put("surecall_v3", "CosmicAnnotations_V3", "{" + fields + "'mutationSyntaxCDS':'c.35G>A','tumourSite':'lung'}",
				"{" + fields + "'mutationSyntaxCDS':'c.34delG','tumourSite':'skin'}");
		String vcf = vcf("5\t1000\t.\tG\tA\t50\tPASS\t.", "5\t1200\t.\tG\tA\t50\tPASS\t.");
		String printed = run(AnnoationFileElasticSearchAnnotator::main, vcf);
		String log = new String(Files.readAllBytes(new File(new File(vcf).getParent(), "outWithNew_All_WithES.log").toPath()));
		// The log holds one line per annotated entry; the entry at 1200 has no record and adds
		// none.
		assertEquals("5:1000: [p.G12D, lung, c.35G>A, g.1000G>A, Missense, 3]\n", log);
		assertTrue(printed, printed.contains(log) && printed.contains("total Annotated Variants1"));
	}

	@Test
	public void clinVarAnnotatorReadsTheNestedRecordsOfV3() throws Exception {
		put("surecall_v3", "ClinVarAnnotations_V3", ("{'ReferenceClinVarAssertion':{'MeasureSet':{'Measure':[{'SequenceLocation':["
				+ "{'Assembly':'GRCh38','Chr':'6','start':5000,'stop':5000},{'Assembly':'GRCh37','Chr':'6','start':1999,'stop':1999}],"
				+ "'XRef':[{'DB':'OMIM','ID':'1'},{'DB':'dbSNP','ID':'555','Type':'rs'}],'AttributeSet':["
				+ "{'Attribute':{'Type':'HGVS, coding, RefSeq','value':'NM_9.1:c.10C>T'}},"
				+ "{'Attribute':{'Type':'HGVS, genomic, top level, previous','value':'NC_6.11:g.2000C>T'}},"
				+ "{'Attribute':{'Type':'GlobalMinorAlleleFrequency','value':'0.02'}}]}]},"
				+ "'ClinicalSignificance':{'Description':'Pathogenic'},'ObservedIn':[{'Sample':{'Origin':'germline'}}],"
				+ "'Citation':[{'ID':'123'}]}}"));
		// the second entry has another ALT than the HGVS; the third is no SNP
		String vcf = vcf("6\t2000\t.\tC\tT\t50\tPASS\t.", "6\t2000\t.\tC\tG\t50\tPASS\t.", "6\t2000\t.\tCA\tC\t50\tPASS\t.");
		String[] lines = run(ClinVarElasticSearchAnnotator::main, vcf).split("surecall_v3\n")[1].split("\n");
		// The GRCh37 location starts at 1999, which is the entries' POS 2000 minus one. rs555
		// comes from the dbSNP XRef and 1 from the OMIM one.
		String common = "2000:[rs555, 1, Pathogenic, germline, 0.02, ";
		assertEquals(common + "NM_9.1:c.10C>T,NC_6.11:g.2000C>T]", lines[0]);
		// The C>G entry keeps every other field; only its HGVS slot becomes null.
		assertEquals(common + "null]", lines[1]);
		assertFalse(lines[2].startsWith("2000:"));
	}
}
