package com.telvizo.main;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.variants.algorithm.AnnotatorForElasticSearch;

import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class Main {

	/**
	 * The argument is the VCF path. Builds the annotator bean from the Spring file test.xml. It
	 * then loads every entry of the VCF into memory and annotates them in one call.
	 */
	public static void main(String[] args) {

		try
		{
			ClassPathXmlApplicationContext classPathXmlApplicationContext = new ClassPathXmlApplicationContext("classpath:\\test.xml");
			AnnotatorForElasticSearch annotator = (AnnotatorForElasticSearch) classPathXmlApplicationContext.getBean("annotatorForElasticSearch");
			annotator.isConnectedToDatabase();
			VcfFileIterator iterator = new VcfFileIterator(args[0]);
			
			List<VcfEntry> ents = iterator.load();
			annotator.annotate(ents);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
