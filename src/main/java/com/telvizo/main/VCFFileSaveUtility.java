/*
 * Loads a VCF for one sample into index "surecall" under type "VariantEntries". Arguments are
 * host, port, sample id and VCF path. A CustomVCFEntryDAO holding the client is handed to
 * CustomVCFEntriesConverter, which converts and saves the entries.
 */
package com.telvizo.main;

import com.telvizo.elasticSearchdao.vcf.CustomVCFEntryDAO;
import com.telvizo.utilities.converter.vcfconverter.CustomVCFEntriesConverter;

import java.io.File;
import java.io.IOException;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.transport.InetSocketTransportAddress;

public class VCFFileSaveUtility {

	public static void main(String[] args) {
		Client client = new TransportClient()
				.addTransportAddress(new InetSocketTransportAddress(args[0], Integer.valueOf(args[1])));
		String sampleID = args[2];
		String vcfFilePath = args[3];
		File filePath = new File(vcfFilePath);

		if (filePath == null)
			return;
		CustomVCFEntriesConverter customVCFEntriesConverter = new CustomVCFEntriesConverter();
		CustomVCFEntryDAO vcfDao = new CustomVCFEntryDAO();
		vcfDao.setClient(client);
		vcfDao.setType("VariantEntries");
		vcfDao.setIndex("surecall");
		customVCFEntriesConverter.setDao(vcfDao);

		try {
			// The converter takes the sample id first and the path second.
			customVCFEntriesConverter.convertAndSaveCustomVcfEntries(sampleID, vcfFilePath);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The client is closed whether the save succeeds or fails with an IOException.
			client.close();
		}
	}
}
