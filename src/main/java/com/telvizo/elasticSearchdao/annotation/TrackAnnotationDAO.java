/*
 * Reads every document of a per-track type from one Elasticsearch index and returns the requested
 * fields of each hit as a map. find scans with a scroll and follows scroll ids page by page until
 * an empty page ends the loop. The collection name and track name must both be set first, because
 * they make up the type name.
 */
package com.telvizo.elasticSearchdao.annotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;

public class TrackAnnotationDAO extends AbstractAnnotationDAO {

	private String collectionName;
	private Map<String, String> columnsToFormQuery;
	private Map<String, Integer> projection;
	/**
	 * Joined after collectionName by an underscore: collection "tracks" and track "a" search type
	 * "tracks_a".
	 */
	private String trackName;
	
	public String getTrackName() {
		return trackName;
	}

	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}
	
	public Map<String, Integer> getProjection() {
		return projection;
	}

	public void setProjection(Map<String, Integer> projection) {
		this.projection = projection;
	}

	public Map<String, String> getColumnsToFormQuery() {
		return columnsToFormQuery;
	}

	public void setColumnsToFormQuery(Map<String, String> columnsToFormQuery) {
		this.columnsToFormQuery = columnsToFormQuery;
	}

	/**
	 * @return the collectionName
	 */
	public String getCollectionName() {
		return collectionName;
	}

	/**
	 * @param collectionName 
	 *            the collectionName to set
	 */
	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	@Override
	public List<Map<String, Object>> find(QueryBuilder query, FilterBuilder filter, ArrayList<String> projectionQuery) {

		// projectionQuery must not be null. The first SCAN response carries no hits, only the
		// scroll id the loop starts from. Each later request renews the 600000 ms keep-alive.
		SearchRequestBuilder setQuery = getClient()
				.prepareSearch(new String[] { getIndex() })
				.setTypes(new String[] { getCollectionName() + "_" + getTrackName() })
				.addFields(projectionQuery.toArray(new String[projectionQuery.size()]))
				.setSize(100)
				.setSearchType(SearchType.SCAN)
				.setScroll(new TimeValue(600000));
		setQuery.setQuery(query);
		setQuery.setPostFilter(filter);

		SearchResponse scrollResp = setQuery.execute().actionGet();
		List<Map<String, Object>> list = new ArrayList<>();

		while (true) {
			scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId()).setScroll(new TimeValue(600000)).execute()
					.actionGet();
			for (SearchHit hit : scrollResp.getHits()) {
				if(hit != null && hit.fields()!= null){
					Map<String, Object> basicObjects = new HashMap<>();
					for (Map.Entry<String, SearchHitField> searchHitField : hit.fields().entrySet()) {
						basicObjects.put(searchHitField.getKey(), searchHitField.getValue().getValue());
					}
					// Hits without any projected field are skipped rather than added as empty
					// maps.
					if (!basicObjects.isEmpty()) {
						list.add(basicObjects);
					}
				}
			}
			// This check comes after the for loop, which does nothing on an empty page, so no hits
			// are lost.
			if (scrollResp.getHits().hits().length == 0) {
				break;
			}
		}
		return list;
	}
}
