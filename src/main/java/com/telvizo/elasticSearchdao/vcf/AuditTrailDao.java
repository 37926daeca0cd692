/*
 * Stores and reads audit trail entries in one Elasticsearch index under the configured type.
 * saveEntity turns an entity into JSON and indexes it. The readers search that type, optionally
 * matching the entry's id field, and rebuild each hit's source as an AuditTrailEntry.
 * deleteEntityByID runs the same id search and deletes each hit by its document id, following the
 * scroll until an empty page. On failure saveEntity returns false, getAllEntities an empty list
 * and getEntityByID null, while the delete rethrows.
 */
package com.telvizo.elasticSearchdao.vcf;

import com.telvizo.elasticSearchdao.core.AbstractElasticSearchDAO;
import com.telvizo.genepanel.entities.AbstractGPREntity;
import com.telvizo.genepanel.entities.AuditTrailEntry;
import com.telvizo.util.ElasticSearchUtil;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

public class AuditTrailDao extends AbstractElasticSearchDAO {

	/**
	 * No document id is passed, so Elasticsearch assigns one, and saving the same entity twice
	 * stores two documents.
	 */
	@Override
	public boolean saveEntity(AbstractGPREntity entity) {
		try {
			getClient()
					.prepareIndex(getIndex(), getType())
					.setSource(
							ElasticSearchUtil.createJSONString(entity, null))
					.execute().actionGet();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public Object getAllEntities() {
		List<AuditTrailEntry> list = new ArrayList<AuditTrailEntry>();
		try {
			// Only this single response is read and its scroll is cleared without being followed,
			// so at most 10000 entries come back. Errors give an empty list, never null.
			SearchRequestBuilder requestBuilder = getClient()
					.prepareSearch(new String[] { getIndex() })
					.setTypes(new String[] { getType() }).setSize(10000)
					.setSearchType(SearchType.QUERY_THEN_FETCH)
					.setScroll(new TimeValue(60000000));
			SearchResponse scrollResp = requestBuilder.execute().actionGet();
			for (SearchHit hit : scrollResp.getHits()) {
				if (hit != null) {
					list.add((AuditTrailEntry) ElasticSearchUtil.createObjectFromJSON(
							hit.getSourceAsString(), null,AuditTrailEntry.class));
				}
			}
			clearScroll(scrollResp);
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<AuditTrailEntry>();
		}
	}

	@Override
	public Object getEntityByID(String entityID) {
		List<AuditTrailEntry> list = new ArrayList<AuditTrailEntry>();
		try {
			SearchRequestBuilder requestBuilder = getClient()
					.prepareSearch(new String[] { getIndex() })
					.setTypes(new String[] { getType() });
			// Only this first response is read, so at most 10000 matching entries are returned.
			requestBuilder.setQuery(
					QueryBuilders.matchPhraseQuery("id", entityID)).setSize(10000).setSearchType(SearchType.QUERY_THEN_FETCH)
					.setScroll(new TimeValue(60000000));

			SearchResponse scrollResp = requestBuilder.execute().actionGet();
			for (SearchHit hit : scrollResp.getHits()) {
				if (hit != null) {
					list.add((AuditTrailEntry) ElasticSearchUtil.createObjectFromJSON(
										hit.getSourceAsString(), null,AuditTrailEntry.class));
				}
			}
			clearScroll(scrollResp);
			return list;
		} catch (Exception e) {
			// Null tells a failed lookup from an id without entries.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void deleteEntityByID(String entityID) {
		try {
			// getEntityByID returns parsed entries, so the raw hits are searched here
			SearchRequestBuilder requestBuilder = getClient()
					.prepareSearch(new String[] { getIndex() })
					.setTypes(new String[] { getType() });
			requestBuilder.setQuery(
					QueryBuilders.matchPhraseQuery("id", entityID)).setSize(10000).setSearchType(SearchType.QUERY_THEN_FETCH)
					.setScroll(new TimeValue(60000000));
			SearchResponse scrollResp = requestBuilder.execute().actionGet();
			// QUERY_THEN_FETCH puts hits in the first response, so each page is deleted before the
			// next one is fetched.
			while (true) {
				System.out.println(" scrollResp.getHits() "
						+ scrollResp.getHits().getTotalHits());
				for (SearchHit hit : scrollResp.getHits()) {
					if (hit != null) {
						// Deletes by the document id the server assigned, not by the id field the
						// query matched.
						DeleteRequestBuilder request = getClient()
								.prepareDelete(getIndex(), getType(),
										hit.getId());
						// Each delete is awaited, so a failed one reaches the caller.
						request.execute().actionGet();
					}
				}
				// The renewed keep-alive, 6000000 ms or 100 minutes, is shorter than the 60000000
				// ms, about 16.7 hours, set on the first search.
				scrollResp = getClient()
						.prepareSearchScroll(scrollResp.getScrollId())
						.setScroll(new TimeValue(6000000)).execute()
						.actionGet();
				// Ends on the first empty page. A failure reaches the caller, as entries may
				// remain.
				if (scrollResp.getHits().hits().length == 0) {
					break;
				}
			}
			clearScroll(scrollResp);
		} catch (Exception e) {
			e.printStackTrace();
			// This compiles without a throws clause because the try body throws only unchecked
			// exceptions, which reach the caller unchanged.
			throw e;
		}
	}
}
