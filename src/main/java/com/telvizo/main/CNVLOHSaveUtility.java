/*
 * Loads CNV segment results for one sample into index "surecall" under type "CNVVariantEntries".
 * Arguments are host, port, sample id and segment path. A CNVVariantEntryDAO holding the client is
 * handed to a CNVResultsConvertor, which converts and saves, and the client is then closed.
 */
package com.telvizo.main;

import com.telvizo.elasticSearchdao.vcf.CNVVariantEntryDAO;
import com.telvizo.utilities.converter.core.CNVResultsConvertor;

import java.io.File;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.transport.InetSocketTransportAddress;

public class CNVLOHSaveUtility {

	public static void main(String[] args) {
		
		Client client = new TransportClient().addTransportAddress(new InetSocketTransportAddress(args[0], Integer.valueOf(args[1])));
		String sampleID = args[2];
		String segmentPath = args[3];
		
		File filePath = new File(segmentPath);

		if(filePath == null)
			return;
		
		CNVResultsConvertor cnvResultsConvertor=new CNVResultsConvertor();
		CNVVariantEntryDAO cnvDao = new CNVVariantEntryDAO();
		cnvDao.setClient(client);
		cnvDao.setType("CNVVariantEntries");
		cnvDao.setIndex("surecall");
		cnvResultsConvertor.setDao(cnvDao);
		// The convertor takes the path first and the sample id second.
		cnvResultsConvertor.convertAndSaveCNVVariantEntries(segmentPath, sampleID);
		client.close();
	}

}
