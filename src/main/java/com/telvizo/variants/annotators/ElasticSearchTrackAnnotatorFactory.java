/*
 * Hands out track annotators by track name after checking that the configured index has a mapping
 * type named collection name plus "_" plus track name. Each newly found track takes the next
 * annotator from a preconfigured list and is cached, so later requests for that name get the same
 * instance. Client, index, collection name and annotator list must be set before
 * getTrackAnnotator.
 */
package com.telvizo.variants.annotators;

import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.GenomeBuildUtil;
import com.telvizo.mutation.steps.annotations.IAnnotator;
import com.telvizo.mutation.steps.annotations.ITrackAnnotatorFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;

public class ElasticSearchTrackAnnotatorFactory implements ITrackAnnotatorFactory
{
	private static Logger objLogger = Logger.getLogger(ElasticSearchTrackAnnotatorFactory.class.getName());
	private List<ElasticSearchTrackAnnotator> trackAnnotatorList;
	private HashMap<String, ElasticSearchTrackAnnotator> trackAnnotatorMap = new HashMap<String, ElasticSearchTrackAnnotator>();
	private TransportClient client;
	private String index = "surecall";
	/**
	 * Static, so the position in the annotator list is shared by every factory instance, while the
	 * cache belongs to each instance.
	 */
	private static int listCount = 0;
	private String collectionName;

	public List<ElasticSearchTrackAnnotator> getTrackAnnotatorList()
	{
		return trackAnnotatorList;
	}

	public void setTrackAnnotatorList(List<ElasticSearchTrackAnnotator> trackAnnotatorList)
	{
		this.trackAnnotatorList = trackAnnotatorList;
	}

	public String getIndex()
	{
		return index;
	}

	public void setIndex(String index)
	{
		this.index = index;
	}

	public String getCollectionName()
	{
		return collectionName;
	}

	public void setCollectionName(String collectionName)
	{
		this.collectionName = collectionName;
	}

	/**
	 * Returns null for a track with no mapping type and does not cache that miss, so the index is
	 * checked again on the next request. The list must hold one annotator per distinct track
	 * found, or get throws once listCount reaches its size.
	 */
	public synchronized IAnnotator getTrackAnnotator(Properties properties)
	{
		String trackName = properties.getProperty(IParameters.SELECTED_TRACK_FOR_ANNOTATIONS);
		objLogger.debug("Annotation Track name with genome: " + trackName);
		if (properties.getProperty("GENOME_BUILD") != null)
			trackName = GenomeBuildUtil.getValueForGenomeBuild(trackName, properties.getProperty("GENOME_BUILD"));
		objLogger.debug("Annotation Track name without genome: " + trackName);
		ElasticSearchTrackAnnotator elasticSearchTrackAnnotator = trackAnnotatorMap.get(trackName);
		if (elasticSearchTrackAnnotator == null)
		{
			if(checkTrackByName(trackName)){
					elasticSearchTrackAnnotator = trackAnnotatorList.get(listCount);
					elasticSearchTrackAnnotator.setTrackName(trackName);
					trackAnnotatorMap.put(trackName, elasticSearchTrackAnnotator);
					listCount++;
			}
		}
		return elasticSearchTrackAnnotator;
	}

	private boolean checkTrackByName(String trackName)
	{
		objLogger.debug("Annotation Track name: " + trackName);
		IndexMetaData index = getIndexMetaData();
		if(index!=null){
			ImmutableOpenMap<String, MappingMetaData> mappings = index.mappings();
			if(mappings!=null && !mappings.isEmpty()){
				Object object = mappings.get(getCollectionName()+"_"+trackName);
				if(object!=null){
					return true;
				}
			}
		}
		objLogger.debug("Track with name: "+trackName+" not present in database");
		return false;
	}

	public boolean isReadyToConnect()
	{
		try
		{
			if (client != null)
			{
				IndexMetaData index = getIndexMetaData();
				if(index!=null){
					return true;
				}
			}
			objLogger.error("Connection to ElasticSearch failed or index not present");
			return false;
		}
		catch (Exception exception)
		{
			objLogger.error("Connection to ElasticSearch failed");
			return false;
		}
	}

	/**
	 * Fetches the whole cluster state and looks the index up by name; any failure is printed and
	 * becomes null, which callers treat as a missing index.
	 */
	private IndexMetaData getIndexMetaData()
	{
		IndexMetaData index = null;
		try
		{
			ClusterStateResponse resp = client.admin().cluster().prepareState().execute().actionGet();
			ClusterState state = resp.getState();
			MetaData metaData = state.metaData();
			index = metaData.index(getIndex());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return index;
	}

	public TransportClient getClient()
	{
		return client;
	}

	public void setClient(TransportClient client)
	{
		this.client = client;
	}

}
