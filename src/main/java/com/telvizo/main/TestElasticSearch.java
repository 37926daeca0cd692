/*
 * Bulk-indexes every file in a folder into index "surecall", one bulk request per file. Each line
 * is sent as one JSON document whose type is the file name without its extension, so cytoband.json
 * loads as type cytoband. Arguments are host, port and folder.
 */
package com.telvizo.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.transport.InetSocketTransportAddress;

public class TestElasticSearch {

	public static void main(String[] args) throws IOException {

		Client client = new TransportClient().addTransportAddress(new InetSocketTransportAddress(args[0], Integer.valueOf(args[1])));

		String jsonFileFolder=args[2];
		// The folder must be an existing directory, as list() otherwise returns null and the loop
		// below throws.
		String[] file = new File(jsonFileFolder).list();
		for(String string : file){
			BulkRequestBuilder bulkRequest = client.prepareBulk();
			try( BufferedReader reader = new BufferedReader(new FileReader(new File(jsonFileFolder,string)))){
				String jsonLine = null;
				String name = new File(string).getName();
				while((jsonLine = reader.readLine()) != null){
					// Every line of one file gets the same type; a file name without a dot throws
					// here.
					String type = name.substring(0,name.lastIndexOf("."));
					bulkRequest.add(client.prepareIndex("surecall", type).setSource(jsonLine));
				}
				BulkResponse bulkResponse = bulkRequest.execute().actionGet();
				// Printed after the bulk call returns, even when some items failed.
				System.out.println("Saved the file in ElasticSearch " + name);
				if (bulkResponse.hasFailures()) {
					System.out.println(bulkResponse.buildFailureMessage());
				}
			}
		}
		client.close();
	}
}
