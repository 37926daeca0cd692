/*
 * Bulk-loads tab-separated track data into Elasticsearch, either through updateEntityData on the
 * index held by the base DAO or through main with its own transport client. On both paths
 * TSVParser turns the input into JSON strings, read by casting the parser to Iterator. Each string
 * becomes one index request inside a single bulk request per input, and bulk failures are printed
 * rather than thrown.
 */
package com.telvizo.elasticSearchdao.vcf;

import com.telvizo.elasticSearchdao.core.AbstractElasticSearchDAO;
import com.telvizo.genepanel.utility.tsvparser.TSVParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.transport.InetSocketTransportAddress;

public class TrackDAO extends AbstractElasticSearchDAO {

	private static Logger objLogger = Logger.getLogger(TrackDAO.class.getName());

	@Override
	public boolean updateEntityData(String entityID, String columnName,
	                                Object data, Map<Object,Object> map) {
		// Only INSERT_TRACK_IN_DB does anything, and any other column name still returns true.
		if(columnName.equalsIgnoreCase("INSERT_TRACK_IN_DB")) {

			BulkRequestBuilder bulkRequest = getClient().prepareBulk();
			// The map carries the column list under HEADER and the target type under TYPE.
			ArrayList<String> columns = (ArrayList<String>)map.get("HEADER");
			// Here the input is data.toString() with the HEADER columns, whereas main passes a
			// file path, true and no column list.
			TSVParser parser = new TSVParser(data.toString(), false, columns, map, true, true);
			for(;((Iterator) parser).hasNext();)
			{
				String string = (String) ((Iterator) parser).next();
				// Each row becomes a document of type map TYPE under a generated id.
				IndexRequestBuilder setSource = getClient().prepareIndex(getIndex(), map.get("TYPE").toString()).setSource(string);
				bulkRequest.add(setSource);
			}
			BulkResponse bulkResponse = bulkRequest.execute().actionGet();
			if (bulkResponse.hasFailures()) {
				// Failed items are only printed, and the method still returns true.
				System.out.println(bulkResponse.buildFailureMessage());
			}
		}
		return true;
	}

	/**
	 * Arguments are host, port, then one or more track files. Each file goes to index "surecall"
	 * under type "TrackAnnotations_" plus its name without extension, so genes.txt becomes
	 * TrackAnnotations_genes. Fewer than three arguments does nothing. The first file without an
	 * extension stops the run, which then closes its client.
	 */
	public static void main(String[] args) throws IOException {

		if(args.length < 3)
			return;

		// A single client serves every file and is closed after the loop.
		Client client = new TransportClient().addTransportAddress(new InetSocketTransportAddress(args[0], Integer.valueOf(args[1])));

		for(int i=2;i<args.length;i++)
		{
			String trackFilePath = args[i];
			File filePath = new File(trackFilePath);

			if(filePath == null)
				break;

			int dotIndex = filePath.getName().lastIndexOf(".");
			if(dotIndex == -1)
				break;

			String fileName = filePath.getName().substring(0, dotIndex);
			String trackName = "TrackAnnotations_"+fileName;
			BulkRequestBuilder bulkRequest = client.prepareBulk();
			Map<Object,Object> map = new HashMap<>();
			map.put("TYPE", trackName);
			// The map holds TYPE for the parser and for the index call below.
			TSVParser parser = new TSVParser(trackFilePath, true, null, map, true, true);
			// Prints the time each file starts loading.
			System.out.println(new Date(System.currentTimeMillis()));
			for(;((Iterator) parser).hasNext();)
			{
				String string = (String) ((Iterator) parser).next();
				IndexRequestBuilder setSource = client.prepareIndex("surecall", map.get("TYPE").toString()).setSource(string);
				bulkRequest.add(setSource);
			}
			// One bulk request is sent per file, so a file's rows are sent together.
			BulkResponse bulkResponse = bulkRequest.execute().actionGet();
			if (bulkResponse.hasFailures()) {
				System.out.println(bulkResponse.buildFailureMessage());
			}
		}
		client.close();
	}
}
