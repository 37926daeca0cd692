package com.telvizo.elasticSearchdao.vcf;

import com.telvizo.elasticSearchdao.core.AbstractElasticSearchDAO;
import com.telvizo.genepanel.entities.AbstractGPREntity;
import com.telvizo.genepanel.entities.KnownVariantEntry;
import com.telvizo.util.ElasticSearchUtil;
import com.telvizo.util.WriteKnownVariantsFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.deletebyquery.DeleteByQueryRequest;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.support.QuerySourceBuilder;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Data access for known-variant entries in Elasticsearch, read by variantSiteID through scroll
 * requests.
 */
public class KnownVariantEntryDAO extends AbstractElasticSearchDAO {

	/**
	 * Indexes without an ID, so the server assigns one. Exceptions are printed and reported as
	 * false.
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
	 * Returns the first scroll page of a site's entries, ordered by chr and then start. The sort
	 * script needs every chr value to have at least three characters.
	 */
	@Override
	public Object getEntityByID(String entityID) {
		
		// sort chromosomes numerically, mapping X, Y and M/MT to 23, 24 and 25
		SortBuilder builder = chromosomeSort("chr");
		
		SearchRequestBuilder setQuery = getClient().prepareSearch(getIndex())
												.setTypes(getType())
												
												.addSort(builder)
												.addSort("start".toLowerCase(), SortOrder.ASC)
												.setQuery(QueryBuilders.matchPhraseQuery("variantSiteID", entityID.toLowerCase()))
												.setSize(10000)
												.setSearchType(SearchType.QUERY_THEN_FETCH)
												.setScroll(new TimeValue(60000000));
		return setQuery.execute().actionGet();
	}

	
	/**
	 * GET_ENTITY_BY_ID writes the site page by page to the FILE_PATH file and returns it.
	 * GET_ENTITY_LIST_BY_ID returns every entry of a variant site, all held in memory. Any other
	 * columnName returns null.
	 */
	@Override
	public Object getEntityData(String entityID, String columnName, Map<Object, Object> map) {
		
		if (columnName.equalsIgnoreCase("GET_ENTITY_BY_ID")) {
			File tempFile = (File) map.get("FILE_PATH");

			WriteKnownVariantsFile knownVarSiteFile = new WriteKnownVariantsFile();
			// Entries saved just before, as those of an unsaved site are, are found only after a
			// refresh.
			getClient().admin().indices().prepareRefresh(getIndex()).execute().actionGet();
						
			SearchResponse scrollResp = (SearchResponse) this.getEntityByID(entityID);
			List<KnownVariantEntry> list = new ArrayList<KnownVariantEntry>();
			// Each page is written before scrolling, because the first response already holds
			// hits.
			do {
				for (SearchHit hit : scrollResp.getHits()) {
					if(hit != null) {
						list.add((KnownVariantEntry) ElasticSearchUtil.createObjectFromJSON(hit.getSourceAsString(), null, KnownVariantEntry.class));
					}
				}

				knownVarSiteFile.generateFile(list, tempFile);
				list.clear();

				scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId())
						                .setScroll(new TimeValue(6000000))
						                .execute()
						                .actionGet();
			} while(scrollResp.getHits().hits().length != 0); 
			clearScroll(scrollResp);
			return tempFile;
		}
		else if (columnName.equalsIgnoreCase("GET_ENTITY_LIST_BY_ID")) {
			SearchResponse scrollResp = (SearchResponse) getEntityByID(entityID); 
			List<KnownVariantEntry> list 		  = new ArrayList<KnownVariantEntry>();
			do {
				for (SearchHit hit : scrollResp.getHits()) {
					if(hit != null) {
						list.add((KnownVariantEntry) ElasticSearchUtil.createObjectFromJSON(hit.getSourceAsString(), null, KnownVariantEntry.class));
					}
				}

				scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId())
						                .setScroll(new TimeValue(6000000))
						                .execute()
						                .actionGet();
			} while(scrollResp.getHits().hits().length != 0);
			clearScroll(scrollResp);
			return list;
		}
		return null;
	}

	/**
	 * Deletes by a phrase match on ruleid or variantSiteID, using entityID as given rather than
	 * lowercased as the searches do. The delete is not waited on, so true is returned whatever its
	 * outcome.
	 */
	@Override
	public boolean updateEntityData(String entityID, String columnName, Object data, Map<Object, Object> map) {
		
		
		if (columnName.equalsIgnoreCase("DELETE_RULE")) {
			this.getClient()
				.deleteByQuery(new DeleteByQueryRequest().source(new QuerySourceBuilder().setQuery(QueryBuilders.matchQuery("ruleid", entityID).type(MatchQueryBuilder.Type.PHRASE))));
		}
		if (columnName.equalsIgnoreCase("DELETE_RULE_SET")) {
			this.getClient()
				.deleteByQuery(new DeleteByQueryRequest().source(new QuerySourceBuilder().setQuery(QueryBuilders.matchQuery("variantSiteID", entityID).type(MatchQueryBuilder.Type.PHRASE))));
		}

		return true;
	}
	
	/**
	 * Deletes a site's entries page by page, awaiting each delete. Any exception ends the loop and
	 * reaches the caller.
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
			e.printStackTrace();
			throw e;
		}
		
	}

}
