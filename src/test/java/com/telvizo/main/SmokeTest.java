package com.telvizo.main;

import static org.junit.Assert.assertEquals;

import com.telvizo.EsTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.Test;

public class SmokeTest extends EsTestSupport {

	@Test
	public void savesVcf() throws Exception {
		File vcf = File.createTempFile("smoke", ".vcf");
		Files.write(vcf.toPath(), ("##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\n"
				+ "1\t100\t.\tA\tG\t50\tPASS\tDP=10;RegionAverageDepth=Infinity\tGT\t0/1\n"
				+ "chr2\t200\trs1\tAT\tA\t40\tPASS\tINDEL;DP=5\tGT\t1/1\n").getBytes());
		VCFFileSaveUtility.main(new String[] { "127.0.0.1", "" + PORT, "SampleA", vcf.getPath() });
		refresh();
		SearchResponse r = client.prepareSearch("surecall").setTypes("VariantEntries").setQuery(QueryBuilders.matchAllQuery()).get();
		for (org.elasticsearch.search.SearchHit h : r.getHits()) System.out.println(h.getSourceAsString());
		assertEquals(2, r.getHits().getTotalHits());
	}
}
