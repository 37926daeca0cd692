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
import org.json.simple.parser.ParseException;

/**
 * Reads ClinVar annotations under two type names: find uses the bare collection name, while
 * findOne adds "_" and the annotation version.
 */
public class ClinVarAnnotationDAO extends AbstractAnnotationDAO {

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

		// Uses the collection name alone as type. SCAN returns no hits in the first response, only
		// the scroll id that the loop below follows; 100 is the page size per shard.
		SearchRequestBuilder setQuery = getClient().prepareSearch(new String[] { getIndex() })
				.setTypes(new String[] { getCollectionName() })
				.addFields(projectionQuery.toArray(new String[projectionQuery.size()])).setSize(100)
				.setSearchType(SearchType.SCAN).setScroll(new TimeValue(600000));
		setQuery.setQuery(query);
		setQuery.setPostFilter(filter);

		SearchResponse scrollResp = setQuery.execute().actionGet();
		List<Map<String, Object>> list = new ArrayList<>();

		while (true) {
			// Each scroll call renews the keep-alive for 600000 ms, which is 10 minutes.
			scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId()).setScroll(new TimeValue(600000))
					.execute().actionGet();
			for (SearchHit hit : scrollResp.getHits()) {
				if (hit != null && hit.fields() != null) {
					Map<String, Object> basicObjects = new HashMap<>();
					for (Map.Entry<String, SearchHitField> searchHitField : hit.fields().entrySet()) {
						basicObjects.put(searchHitField.getKey(), searchHitField.getValue().getValue());
					}
					// Hits whose requested fields are all absent are not added.
					if (!basicObjects.isEmpty()) {
						list.add(basicObjects);
					}
				}
			}
			// The loop ends on the first empty page.
			if (scrollResp.getHits().hits().length == 0) {
				break;
			}
		}
		return list;
	}

	/**
	 * Returns an empty map when nothing matches. Fields of every returned hit go into one map, so
	 * a key found in several hits keeps the last hit's value. With QUERY_AND_FETCH the size of 1
	 * applies per shard. The scroll is cleared without being followed.
	 */
	@Override
	public Map<String, Object> findOne(QueryBuilder query, FilterBuilder filter, ArrayList<String> projectionQuery)
			throws ParseException {
		SearchRequestBuilder setQuery = getClient().prepareSearch(new String[] { getIndex() })
				.setTypes(new String[] { getCollectionName() + "_" + getAnnotationVersion() })
				.addFields(projectionQuery.toArray(new String[projectionQuery.size()])).setSize(1)
				.setSearchType(SearchType.QUERY_AND_FETCH).setScroll(new TimeValue(600000));

		setQuery.setQuery(query);
		setQuery.setPostFilter(filter);

		SearchResponse scrollResp = setQuery.execute().actionGet();
		Map<String, Object> basicObjects = new HashMap<>();
		for (SearchHit hit : scrollResp.getHits()) {
			if (hit != null && hit.fields() != null) {
				for (Map.Entry<String, SearchHitField> searchHitField : hit.fields().entrySet()) {
					// getValue() takes only the first value of a multi-valued field.
					basicObjects.put(searchHitField.getKey(), searchHitField.getValue().getValue());
				}
			}
		}
		clearScroll(scrollResp);
		return basicObjects;
	}
}
