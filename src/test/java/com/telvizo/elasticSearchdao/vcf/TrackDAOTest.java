/*
 * Loads annotation tracks in two ways, through TrackDAO.main from files and through the
 * "INSERT_TRACK_IN_DB" update from raw text. It then queries them with the first
 * ElasticSearchTrackAnnotator from test.xml, using variants built by variant. The final counts
 * confirm how many rows each type received.
 */
package com.telvizo.elasticSearchdao.vcf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.EsTestSupport;
import com.telvizo.variants.annotators.ElasticSearchTrackAnnotator;
import com.telvizo.variants.annotators.ElasticSearchTrackAnnotatorFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class TrackDAOTest extends EsTestSupport {

	private static VcfEntry variant(String chrom, int pos) {
		// A tab-separated VCF data line with ID ".", REF A, ALT G and empty QUAL, FILTER and INFO.
		return new VcfEntry(chrom + "\t" + pos + "\t.\tA\tG\t.\t.\t.");
	}

	/**
	 * Coordinates 9000..9500 and 9900..12000 compare wrongly as text ("9900" > "10000"), so the
	 * variant at 10001 is found only when the index maps them as numbers.
	 */
	@Test
	public void tracksLoadedByTrackDaoAreFoundByOverlappingVariants() throws Exception {
		File track = new File(Files.createTempDirectory("track").toFile(), "h3Genes.txt");
		// A "#" header and a blank line between rows. Only rows a and b are data, and the
		// annotator later finds them under the name "h3Genes".
		Files.write(track.toPath(), "#chrom\tchromStart\tchromEnd\tname\nchr1\t9000\t9500\ta\n\nchr1\t9900\t12000\tb\n".getBytes());
		File cpg = new File(track.getParentFile(), "h3Cpg.bed");
		// This header has no "#". The final count expects one document under
		// "TrackAnnotations_h3Cpg", named after the file.
		Files.write(cpg.toPath(), "chrom\tchromStart\tchromEnd\tname\nchr3\t5\t9\tisland\n".getBytes());
		// The client thread count before main is the baseline. After main, until waits for the
		// count to fall back, so the loader must not leave extra client threads running.
		long threads = clientThreads();
		TrackDAO.main(new String[] { "127.0.0.1", String.valueOf(PORT), track.getPath(), cpg.getPath() });
		until(() -> clientThreads() <= threads);
		assertTrue(clientThreads() <= threads);

		TrackDAO dao = new TrackDAO();
		dao.setClient(client);
		dao.setIndex("surecall");
		Map<Object, Object> map = new HashMap<>();
		// The inserted text has no header line, so HEADER supplies the column names and TYPE names
		// the target type directly.
		map.put("HEADER", new ArrayList<>(Arrays.asList("chrom", "chromStart", "chromEnd", "name")));
		map.put("TYPE", "TrackAnnotations_h3Text");
		dao.updateEntityData(null, "INSERT_TRACK_IN_DB", "chr2\t9000\t12000\tc\nchr2\t100\t200\td\n", map);
		refresh();

		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("test.xml")) {
			ElasticSearchTrackAnnotator annotator = context.getBean(ElasticSearchTrackAnnotatorFactory.class)
					.getTrackAnnotatorList().get(0);
			annotator.setTrackName("h3Genes");
			// Chromosome "1" without a prefix still matches chr1 rows. Position 10001 lies only
			// inside b's range, 9900..12000.
			assertArrayEquals(new String[] { "b" }, annotator.getAnnotations(variant("1", 10001)));
			assertArrayEquals(new String[] { "a" }, annotator.getAnnotations(variant("chr1", 9201)));
			// chr2 has no rows in h3Genes, and the result is null rather than an empty array.
			assertEquals(null, annotator.getAnnotations(variant("2", 10001)));
			annotator.setTrackName("h3Text");
			// In h3Text, 10001 falls in c's range, 9000..12000, but not in d's range, 100..200.
			assertArrayEquals(new String[] { "c" }, annotator.getAnnotations(variant("2", 10001)));
			// Only "name" is reported; the three coordinate columns are not annotated values.
			assertArrayEquals(new String[] { "name" }, annotator.getAnnotatedColumns());
		}
		assertEquals(2, client.prepareCount("surecall").setTypes("TrackAnnotations_h3Text").get().getCount());
		assertEquals(1, client.prepareCount("surecall").setTypes("TrackAnnotations_h3Cpg").get().getCount());
	}
}
