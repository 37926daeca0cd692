/*
 * Stores and queries recategorization records in the Elasticsearch index and type held by the base
 * DAO. saveEntity looks for a stored record with the same position, chromosome, origin, alt and
 * ref, and either rewrites its category or indexes a new document. getEntityByID and
 * deleteEntityByID walk the same scrolled search from prepareSearchByOrigin, one collecting every
 * hit and one deleting each. getEntityData loads one origin's records and compares each with the
 * category of the matching variant of a sample, searched under entryType, returning those that
 * differ.
 */
package com.telvizo.elasticSearchdao.vcf;

import com.telvizo.elasticSearchdao.core.AbstractElasticSearchDAO;
import com.telvizo.genepanel.constants.Keys;
import com.telvizo.genepanel.entities.AbstractGPREntity;
import com.telvizo.genepanel.entities.ReCategorization;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;

public class ReCategorizationDao extends AbstractElasticSearchDAO{

	/**
	 * Type searched by getEntityData for a sample's variants, distinct from getType(), which holds
	 * the recategorizations themselves; set through setEntryType.
	 */
	private String entryType; 

	/**
	 * Gson type used when saveEntity serializes a new record.
	 */
	private Type type = new TypeToken<ReCategorization>() {
	}.getType();

	private Gson gson = new Gson();

	@Override
	public boolean saveEntity(AbstractGPREntity entity) {
		ReCategorization rc = (ReCategorization) entity;
		Map<String,String> map = rc.getAttributes();
		try {							
			// POS and CHROM are matched, ORIGIN is phrase matched, and the script post-filter then
			// requires ALT and REF to equal the stored values exactly, so a record is only reused
			// when all five agree.
			SearchRequestBuilder requestBuilder = getClient().prepareSearch(getIndex()).setTypes(getType())
					.setQuery(QueryBuilders.boolQuery()
							.must(QueryBuilders.matchQuery("attributes.POS", map.get("POS")))
							.must(QueryBuilders.matchQuery("attributes.CHROM", map.get("CHROM")))
							.must(QueryBuilders.matchPhraseQuery("attributes.ORIGIN", map.get("ORIGIN"))))
							.setPostFilter(FilterBuilders.boolFilter().must(
									FilterBuilders.scriptFilter("_source.attributes.ALT.equals(alt) && _source.attributes.REF.equals(ref)")
											.addParam("alt", map.get("ALT"))
											.addParam("ref", map.get("REF"))))
									.addFields("")
									.setSearchType(SearchType.QUERY_AND_FETCH);
			SearchHit[] hits = requestBuilder.execute().actionGet().getHits().hits();
			if(hits.length > 0){
				// Only the first hit is reused, and updateEntityData rewrites just its category,
				// leaving the other stored attributes unchanged.
				updateEntityData(hits[0].getId() , "UPDATE_RECATEGORIZATION", rc, new HashMap<Object,Object>(map));
			} else {
				// No stored match, so the whole record is indexed as a new document under an id
				// chosen by Elasticsearch.
				getClient().prepareIndex(getIndex(), getType()).setSource(gson.toJson(rc, type)).execute().actionGet();
			}

			return true;

		} catch (Exception e) {
			// Any failure in the search, update or index call is printed and reported as false.
			e.printStackTrace();		
		}
		return false;		
	}

	@Override
	public Object getEntityByID(String entityID) {
		List<ReCategorization> list = new ArrayList<>();
		try {
			SearchResponse scrollResp = null;
			SearchRequestBuilder requestBuilder = prepareSearchByOrigin(entityID).setSearchType(SearchType.QUERY_AND_FETCH);
			scrollResp = requestBuilder.execute().actionGet();
			// Every page is read, not only the first one.
			do {
				for(SearchHit hit : scrollResp.getHits()){
					if(hit != null){
						list.add(gson.fromJson(hit.getSourceAsString(), ReCategorization.class));
					}
				}
				// Each page is fetched with the scroll id of the previous response, keeping the
				// scroll alive for 6000000 ms, which is 100 minutes.
				scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId()).setScroll(new TimeValue(6000000)).execute().actionGet();
			} while (scrollResp.getHits().hits().length != 0);
			clearScroll(scrollResp);
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			// Callers get null on failure, not an empty list.
			return null;
		}
	}

	/**
	 * A scrolled search of this type: with an entityID such as "ORIGIN=X" only origin phrase "X",
	 * the text after the first '=', else every recategorization.
	 */
	private SearchRequestBuilder prepareSearchByOrigin(String entityID) {
		SearchRequestBuilder requestBuilder = getClient().prepareSearch(getIndex()).setTypes(getType()).setScroll(new TimeValue(6000000));
		if(entityID != null && entityID.contains("ORIGIN"))
			requestBuilder.setQuery(QueryBuilders.boolQuery().must(QueryBuilders.matchPhraseQuery("attributes.ORIGIN", entityID.split("=")[1])));
		return requestBuilder;
	}

	@Override
	public Object getEntityData(String entityID, String columnName, Map<Object,Object> map) {
		List<ReCategorization> result = new ArrayList<>();
		try {
			// Variants are searched under entryType, not under the recategorization type.
			SearchRequestBuilder requestBuilder = getClient().prepareSearch(getIndex()).setTypes(getEntryType()).setSearchType(SearchType.QUERY_AND_FETCH);
			// Any other columnName returns an empty list.
			if(columnName.equalsIgnoreCase("SEARCH_RECATEGORIZATIONS")){
				String origin = (String)map.get("ORIGIN");
				// The array is indexed by the numeric info.Category of a variant, so it must have
				// an entry for every category value stored.
				String[] categoryNames = (String[])map.get(Keys.CATEGORY_NAMES);
				List<ReCategorization> list = (List<ReCategorization>)getEntityByID("ORIGIN="+origin);
				// Asks for the stored field so that hits[0].fields() can return info.Category
				// below.
				requestBuilder.addField("info.Category");
				MatchQueryBuilder sampleIdMatchQuery = QueryBuilders.matchPhraseQuery("sampleID", entityID);
				list.forEach(reCategorization -> {
					Map<String,String> attributes = reCategorization.getAttributes();	
					// One builder serves every record, so each pass overwrites the previous query
					// and post-filter; CHROM gets a "chr" prefix here, so "7" matches a variant
					// with chrom "chr7".
					requestBuilder.setQuery(QueryBuilders.boolQuery().must(sampleIdMatchQuery)
							.must(QueryBuilders.termQuery("pos", attributes.get("POS")))
							.must(QueryBuilders.matchQuery("chrom", "chr" + attributes.get("CHROM")))
					);
					requestBuilder.setPostFilter(FilterBuilders.boolFilter().must(
							FilterBuilders.scriptFilter("_source.info.ALT.equals(alt) && _source.info.REF.equals(ref)")
									.addParam("alt", attributes.get("ALT"))
									.addParam("ref", attributes.get("REF"))));
					SearchResponse scrollResp = requestBuilder.execute().actionGet();
					// A record with no matching variant in the sample is dropped.
					if(scrollResp.getHits().hits().length > 0){						
						SearchHitField searchHitField = scrollResp.getHits().hits()[0].fields().get("info.Category");
						if(searchHitField != null){
							// The field comes back as a string, so "2" selects categoryNames[2];
							// setSystemCategory changes the record object itself.
							int category = Integer.parseInt((String)searchHitField.getValues().get(0));
							reCategorization.setSystemCategory(categoryNames[category]);
							// Only records whose own category differs from the system category are
							// returned.
							if(!reCategorization.getCategory().equals(reCategorization.getSystemCategory()))
								result.add(reCategorization);
						}
					} 
				});
			} 
			return result;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean updateEntityData(String entityID, String columnName, Object data, Map<Object,Object> map) {
		try{	
			String category  = String.valueOf(((ReCategorization)data).getCategory());
			// Inline script sets only category on the document whose id is entityID; columnName
			// and map are not used.
			getClient().prepareUpdate(getIndex(), getType(), entityID).setScript("ctx._source.category=category", ScriptService.ScriptType.INLINE).addScriptParam("category", category).execute().actionGet();
			return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A null id or one without "ORIGIN" scrolls the whole type, so every recategorization is
	 * deleted, one delete request per hit.
	 */
	public void deleteEntityByID(String entityID) {
		try{
			SearchResponse scrollResp = prepareSearchByOrigin(entityID).execute().actionGet();
			do {
				System.out.println(" scrollResp.getHits() "+scrollResp.getHits().getTotalHits());
				for(SearchHit hit : scrollResp.getHits()){
					if(hit != null){
						DeleteRequestBuilder request = getClient().prepareDelete(getIndex(), getType(), hit.getId());
						request.execute().actionGet();
					}
				}
				scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId()).setScroll(new TimeValue(6000000)).execute().actionGet();
			}while (scrollResp.getHits().hits().length != 0);
			clearScroll(scrollResp);
		}catch(Exception e){
			// A failed scroll or delete reaches the caller, as entries may remain.
			e.printStackTrace();
			// A failed scroll or delete reaches the caller, as entries may remain.
			throw e;
		}

	}

	public String getEntryType() {
		return entryType;
	}

	public void setEntryType(String entryType) {
		this.entryType = entryType;
	}

}
