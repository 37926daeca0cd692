/*
 * Takes the track annotator factory from the Spring context in test.xml and checks how it maps a
 * track choice in Properties to an annotator. An annotator is returned when the track's type has
 * documents, the same one is shared across both name orders, and null comes back otherwise.
 */
package com.telvizo.variants.annotators;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.mutation.steps.annotations.IAnnotator;
import com.telvizo.variants.EsData;

import java.util.Properties;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ElasticSearchTrackAnnotatorFactoryTest extends EsData {

	static Properties track(String name) {
		Properties properties = new Properties();
		properties.setProperty(IParameters.SELECTED_TRACK_FOR_ANNOTATIONS, name);
		properties.setProperty("GENOME_BUILD", "hg19");
		return properties;
	}

	@Test
	public void handsOutTheAnnotatorOfAnExistingTrack() throws Exception {
		ElasticSearchTrackAnnotatorFactory factory = (ElasticSearchTrackAnnotatorFactory) new ClassPathXmlApplicationContext(
				"test.xml").getBean("trackAnnotatorFactory");
		put("surecall", "TrackAnnotations_h4exons", "{'chrom':'chr9','chromStart':'900','chromEnd':'1000','name':'exon2'}");
		IAnnotator annotator = factory.getTrackAnnotator(track("h4exons_hg19"));
		assertArrayEquals(new String[] { "exon2" }, annotator.getAnnotations(new VcfEntry("9\t950\t.\tA\tG\t50\tPASS\t.")));
		// Both "hg19_h4exons" and "h4exons_hg19" must resolve to TrackAnnotations_h4exons and
		// return one shared annotator instance.
		assertSame(annotator, factory.getTrackAnnotator(track("hg19_h4exons")));
		// No h4introns documents were put, so the factory must return null.
		assertNull(factory.getTrackAnnotator(track("h4introns_hg19")));
	}
}
