/*
 * Searches one Elasticsearch index for every document of a versioned annotation type. It returns
 * the requested fields of each match as one map per hit. find opens a SCAN search with a scroll,
 * then follows scroll ids page by page until a page comes back empty. The collection name and
 * annotation version must both be set before find, because together they form the type name.
 */
package com.telvizo.elasticSearchdao.annotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;

public class AnnotationDAO extends AbstractAnnotationDAO {

	/**
	 * Joined with annotationVersion by an underscore to name the type searched: collection "genes"
	 * and version "2" give "genes_2".
	 */
	private String collectionName;
	private Map<String, String> columnsToFormQuery;
	private Properties columnMappings;
	private String annotationVersion;

	public String getAnnotationVersion() {
		return annotationVersion;
	}

	public void setAnnotationVersion(String annotationVersion) {
		this.annotationVersion = annotationVersion;
	}

	public Map<String, String> getColumnsToFormQuery() {
		return columnsToFormQuery;
	}

	public void setColumnsToFormQuery(Map<String, String> columnsToFormQuery) {
		this.columnsToFormQuery = columnsToFormQuery;
	}

	public Properties getColumnMappings() {
		return columnMappings;
	}

	public void setColumnMappings(Properties columnMappings) {
		this.columnMappings = columnMappings;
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

		// projectionQuery must not be null. Each page holds up to 100 hits per shard, so five
		// shards give up to 500 per page. Each request keeps the scroll alive for 600000 ms, which
		// is ten minutes.
		SearchRequestBuilder setQuery = getClient()
				.prepareSearch(new String[] { getIndex() })
				.setTypes(new String[] { getCollectionName() + "_" + getAnnotationVersion() })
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
					// A hit carrying none of the projected fields yields an empty map and is left
					// out, so the list can be shorter than the hit count.
					if (!basicObjects.isEmpty()) {
						list.add(basicObjects);
					}
				}
			}

			// The empty page has already gone through the loop above, so breaking here drops no
			// hits.
			if (scrollResp.getHits().hits().length == 0) {
				break;
			}
		}
		return list;
	}
}
