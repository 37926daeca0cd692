package com.telvizo.elasticSearchdao.core;

import com.telvizo.genepanel.entities.dao.AbstractGPREntityDao;

import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.action.count.CountRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.search.sort.ScriptSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;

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

	/**
	 * Sorts by chromosome number, mapping X, Y and M/MT to 23, 24 and 25. The script drops the
	 * first three characters of the field ("chr") and returns a string, so a number is zero-padded
	 * to ten digits to keep numeric order: "2" becomes "0000000002" and sorts before "0000000010".
	 * A value that does not parse sorts as the upper-cased rest.
	 */
	protected static SortBuilder chromosomeSort(String field) {
		return new ScriptSortBuilder("s = doc['" + field + "'].value; s=s.substring(3).toUpperCase();"
				+ " s=''+(s.indexOf('X')!=-1?23:s.indexOf('Y')!=-1?24:s.indexOf('MT')!=-1?25:s.indexOf('M')!=-1?25:s);"
				+ "n = org.elasticsearch.common.primitives.Ints.tryParse(s); if (n != null) "
				+ "{ String.format(\"%010d\",n)} else { s }", String.class.getSimpleName().toLowerCase());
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
