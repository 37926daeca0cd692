package com.telvizo.elasticSearchdao.core;

import com.telvizo.genepanel.entities.dao.AbstractGPREntityDao;

import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.count.CountRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.MetaData;

public abstract class AbstractElasticSearchDAO extends AbstractGPREntityDao {

	Client client;
	String index;
	String type;

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	private static Logger objLogger = Logger.getLogger(AbstractElasticSearchDAO.class
			.getName());

	/**
	 * True only when a client is set, a count on the index succeeds and the cluster state can be
	 * read. Any exception yields false.
	 */
	@Override
	public boolean checkConnection() {
		try {
			if (client != null) {
				// The count result is unused. The call serves only to throw when the cluster or
				// index cannot be reached.
				client.count(new CountRequest(
						new String[] { getIndex() }));

				// This is cluster-wide metadata. It is null only when reading the cluster state
				// failed.
				MetaData index = getIndexMetaData();
				if (index != null) {
					return true;
				}
			}
			objLogger
					.error("Connection to ElasticSearch failed or index not present");
			return false;
		} catch (Exception e) {
			objLogger.error("Connection to ElasticSearch failed");
			return false;
		}
	}

	/** Frees a scroll's context on the server now rather than when its keep-alive ends. */
	protected void clearScroll(SearchResponse scrollResp) {
		client.prepareClearScroll().addScrollId(scrollResp.getScrollId()).execute().actionGet();
	}

	private MetaData getIndexMetaData() {

		MetaData metaData = null;
		try {
			ClusterStateResponse resp = client.admin().cluster()
					.prepareState().execute().actionGet();
			ClusterState state = resp.getState();
			metaData = state.metaData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return metaData;
	}
}
