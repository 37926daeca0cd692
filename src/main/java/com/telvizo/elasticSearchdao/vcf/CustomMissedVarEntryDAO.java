/*
 * Stores custom VCF entries as Elasticsearch documents, reads them back by sampleID or by
 * position, updates fields through inline scripts and deletes a sample's entries. getEntityByID
 * returns only the first sorted page of a sample's entries plus a scroll id. Both file export in
 * getEntityData and deleteEntityByID consume that page and then scroll until an empty page comes
 * back. The position and status branches instead open SCAN searches, whose first response has no
 * hits, so those loops scroll before reading. All requests block on actionGet, so each call
 * completes before the next is sent.
 */
package com.telvizo.elasticSearchdao.vcf;

import com.telvizo.elasticSearchdao.core.AbstractElasticSearchDAO;
import com.telvizo.entity.basic.CustomVcfEntry;
import com.telvizo.genepanel.entities.AbstractGPREntity;
import com.telvizo.util.ElasticSearchUtil;
import com.telvizo.util.WriteVCFFile;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class CustomMissedVarEntryDAO extends AbstractElasticSearchDAO {

	/**
	 * Indexes without an id, so the cluster assigns one and every call adds a new document, even
	 * for an identical entity. Any exception is printed and reported as false.
	 */
	@Override
	public boolean saveEntity(AbstractGPREntity entity) {
		try {
			getClient().prepareIndex(getIndex(), getType())
				.setSource(ElasticSearchUtil.createJSONString(entity, null))
				.execute()
				.actionGet();
			
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Returns the first page of up to 10000 hits, sorted by chromosome and then position. Callers
	 * must follow the scroll id to reach later pages.
	 */
	@Override
	public Object getEntityByID(String entityID) {
		
		// sort chromosomes numerically, mapping X, Y and M/MT to 23, 24 and 25
		SortBuilder builder = chromosomeSort("chrom");
		
		// The keep-alive here is 60000000 ms (1000 minutes), while later scroll calls renew it
		// with 6000000 ms (100 minutes). Each request sets its own value.
		SearchRequestBuilder setQuery = getClient().prepareSearch(getIndex())
												.setTypes(getType())
												
												.addSort(builder)
												.addSort("POS".toLowerCase(), SortOrder.ASC)
												.setQuery(QueryBuilders.matchPhraseQuery("sampleID", entityID.toLowerCase()))
												.setSize(10000)
												.setSearchType(SearchType.QUERY_THEN_FETCH)
												.setScroll(new TimeValue(60000000));
		return setQuery.execute().actionGet();
	}

	
	@Override
	public Object getEntityData(String entityID, String columnName, Map<Object, Object> map) {
		
		String infoFieldQualifier = "info.";
		
		// The map must hold a File under FILE_PATH and the sample names under sampleName. The file
		// is returned after every page has been written.
		if (columnName.equalsIgnoreCase("GET_ENTITY_BY_ID")) {
			File tempFile = (File) map.get("FILE_PATH");
			List<String> sampleNamesList = (List<String>) map.get("sampleName");
			map.get("SAMPLE_ID");
			WriteVCFFile vcfFile = new WriteVCFFile(sampleNamesList);
						
			SearchResponse scrollResp = (SearchResponse) this.getEntityByID(entityID);
			List<CustomVcfEntry> list = new ArrayList<CustomVcfEntry>();
			// The first page already holds hits from getEntityByID, so it is written before any
			// scroll call. The loop stops at the first empty scroll page.
			do {
				for (SearchHit hit : scrollResp.getHits()) {
					if(hit != null) {
						list.add((CustomVcfEntry) ElasticSearchUtil.createObjectFromJSON(hit.getSourceAsString(), null, CustomVcfEntry.class));
					}
				}

				// Only the current page is passed, because the list is cleared after each write,
				// which keeps memory to one page.
				vcfFile.generateFile(list, tempFile, new BitSet());
				list.clear();

				scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId())
						                .setScroll(new TimeValue(6000000))
						                .execute()
						                .actionGet();
			} while(scrollResp.getHits().hits().length != 0); 
			// Releases the scroll context on the server. It is skipped if any earlier call throws.
			clearScroll(scrollResp);
			return tempFile;
		}
		
		// With SCAN, size applies per shard and the first response carries only a scroll id. The
		// loop below therefore scrolls before reading hits.
		SearchRequestBuilder setQuery = getClient().prepareSearch(getIndex())
												.setTypes(getType())
												.setSize(10000)
												.setSearchType(SearchType.SCAN)
												.setScroll(new TimeValue(6000000));
		List<CustomVcfEntry> list 		  = new ArrayList<CustomVcfEntry>();
		
		// A term query matches the stored position exactly, with entityID given as the position
		// value.
		if (columnName.equalsIgnoreCase("pos")) {
			setQuery.setQuery(QueryBuilders.termQuery("pos", entityID));
		}
		else if (columnName.equalsIgnoreCase("NON_SUPPRESSED_ROWS")) {
			// Both clauses must match: the given position, and info.Suppress equal to false.
			setQuery.setQuery(QueryBuilders.boolQuery()
										   .must(new TermQueryBuilder("pos", entityID))
										   .must(new TermQueryBuilder(infoFieldQualifier+"Suppress", false)));			// Get only those rows where suppress is false.
		} else if (columnName.equals("POSITION_OR_QUERY") || columnName.equals("POSITION_AND_QUERY")) {
			
			//  check whether a position exists in one or more found positions.
			List<String> posList = (List<String>) map.get("POSITION_OR_QUERY");
			// With only should clauses, a document matches if it has any of the listed positions.
			// Both OR and AND modes read the list from the POSITION_OR_QUERY key.
			BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
			for(String position : posList){
				boolQueryBuilder.should(QueryBuilders.termQuery("pos", position));
			}
			
			// The post filter keeps only signed-off, non-suppressed rows after the query has
			// matched.
			BoolFilterBuilder boolFilterBuilder = FilterBuilders.boolFilter();
			boolFilterBuilder.must(FilterBuilders.termFilter("isSignedOff", Boolean.TRUE));
			boolFilterBuilder.must(FilterBuilders.termFilter(infoFieldQualifier+"Suppress", Boolean.FALSE));	// Get only those rows where suppress is false.
			
			setQuery.setQuery(boolQueryBuilder)
					.setPostFilter(boolFilterBuilder);
			
		}
				
		// An unrecognised columnName sets no query, so every document of the type is collected.
		SearchResponse scrollResp = setQuery.execute()
											.actionGet();
		
		do {
			scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId())
					                .setScroll(new TimeValue(6000000))
					                .execute()
					                .actionGet();
			
			for (SearchHit hit : scrollResp.getHits()) {
				if(hit != null) {
					list.add((CustomVcfEntry) ElasticSearchUtil.createObjectFromJSON(hit.getSourceAsString(), null, CustomVcfEntry.class));
				}
			}

		} while(scrollResp.getHits().hits().length != 0);
		
		// Entries are grouped by sampleID, and a sample's first entry is kept once its hit count
		// equals the number of positions. For positions [100, 200], a sample with hits at 100 and
		// 200 reaches 2 on its second hit and is kept. Later hits push the size past the
		// threshold, so each sample is added at most once.
		if (columnName.equals("POSITION_AND_QUERY")) {
			
			//  check whether a position exists in all of the found positions
			List<String> posList = (List<String>) map.get("POSITION_OR_QUERY");
			int threshold = posList.size();
			HashMap<String, List<CustomVcfEntry>> sampleVcfEntryMap = new HashMap<String, List<CustomVcfEntry>>();
			List<CustomVcfEntry> andList = new ArrayList<CustomVcfEntry>();
			List<CustomVcfEntry> tempList = new ArrayList<CustomVcfEntry>();
			for(CustomVcfEntry vcfEntry : list){
				tempList = sampleVcfEntryMap.get(vcfEntry.getSampleID());  // get list of custom vcf entries in a sample
				if(tempList == null){
					tempList = new ArrayList<CustomVcfEntry>();
					sampleVcfEntryMap.put(vcfEntry.getSampleID(), tempList);
				}
				
				tempList.add(vcfEntry);
				
				if(tempList.size() == threshold){
					andList.add(tempList.get(0));
				}
			}
			
			list = andList;
		}
		
		
		return list;
	}
	
	
	@Override
	public boolean updateEntityData(String entityID, String columnName, Object data, Map<Object, Object> map) {
		
		
		
		// data must be "chrom,pos", for example "7,1234", which searches chrom "chr7" and pos
		// 1234. A non-numeric pos throws NumberFormatException.
		if (columnName.equalsIgnoreCase("UPDATE_CUSTOM_VCF_ENTRY")){
			String[] split = data.toString().split(",");
			
			MatchQueryBuilder sampleIdMatchQuery = new MatchQueryBuilder("sampleID", entityID.toLowerCase());
			sampleIdMatchQuery.type(MatchQueryBuilder.Type.PHRASE);
			
			SearchRequestBuilder setQuery = getClient().prepareSearch(getIndex())
					  								   .setTypes(getType())
					  								    .setQuery(QueryBuilders.boolQuery()
					  										 			   .must(sampleIdMatchQuery)
								   										   .must(new MatchQueryBuilder("chrom", "chr"+split[0]))
								   										   .must(new TermQueryBuilder("pos", Integer.valueOf(split[1]))))
					  								   .addFields("")
					  								   .setSearchType(SearchType.QUERY_AND_FETCH);
			
		SearchResponse scrollResp = setQuery.execute()
				  							.actionGet();
		SearchHit[] hits = scrollResp.getHits().hits();
			// Only the first matching document is updated, and nothing happens when there are no
			// hits.
			if(hits.length > 0) {
					String id = hits[0].getId();
					
					// update interpretation field, passed as a script parameter
					if (map.containsKey("INTERPRETATION")) {
						String value = (String)map.get("INTERPRETATION");
						getClient().prepareUpdate(getIndex(), getType(), id)
					           .setScript("ctx._source.interpretation=interpretation", ScriptService.ScriptType.INLINE)
					           .addScriptParam("interpretation", value)
					           .execute()
					           .actionGet();
						
						map.remove("INTERPRETATION");
					}
					
					// update other info fields of custom vcf entry
					for (Map.Entry<Object, Object> entry : map.entrySet()) {	
						String fieldName = entry.getKey().toString();
						Object value = entry.getValue();
						// String values, and any value under Category, are passed as strings.
						// Other values keep their type inside the script.
						if (value instanceof String || entry.getKey().equals("Category")) {
							value = value.toString();
						}
						getClient().prepareUpdate(getIndex(), getType(), id)
						           .setScript("ctx._source.info[fieldName]=fieldValue", ScriptService.ScriptType.INLINE)
						           .addScriptParam("fieldName", fieldName)
						           .addScriptParam("fieldValue", value)
						           .execute()
						           .actionGet();
					}
			}
			
		}
		
		else if (columnName.equalsIgnoreCase("UPDATE_RECORD_STATUS")) {
			
			MatchQueryBuilder sampleIdMatchQuery = new MatchQueryBuilder("sampleID", entityID.toLowerCase());
			sampleIdMatchQuery.type(MatchQueryBuilder.Type.PHRASE);
			
			SearchRequestBuilder setQuery = getClient().prepareSearch(getIndex())
					  								   .setTypes(getType())
					  								    .setQuery(QueryBuilders.boolQuery()
					  										 			   .must(sampleIdMatchQuery))
					  								   .addFields("")
					  								   .setSize(10000)
													   .setSearchType(SearchType.SCAN)
													   .setScroll(new TimeValue(6000000));
			
			// A Boolean is used as is. Any other value is trimmed and parsed, so " TRUE " gives
			// true, while "yes" or null gives false.
			Object signedOff = data instanceof Boolean ? data : Boolean.valueOf(String.valueOf(data).trim());
			SearchResponse scrollResp = setQuery.execute()
												.actionGet();
			// SCAN again: scrolling comes first because the initial response is empty.
			do {
				scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId())
						                .setScroll(new TimeValue(6000000))
										.execute()
										.actionGet();
				for (SearchHit hit : scrollResp.getHits()) {
					if(hit != null) {
						String id = hit.getId();
						// Update isSignedOff field in table with same sampleID
						getClient().prepareUpdate(getIndex(), getType(), id)
					           .setScript("ctx._source.isSignedOff=isSignedOff", ScriptService.ScriptType.INLINE)
					           .addScriptParam("isSignedOff", signedOff)
					           .execute()
					           .actionGet();
					}
				}
			}while(scrollResp.getHits().hits().length !=0);

		}
		
		// Returns true in every case, including an unknown columnName or no matching documents.
		return true;
	}
	
	/**
	 * Deletes each hit while scrolling. The scroll reads a fixed snapshot, so deletions do not
	 * shift later pages.
	 */
	public void deleteEntityByID(String entityID) {
		try {
		
			SearchResponse scrollResp = (SearchResponse) getEntityByID(entityID);
			
			do {
				System.out.println(" scrollResp.getHits() " + scrollResp.getHits().getTotalHits());
				
				for (SearchHit hit : scrollResp.getHits()) {
					if(hit != null) {
				    	DeleteRequestBuilder request = getClient().prepareDelete(getIndex(), getType(), hit.getId());
				    	request.execute().actionGet();
					}
				}
				
				scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId())
						                .setScroll(new TimeValue(6000000))
						                .execute()
						                .actionGet();
				
			}while(scrollResp.getHits().hits().length !=0);
			clearScroll(scrollResp);
			
		}
		catch (Exception e) {
			// Any failure ends the loop, leaving the remaining entries in place, and reaches the
			// caller.
			e.printStackTrace();
			throw e;
		}
		
	}

}
