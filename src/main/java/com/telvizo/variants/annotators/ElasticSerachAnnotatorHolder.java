/*
 * Chooses which annotation-file annotators a job uses by matching the txt files in the selected
 * annotation version directory against mapping types in an Elasticsearch index. The version name
 * is the directory's last path component. It picks the index and forms each type name as
 * collection name plus "_" plus version. init fills the inherited annotator list from the shared
 * annotator map and configures each matched annotator. isTypeAvailable runs the same check without
 * configuring anything.
 */
package com.telvizo.variants.annotators;

import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.mutation.steps.annotations.AbstractAnnotatorHolder;
import com.telvizo.mutation.steps.annotations.IAnnotator;
import com.telvizo.util.ElasticSearchAnnotationUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.ClusterState;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.cluster.metadata.MetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;

public class ElasticSerachAnnotatorHolder extends AbstractAnnotatorHolder
{
	private static Logger objLogger = Logger.getLogger(ElasticSerachAnnotatorHolder.class.getName());
	private TransportClient client;
	private String index = "surecall";

	public String getIndex()
	{
		return index;
	}

	public void setIndex(String index)
	{
		this.index = index;
	}

	/**
	 * When no version is selected, the list from an earlier call is left in place; otherwise it is
	 * rebuilt from scratch.
	 */
	public synchronized void init(JobArguments jobArgument)
	{
		ISureCallDataFile sureCallDataFile = jobArgument.getSureCallDataFile();
		sureCallDataFile.getDataList();
		AnalysisMethod analysisMethod = sureCallDataFile.getAnalysisMethod();
		String genomeBuild = jobArgument.getGenomeBuild();
		String selectedVerionOfAnnotation = (String) analysisMethod.getParamHashMap().get(IParameters.SELECTED_VERSION_OF_ANNOTATIONS);
		System.out.println("selectedVerionOfAnnotation:"+selectedVerionOfAnnotation);
		if (selectedVerionOfAnnotation != null && !selectedVerionOfAnnotation.trim().isEmpty())
		{
			// For a version path such as /ann/v3.1 the name is v3.1, which both chooses the index
			// and ends each type name.
			String selectedVersion = new File(selectedVerionOfAnnotation).getName();
			File[] annotationFilesList = getAnnotationFileList(selectedVerionOfAnnotation);
			annotationFileAnnotatorList = new ArrayList<IAnnotator>();
			for (File current : annotationFilesList)
			{
				String annotationFileName = current.getName();
				if (checkAnnotatorByNameAndVersion(annotationFileName, selectedVersion,genomeBuild))
				{
					IAnnotator.AnnotationFileType annotationFileType = getAnnotationFileTypeFor(annotationFileName.toLowerCase());
					IAnnotator iAnnotator = annotationFileAnnotatorMap.get(annotationFileType.toString());
					annotationFileAnnotatorList.add(iAnnotator);
				}
			}
		}
	}

	private File[] getAnnotationFileList(String selectedVerionOfAnnotation)
	{
		File annotationFiles = new File(selectedVerionOfAnnotation);
		File[] annotationFilesList = annotationFiles.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				// Any name ending in txt is accepted, with or without a dot before it.
				if (name.endsWith("txt"))
					return true;
				return false;
			}
		});
		return annotationFilesList;
	}

	/**
	 * Besides checking, this sets the annotator's version and annotated columns when the type
	 * exists, before returning true. The annotator for the file type must extend
	 * AbstractElasticSearchAnnotator, since it is cast.
	 */
	public boolean checkAnnotatorByNameAndVersion(String annotationFileName, String selectedVersion,String genomeBuild)
	{
		IndexMetaData index = getIndexMetaData(genomeBuild,selectedVersion);
		if (index != null)
		{
			ImmutableOpenMap<String, MappingMetaData> mappings = index.mappings();
			if (mappings != null && !mappings.isEmpty())
			{
				IAnnotator.AnnotationFileType annotationFileType = getAnnotationFileTypeFor(annotationFileName.toLowerCase());
				if (annotationFileType != null)
				{
					IAnnotator iAnnotator = annotationFileAnnotatorMap.get(annotationFileType.toString());
					if (iAnnotator != null)
					{
						AbstractElasticSearchAnnotator esAnnotator = ((AbstractElasticSearchAnnotator) iAnnotator);
						Object object = mappings.get(esAnnotator.getCollectionName() + "_" + selectedVersion);
						if (object != null)
						{
							initilizeAnnotator(genomeBuild, selectedVersion, esAnnotator);
								return	true;
						}

					}
				}

			}
		}
		objLogger.debug("annotations for annotation file with name: " + annotationFileName + " and version: "
				+ selectedVersion + " not present in database");
		return false;
	}

	/**
	 * Columns are the trimmed, non-blank values of the column mappings in the order Properties
	 * iterates them, which need not follow file order. Empty or missing mappings leave the columns
	 * unchanged.
	 */
	private void initilizeAnnotator(String genomeBuild,String selectedVersion, AbstractElasticSearchAnnotator esAnnotator)
	{	esAnnotator.setAnnotationVersion(genomeBuild, selectedVersion);
		Properties columnMappings = esAnnotator.getColumnMappings();
		if (columnMappings != null && !columnMappings.isEmpty())
		{
			ArrayList<String> columnNameList = new ArrayList<String>();
			Set<Map.Entry<Object, Object>> entrySet = columnMappings.entrySet();
			for (Map.Entry<Object, Object> entry : entrySet)
			{
				Object value = entry.getValue();
				if (value != null && !value.toString().trim().isEmpty())
					columnNameList.add(value.toString().trim());
			}
			esAnnotator.setAnnotatedColumns(columnNameList.toArray(new String[columnNameList.size()]));
		}
	}

	public boolean isReadyToConnect()
	{
		try
		{
			if (client != null)
			{
				// Probes with an empty build and version, so the V3 branch is skipped; since
				// getIndexMetaData rethrows, the catch below turns a cluster failure into false.
				IndexMetaData index = getIndexMetaData("","");
				if(index!=null){
					objLogger.info("Connection to ElasticSearch succeed");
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
	 * Picks the index in this order: "surecall_v3" when the version contains "V3" in any case,
	 * then the index from ElasticSearchAnnotationUtil if it is non-empty, then the configured
	 * default. A failure, such as an unreachable cluster, reaches the caller.
	 */
	private IndexMetaData getIndexMetaData(String genomeBuild, String selectedVersion)
	{
		System.out.println("getIndexMetaData: "+ selectedVersion);
		IndexMetaData index = null;
		try
		{
			ClusterStateResponse resp = client.admin().cluster().prepareState().execute().actionGet();
			ClusterState state = resp.getState();
			MetaData metaData = state.metaData();
			String annotationIndex = ElasticSearchAnnotationUtil.getAnnotationIndex(genomeBuild, selectedVersion);
			
			// selectedVersion must not be null, as it is upper-cased here.
			if(selectedVersion.toUpperCase().contains("V3")){
				index = metaData.index("surecall_v3");
			} else if(annotationIndex!=null && !annotationIndex.isEmpty()){
				index = metaData.index(annotationIndex);
			}else{
			    index = metaData.index(getIndex());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The try body throws no checked exception, so this rethrow compiles without a throws
			// clause and passes on only unchecked exceptions.
			throw e;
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

	/**
	 * hg38, in any case, gives false at once. Otherwise the result is true only when every txt
	 * file whose type has an annotator finds its collection_version type. Files with no known type
	 * or annotator do not count, so an empty file list yields true once the index has mappings.
	 */
	public boolean isTypeAvailable(String genomeBuild, String selectedVersionOfAnnotation)
	{
		if(genomeBuild.equalsIgnoreCase("hg38")){
			return false;
		}
		try
		{
			String selectedVersion = new File(selectedVersionOfAnnotation).getName();
			IndexMetaData index = getIndexMetaData(genomeBuild,selectedVersion);
			if (index != null)
			{
				ImmutableOpenMap<String, MappingMetaData> mappings = index.mappings();
				if (mappings != null && !mappings.isEmpty())
				{
					File[] annotationFilesList = getAnnotationFileList(selectedVersionOfAnnotation);
					for (File current : annotationFilesList)
					{
						boolean isPresent = true;
						String annotationFileName = current.getName();
						IAnnotator.AnnotationFileType annotationFileType = getAnnotationFileTypeFor(annotationFileName.toLowerCase());
						if (annotationFileType != null)
						{
							IAnnotator iAnnotator = annotationFileAnnotatorMap.get(annotationFileType.toString());
							if (iAnnotator != null)
							{
								// Here the annotator must be an
								// AnnoationFileElasticSearchAnnotator; otherwise the cast throws
								// and the catch returns false.
								AnnoationFileElasticSearchAnnotator esAnnotator = ((AnnoationFileElasticSearchAnnotator) iAnnotator);
								Object object = mappings.get(esAnnotator.getCollectionName() + "_" + selectedVersion);
								if (object != null)
								{
									objLogger.debug(annotationFileName+"_"+selectedVersion+" is present in database");
									isPresent = true;
								} else {
									isPresent = false;
									objLogger.debug(annotationFileName+"_"+selectedVersion+" is not present in database");
								}
							}
						}
						if(!isPresent)
								return false;
					}
					return true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return false;
	}

}
