/*
 * Runs the command-line converters and loaders through their main methods against the test cluster
 * at HOST and PORT. The converters turn tab-separated files into JSON lines written beside the
 * input, and TestElasticSearch indexes each JSON file under a type named after it. The VCF and CNV
 * loaders save documents under a sample ID, which sources reads back and compares with the parsed
 * JSON that json builds.
 */
package com.telvizo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.telvizo.EsTestSupport;
import com.telvizo.elasticSearchdao.vcf.CNVVariantEntryDAO;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.Test;

public class LoadingJobsTest extends EsTestSupport {

	private static final String HOST = "127.0.0.1";

	private static File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	private static List<String> lines(File dir, String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath());
	}

	// The _source of each document of the type, ordered by pos, as parsed JSON
	private static List<Object> sources(String type, String sampleId) {
		SearchResponse response = client.prepareSearch("surecall").setTypes(type)
				.setQuery(QueryBuilders.matchPhraseQuery("sampleID", sampleId)).addSort("pos", SortOrder.ASC).get();
		List<Object> list = new ArrayList<>();
		for (SearchHit hit : response.getHits())
			list.add(JsonParser.parseString(hit.getSourceAsString()));
		return list;
	}

	private static List<Object> json(String... texts) {
		List<Object> list = new ArrayList<>();
		for (String text : texts)
			list.add(JsonParser.parseString(text.replace('\'', '"')));
		return list;
	}

	@Test
	public void jsonConvertersWriteOneLinePerRowBesideTheInput() throws Exception {
		File dir = Files.createTempDirectory("conv").toFile();
		// snp.txt yields snp.json: the header row is dropped, the sample ID comes from the second
		// argument, the baf column is written as "value", and -1 stays an integer.
		BalleleJsonConverter.main(new String[] { write(dir, "snp.txt", "chr\tstart\tstop\tbaf\n"
				+ "1\t100\t101\t0.5\nX\t200\t201\t-1\n").getPath(), "S1" });
		assertEquals(Arrays.asList("{\"sampleId\":\"S1\",\"chr\":\"1\",\"start\":100,\"stop\":101,\"value\":0.5}",
				"{\"sampleId\":\"S1\",\"chr\":\"X\",\"start\":200,\"stop\":201,\"value\":-1}"), lines(dir, "snp.json"));

		// A row with only three columns gets empty strings for name and gieStain.
		CytobandJsonConverter.main(new String[] { write(dir, "cyto.txt", "#chrom\tchromStart\tchromEnd\tname\tgieStain\n"
				+ "chr1\t0\t2300000\tp36.33\tgneg\nchr2\t10\t20\n").getPath() });
		assertEquals(Arrays.asList(
				"{\"chrom\":\"chr1\",\"chromStart\":0,\"chromEnd\":2300000,\"name\":\"p36.33\",\"gieStain\":\"gneg\"}",
				"{\"chrom\":\"chr2\",\"chromStart\":10,\"chromEnd\":20,\"name\":\"\",\"gieStain\":\"\"}"), lines(dir, "cyto.json"));

		ScatterPlotJsonConverter.main(new String[] { write(dir, "ratios.txt", "chr\tstart\tstop\tgene\tlogRatio\n"
				+ "1\t5\t9\tA\t0.25\n2\t7\t8\tB\t-0.5\n").getPath(), "S2" });
		assertEquals(Arrays.asList("{\"sampleId\":\"S2\",\"chr\":\"1\",\"start\":5,\"stop\":9,\"logRatio\":0.25}",
				"{\"sampleId\":\"S2\",\"chr\":\"2\",\"start\":7,\"stop\":8,\"logRatio\":-0.5}"), lines(dir, "ratios.json"));
	}

	@Test
	public void convertersGivenAMissingFileEndQuietly() throws Exception {
		File dir = Files.createTempDirectory("missing").toFile();
		String missing = new File(dir, "none.txt").getPath();
		// Each converter returns without throwing, and none of them writes none.json.
		BalleleJsonConverter.main(new String[] { missing, "S1" });
		CytobandJsonConverter.main(new String[] { missing });
		ScatterPlotJsonConverter.main(new String[] { missing, "S1" });
		assertFalse(new File(dir, "none.json").exists());
		// the loaders report the unreadable file and save nothing
		VCFFileSaveUtility.main(new String[] { HOST, String.valueOf(PORT), "H3Missing", missing });
		CNVLOHSaveUtility.main(new String[] { HOST, String.valueOf(PORT), "H3Missing", missing });
	}

	@Test
	public void testElasticSearchIndexesEachFileUnderItsName() throws Exception {
		File dir = Files.createTempDirectory("bulk").toFile();
		// The file names, without ".json", become the types: two lines give two h3Cytoband
		// documents.
		write(dir, "h3Cytoband.json", "{\"chrom\":\"chr1\",\"chromStart\":0,\"chromEnd\":9}\n"
				+ "{\"chrom\":\"chr2\",\"chromStart\":5,\"chromEnd\":7}\n");
		write(dir, "h3Ballele.json", "{\"sampleId\":\"S1\",\"chr\":\"1\",\"start\":1,\"stop\":2,\"value\":0.5}\n");
		TestElasticSearch.main(new String[] { HOST, String.valueOf(PORT), dir.getPath() });
		refresh();
		assertEquals(2, client.prepareCount("surecall").setTypes("h3Cytoband").get().getCount());
		SearchResponse ballele = client.prepareSearch("surecall").setTypes("h3Ballele").get();
		assertEquals(1, ballele.getHits().getTotalHits());
		// The numeric value comes back as the Double 0.5.
		assertEquals(0.5, ballele.getHits().getAt(0).getSource().get("value"));
	}

	@Test
	public void vcfFileSaveUtilitySavesOneEntryPerRecord() throws Exception {
		// Two sample columns, T1 and N1. The first record carries a flag (DB) and an "Infinity"
		// value, and the second carries an INDEL flag.
		File vcf = write(Files.createTempDirectory("vcf").toFile(), "s.vcf", "##fileformat=VCFv4.1\n"
				+ "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tT1\tN1\n"
				+ "1\t100\trs1\tA\tG\t50\tPASS\tDP=10;RegionAverageDepth=Infinity;DB;GENE=BRCA2\tGT:AD\t0/1:5\t0/0:9\n"
				+ "chrX\t200\t.\tAT\tA\t.\t.\tINDEL;DP=5\tGT\t1/1\t./.\n");
		VCFFileSaveUtility.main(new String[] { HOST, String.valueOf(PORT), "H3Vcf", vcf.getPath() });
		refresh();
		// Chromosome "1" is stored as "chr1". INFO values stay strings, while the DB flag becomes
		// true. ID, REF, ALT, QUAL, FILTER, FORMAT and each sample column go into info. The second
		// record gets isIndel true and no INDEL key.
		assertEquals(json("{'sampleID':'H3Vcf','chrom':'chr1','pos':100,'info':{'ID':'rs1','REF':'A','ALT':'G','QUAL':'50',"
				+ "'FILTER':'PASS','DP':'10','RegionAverageDepth':'Infinity','DB':true,'GENE':'BRCA2','FORMAT':'GT:AD',"
				+ "'T1':'0/1:5','N1':'0/0:9'},'isIndel':false,'isSignedOff':false,'state':null,'interpretation':''}",
				"{'sampleID':'H3Vcf','chrom':'chrX','pos':200,'info':{'ID':'.','REF':'AT','ALT':'A','QUAL':'.','FILTER':'.',"
				+ "'DP':'5','FORMAT':'GT','T1':'1/1','N1':'./.'},'isIndel':true,'isSignedOff':false,'state':null,"
				+ "'interpretation':''}"), sources("VariantEntries", "H3Vcf"));
	}

	@Test
	public void cnvLohSaveUtilitySavesSegmentsThatTheDaoFinds() throws Exception {
		// "17" and "chr17" are both stored as chr17. The NaN log ratio becomes 0.0, and the
		// numeric columns become doubles.
		File segments = write(Files.createTempDirectory("cnv").toFile(), "seg.txt",
				"chromosome\tstart\tstop\ttype\tinfoLOGRATIO\tRegionAverageDepth\n"
				+ "17\t1000\t2000\tLOH\tNaN\t30\nchr17\t5000\t9000\tAMP\t0.8\t41.5\n");
		// Same thread baseline check as in the track loader test, so the saver must not leave
		// client threads running.
		long threads = clientThreads();
		CNVLOHSaveUtility.main(new String[] { HOST, String.valueOf(PORT), "H3Cnv", segments.getPath() });
		until(() -> clientThreads() <= threads);
		assertTrue(clientThreads() <= threads);
		refresh();
		assertEquals(json("{'sampleID':'H3Cnv','chrom':'chr17','pos':1000,'stop':2000,'type':'LOH','info':{'infoLOGRATIO':0.0,"
				+ "'RegionAverageDepth':30.0},'notes':'','suppress':false,'isSignedOff':false,'state':null}",
				"{'sampleID':'H3Cnv','chrom':'chr17','pos':5000,'stop':9000,'type':'AMP','info':{'infoLOGRATIO':0.8,"
				+ "'RegionAverageDepth':41.5},'notes':'','suppress':false,'isSignedOff':false,'state':null}"),
				sources("CNVVariantEntries", "H3Cnv"));

		CNVVariantEntryDAO dao = new CNVVariantEntryDAO();
		dao.setClient(client);
		dao.setIndex("surecall");
		dao.setType("CNVVariantEntries");
		// The interval 1500..6000 overlaps both segments (1000..2000 and 5000..9000), but with loh
		// true and cnv false only the LOH segment should be returned.
		Map<Object, Object> args = new HashMap<>();
		args.put("CHROM", "chr17");
		args.put("IntervalStart", "1500");
		args.put("IntervalEnd", "6000");
		args.put("SEARCH_VARIANT_ONLY_IN_SIGNOFF_RECORD", false);
		args.put("suppressed", false);
		args.put("cnv", false);
		args.put("loh", true);
		List<String> found = new ArrayList<>();
		for (Object key : (List<?>) dao.getEntityData(null, "SEARCH_VARIANTS", args))
			if (key.toString().startsWith("H3Cnv,"))
				found.add(key.toString());
		assertEquals(Arrays.asList("H3Cnv,1000,2000,LOH"), found);
	}
}
