/*
 * Reads and writes CNV variant entries in an Elasticsearch index and type supplied by the base
 * DAO, matching each entry to its sample through a lowercased sample ID. getEntityData and
 * updateEntityData both choose their action from a property-name string. The interval search
 * stores its query and filter on the instance. A later export with IsSearchResultVCF on the same
 * instance reruns that query and filter for one sample and marks the matching entries as
 * highlighted before writing them to a file. deleteEntityByID and the export both start from the
 * same sorted first page returned by getEntityByID and then follow its scroll.
 */
package com.telvizo.elasticSearchdao.vcf;

import com.telvizo.elasticSearchdao.core.AbstractElasticSearchDAO;
import com.telvizo.entity.basic.CNVVariantEntity;
import com.telvizo.genepanel.bean.utils.MostUsedBeans;
import com.telvizo.genepanel.entities.AbstractGPREntity;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.entities.factory.IGPRFactory;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.util.ElasticSearchUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class CNVVariantEntryDAO extends AbstractElasticSearchDAO {

	/**
	 * Kept per DAO instance. SEARCH_VARIANTS stores its last query and filter here, and
	 * GET_ENTITY_BY_ID with IsSearchResultVCF on the same instance reuses them to highlight.
	 */
	BoolQueryBuilder prevBoolQueryBuilder = null;
	/**
	 * SEARCH_VARIANTS stores the same object it later extends with sample exclusions, so a reused
	 * filter carries those exclusions too.
	 */
	BoolFilterBuilder prevBoolFilterBuilder = null;
	@SuppressWarnings("unchecked")
	@Override
	public Object getEntityByID(String entityID) {
		// Lowercased below to the pos field, the second sort key after the inherited chromosome
		// order.
		String parameterName = "POS";
		try {
			SortBuilder chromeSortBuilder=chromosomeSort("chrom");
			SearchRequestBuilder searchRequestBuilder = getClient().prepareSearch(getIndex())
					.setTypes(getType()).addSort(chromeSortBuilder)
					.addSort(parameterName.toLowerCase(), SortOrder.ASC);
			// entityID is lowercased before the phrase match; a null entityID throws, and the
			// method returns null.
			QueryBuilder qb = QueryBuilders.matchPhraseQuery("sampleID", entityID.toLowerCase());
			// With QUERY_THEN_FETCH the first response already holds up to 10000 sorted hits,
			// unlike the SCAN searches in this class, whose first response holds only a scroll ID.
			// The keep-alive of 60000000 ms is 1000 minutes.
			searchRequestBuilder.setQuery(qb).setSize(10000).setSearchType(SearchType.QUERY_THEN_FETCH).setScroll(new TimeValue(60000000));
			SearchResponse scrollResp = searchRequestBuilder.execute().actionGet();
			
			// Only the first page is returned; callers follow its scroll ID and clear the scroll
			// themselves.
			return scrollResp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure is printed and yields null, which deleteEntityByID checks before scrolling.
		return null;
	}
	
	/**
	 * For each search hit, indexOf finds the first element that is equal by
	 * CNVVariantEntity.equals and flags it; hits with no equal entry are ignored, and later
	 * duplicates in cnvEntryList stay unflagged.
	 */
	private void updateEntryForSearchResult(List<CNVVariantEntity> cnvEntryList, HashSet<CNVVariantEntity> searchCNVEntryList)
	{
		for (CNVVariantEntity cnvVarEntity : searchCNVEntryList) 
		{
			int indexVal = cnvEntryList.indexOf(cnvVarEntity);
			if(indexVal != -1)
				cnvEntryList.get(indexVal).setSearchHighLight(true);
		}
	}
	
	/**
	 * Truncates the file and writes one toString line per entity, in list order, so the file
	 * follows the chromosome and position sort of the scroll.
	 */
	private void writeFile(File file, List<CNVVariantEntity> cnvEntryList)
	{
		try(BufferedWriter writer = new BufferedWriter(new FileWriter(file)))
		{
			for(CNVVariantEntity entity : cnvEntryList)
			{
				writer.write(entity.toString() + "\n");
				writer.flush();
			}
		}
		catch(IOException ex){
			// getEntityData then returns null instead of the unwritten file.
			throw new UncheckedIOException(ex);
		}
	}
	
	@Override
	public Object getEntityData(String entityID, String propertyName, Map<Object, Object> paramArgs) {
		try {
			
			// Needs a File under FILE_PATH; the entities come only from entityID.
			if(propertyName.equalsIgnoreCase("GET_ENTITY_BY_ID"))
			{
				File file = (File) paramArgs.get("FILE_PATH");
				Object sampleID = paramArgs.get("SAMPLE_ID");
				SearchResponse scrollResp = (SearchResponse)getEntityByID(entityID);
				
				List<CNVVariantEntity> list = new ArrayList<CNVVariantEntity>(); 
				// The first page already has hits, so this loop reads a page before scrolling and
				// stops on the first empty scroll page.
				do{
					System.out.println(" scrollResp.getHits() " + scrollResp.getHits().getTotalHits()); 
					for (SearchHit hit : scrollResp.getHits()) {
						if(hit != null)
							list.add((CNVVariantEntity) ElasticSearchUtil.createObjectFromJSON(hit.getSourceAsString(), null, CNVVariantEntity.class));
					 }
					scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId())
								.setScroll(new TimeValue(6000000)).execute().actionGet();
					 //Break condition: No hits are returned
					if (scrollResp.getHits().hits().length == 0)
						break;
					
				}while(true);
				// The last scroll response carries the scroll ID that is released here.
				clearScroll(scrollResp);
				
				Object isSearchVCFResult = paramArgs.get("IsSearchResultVCF");
				// Without an earlier search on this instance there is nothing to highlight.
				if(isSearchVCFResult != null && (Boolean) isSearchVCFResult && prevBoolQueryBuilder != null)
				{
					HashSet<CNVVariantEntity> searchCNVEntryList = new HashSet<CNVVariantEntity>();
					// Reruns the stored search limited to this sample; SCAN keeps no order, which
					// is fine because matches are only collected into a set.
					SearchRequestBuilder searchRequestBuilder = getClient().prepareSearch(getIndex())
							.setTypes(getType()).setSize(10000).setSearchType(SearchType.SCAN).setScroll(new TimeValue(6000000));
					BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
					boolQueryBuilder.must(prevBoolQueryBuilder);
					boolQueryBuilder.must(QueryBuilders.matchPhraseQuery("sampleID", entityID.toLowerCase()));
					searchRequestBuilder.setQuery(boolQueryBuilder).setPostFilter(prevBoolFilterBuilder);
					SearchResponse scrollRespTemp = searchRequestBuilder.execute().actionGet();
					do
					{
						// A SCAN response holds no hits at first, so this loop scrolls before
						// reading.
						scrollRespTemp = getClient().prepareSearchScroll(scrollRespTemp.getScrollId())
								.setScroll(new TimeValue(6000000)).execute().actionGet();
						for (SearchHit hit : scrollRespTemp.getHits()) 
						{
							if(hit != null)
								searchCNVEntryList.add((CNVVariantEntity) ElasticSearchUtil.createObjectFromJSON(hit.getSourceAsString(), null, CNVVariantEntity.class));
						}
					
						//Break condition: No hits are returned
						if (scrollRespTemp.getHits().hits().length == 0)
							break;
						
					} while(true);
					
					updateEntryForSearchResult(list, searchCNVEntryList);
				}
				
				// With no entries nothing is written, an existing file keeps its content, and the
				// same File is still returned.
				if(list.size() > 0)
					writeFile(file, list);
				
				list.clear();
				return file;
			}
			
			// Shared by SEARCH_VARIANTS, which returns it, and by its early return when neither
			// type is wanted; GET_ADDED_VARIANTS_FOR_SAMPLE also uses the request built here.
			List<Object> list = new ArrayList<Object>();
			SearchRequestBuilder searchRequestBuilder = getClient().prepareSearch(getIndex())
						.setTypes(getType()).setSize(10000) .setSearchType(SearchType.SCAN).setScroll(new TimeValue(6000000));
			if(propertyName.equalsIgnoreCase("SEARCH_VARIANTS")) {
				searchRequestBuilder.addField("sampleID");
				searchRequestBuilder.addField("pos");
				searchRequestBuilder.addField("stop");
				searchRequestBuilder.addField("type");
				searchRequestBuilder.addField("info.infoState");
				BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();			
				// CHROM must be a String. Each Boolean flag read below must be present, since
				// unboxing a missing one throws and the call returns null.
				String vcfValue = (String) paramArgs.get("CHROM");
				
				boolQueryBuilder.must(QueryBuilders.matchPhraseQuery("chrom", vcfValue));
				BoolFilterBuilder boolFilterBuilder = FilterBuilders.boolFilter();
				//Filter the sample which only has Sign Off records
				if((Boolean) paramArgs.get("SEARCH_VARIANT_ONLY_IN_SIGNOFF_RECORD"))
					boolFilterBuilder.must(FilterBuilders.termFilter("isSignedOff", true));
				//Exclude suppressed variants unless they are requested
				if(!(Boolean) paramArgs.get("suppressed"))
					boolFilterBuilder.mustNot(FilterBuilders.termFilter("suppress", true));
				// The interval bounds arrive as decimal strings; a missing or non-numeric one
				// throws, and the call returns null.
				long start = Long.parseLong((String) paramArgs.get("IntervalStart"));
				long end = Long.parseLong((String) paramArgs.get("IntervalEnd"));
				
				boolean cnvVal = (Boolean) paramArgs.get("cnv");
				boolean lohVal = (Boolean) paramArgs.get("loh");
				// cnv alone excludes LOH, loh alone keeps only LOH, and both true add no type
				// clause. Both false return an empty list before the stored query and filter
				// change, so a later export keeps the previous search.
				if(cnvVal && !lohVal)
					boolQueryBuilder.mustNot(QueryBuilders.matchPhraseQuery("type", "LOH"));
				else if(!cnvVal && lohVal)
					boolQueryBuilder.must(QueryBuilders.matchPhraseQuery("type", "LOH"));
				else if(!cnvVal && !lohVal)
					return list;
				 
				// Leaves out entries whose state field is deleted, as UPDATE_RECORD_STATE can set
				// it.
				boolFilterBuilder.mustNot(FilterBuilders.termFilter("state", "deleted"));
				// The two ranges select entries that overlap the interval: for start 100 and end
				// 200, an entry at pos 150 with stop 300 matches, and one at pos 250 does not.
				boolQueryBuilder.must(QueryBuilders.rangeQuery("pos").lte(end));
				boolQueryBuilder.must(QueryBuilders.rangeQuery("stop").gte(start));
				
				// Stored before the sample exclusions are added, but as the same objects, so the
				// exclusions end up in the stored filter as well.
				prevBoolFilterBuilder = boolFilterBuilder;
				prevBoolQueryBuilder = boolQueryBuilder;
				List<String> sampleList = new ArrayList<String>();
				IGPRFactory igprFactory = MostUsedBeans.getIgprFactoryInstance();
				IGPREntityDao igprEntityDao = igprFactory.getGPREntityDao("JobDao");
				// A null result skips the exclusions; otherwise every listed job ID is checked.
				Object failedJobIdListObj = igprEntityDao.getEntityData(null, "GET_FAILED_WAITING_JOB_ID_FROM_JOB_SUMMARY_TABLE", new HashMap<Object, Object>());
				if (failedJobIdListObj != null) {
					List<String> jobIdList = (List<String>) failedJobIdListObj;
					for(String jobId : jobIdList)
					{
						String executionContext = null;
						// The flag from the job table can still be raised below when the job's
						// first data file names a reAnnotationJob type.
						boolean isReAnnotationJob = (boolean)igprEntityDao.getEntityData(jobId, "IS_REANNOTATIONJOB", null);
						executionContext = (String)igprEntityDao.getEntityData(jobId,"SELECT_EXECUTION_CONTEXT_FROM_JOB_SUMMARY_TABLE_WHERE_JOB_ID", null);
	                    // A failure while parsing the execution context is printed, and the flag
	                    // keeps its value from the job table.
	                    try {
	                        if (!isReAnnotationJob) {
	                            if (executionContext != null) {                            	
	                            	if(JobArguments.generateJobArguments(executionContext).getSureCallDataFile() != null)
	                            	{
	    	                            AbstractSureCallDataFile surecallDataFileObj = (AbstractSureCallDataFile) JobArguments.generateJobArguments(executionContext).getSureCallDataFile().getDataList().get(0);
	    	                            String jobTypeName = surecallDataFileObj.getJobTypeName();
	    	                            if (jobTypeName.equalsIgnoreCase("reAnnotationJob")) {
	    	                                isReAnnotationJob = true;
	    	                            } 
	                            	}
	                            }
	                        }
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                    // Samples of failed or waiting jobs that are not re-annotation jobs are
	                    // collected. A null sample ID throws here, and the whole call returns
	                    // null.
	                    String sampleID = (String) igprEntityDao.getEntityData(jobId, "GET_SAMPLE_ID_FROM_SAMPLE_PROPERTIES", new HashMap<Object, Object>());
	                    if (!(sampleID.trim().isEmpty()) && !isReAnnotationJob)
	                    {
	                    	sampleList.add(sampleID);
	                    }
					}
					
					// Each collected sample adds its own must-not clause, so hits from any of
					// those samples are dropped by the post filter.
					for (String sampleIDTemp : sampleList) {
						MatchQueryBuilder matchQueryBuilder = new MatchQueryBuilder("sampleID", sampleIDTemp);
						FilterBuilder queryFilter = FilterBuilders.queryFilter(matchQueryBuilder);
						boolFilterBuilder.mustNot(FilterBuilders.orFilter(queryFilter));
					}

				}									
				// The post filter applies the sign-off, suppress, state and sample rules after the
				// query has matched on chromosome, type and interval.
				searchRequestBuilder.setQuery(boolQueryBuilder).setPostFilter(boolFilterBuilder);
				SearchResponse scrollResp = searchRequestBuilder.execute().actionGet();
				do{
					scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId())
	        				.setScroll(new TimeValue(6000000)).execute().actionGet();
	        		for (SearchHit hit : scrollResp.getHits()) {
	        			if(hit != null)
	        			{
	        				SearchHitField fieldId = hit.fields().get("sampleID");
	        				// The key is built as sampleID,pos,stop,type, for example
	        				// s1,1000,2000,LOH. A hit missing any of these four stored fields adds
	        				// no key.
	        				String key = "";
	        				if(fieldId != null)
	        				{
	        					key += (String) fieldId.getValues().get(0);
	        					fieldId = hit.fields().get("pos");
	            				if(fieldId != null)
	            				{
	            					key = key +","+ fieldId.getValues().get(0) +"";
		        					fieldId = hit.fields().get("stop");
		            				if(fieldId != null)
		            				{
		            					key = key +","+ fieldId.getValues().get(0) +"";
			        					fieldId = hit.fields().get("type");
			            				if(fieldId != null)
			            				{
			            					key = key +","+ fieldId.getValues().get(0) +"";
			            					// contains keeps the list free of duplicates when
			            					// entries repeat the same four values.
			            					if(!list.contains(key))
			    		        				list.add(key);
			            				}
		            				}
	            				}
	        				}
	        							        				
	        			}
	        		}
	        		
	        		//Break condition: No hits are returned
	        		if(scrollResp.getHits().hits().length == 0)
	        			  break; 						        	
				}while(true);
				return list;
			}
			else if(propertyName.equalsIgnoreCase("GET_ADDED_VARIANTS_FOR_SAMPLE"))
			{
				// Returns how many entries of this sample match the chromosome, position, stop and
				// info state; suppressed entries are not counted.
				final String infoFieldQualifier = "info.";
				BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
				boolQueryBuilder.must(QueryBuilders.matchPhraseQuery("sampleID", entityID.toLowerCase()));
				boolQueryBuilder.must(new MatchQueryBuilder("chrom", paramArgs.get("CHROM")));
				boolQueryBuilder.must(new TermQueryBuilder("pos", paramArgs.get("POS")));
				boolQueryBuilder.must(new TermQueryBuilder("stop", paramArgs.get("stop")));
				boolQueryBuilder.must(new MatchQueryBuilder(infoFieldQualifier + "infoSTATE", paramArgs.get("state")));
				boolQueryBuilder.mustNot(new MatchQueryBuilder("suppress", true));  
				MatchQueryBuilder matchQueryBuilder1 = new MatchQueryBuilder("sampleID", entityID.toLowerCase());
				matchQueryBuilder1.type(MatchQueryBuilder.Type.PHRASE);
				searchRequestBuilder.setQuery(boolQueryBuilder);
				SearchResponse scrollResp = searchRequestBuilder.execute().actionGet();
				// Only the count is returned. With SCAN the total is known from the first
				// response, so no scrolling is needed and the scroll is cleared.
				long totalHits = scrollResp.getHits().totalHits();
				clearScroll(scrollResp);
				return totalHits;
			}
			else 
				return null;
		} catch (Exception e) {
			// A cluster with no reachable node is rethrown so callers see it; any other failure is
			// printed and gives null.
			if(e instanceof NoNodeAvailableException)
				throw e;
			
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Indexes the entity as JSON under an ID chosen by Elasticsearch; returns false if serialising
	 * or indexing fails.
	 */
	@Override
	public boolean saveEntity(AbstractGPREntity entity) {

		try {
			String jsonString = ElasticSearchUtil.createJSONString(entity, null);
			
			getClient().prepareIndex(getIndex(), getType()).setSource(jsonString).execute().actionGet();
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Chooses the change from propertyName. The method returns false on any exception, and true
	 * otherwise, including for an unknown name, which changes nothing.
	 */
	@Override
	public boolean updateEntityData(String entityID, String propertyName, Object propertyValue, Map<Object, Object> paramArgs) {
		try {
			if(propertyName.equalsIgnoreCase("DEL_CNV_ENTRY")) {
				// propertyValue must be "chrom,pos,stop", for example "chr1,1000,2000". A
				// non-integer pos or stop throws, and the method returns false.
				String[] value = propertyValue.toString().split(",");
				// An entry is identified by sample, chromosome, pos and stop, so every entry
				// sharing these four values is deleted.
				MatchQueryBuilder matchQueryBuilder1 = new MatchQueryBuilder("sampleID", entityID.toLowerCase());
				matchQueryBuilder1.type(MatchQueryBuilder.Type.PHRASE);
				SearchRequestBuilder requestBuilder = getClient().prepareSearch(getIndex())
						.setTypes(getType()).setQuery(QueryBuilders.boolQuery().must(matchQueryBuilder1)
						.must(new MatchQueryBuilder("chrom", value[0])).must(new TermQueryBuilder("pos", Integer.valueOf(value[1])))
						.must(new TermQueryBuilder("stop", Integer.valueOf(value[2])))).addFields("").setSearchType(SearchType.QUERY_AND_FETCH);
				SearchResponse scrollResp = requestBuilder.execute().actionGet();
				SearchHit[] searchHits = scrollResp.getHits().hits();
				int count = 0;
				// Walks the hits of the single response until the end of the array or the first
				// null element.
				while(searchHits.length>count && searchHits[count] !=null)
				{
					SearchHit hit = searchHits[count];
					String id = hit.getId();
					DeleteRequest deleteRequest = new DeleteRequest(getIndex(), getType(), id);
					// Each delete is awaited, so a failed one makes the method return false.
					ActionFuture<DeleteResponse> delete = getClient().delete(deleteRequest);
					delete.actionGet();
					count++;
				}
			}
			else if(propertyName.equalsIgnoreCase("UPDATE_CNV_ENTRY")) {
				
				// propertyValue uses the same chrom,pos,stop form as DEL_CNV_ENTRY.
				String[] value = propertyValue.toString().split(",");
				MatchQueryBuilder matchQueryBuilder1 = new MatchQueryBuilder("sampleID", entityID.toLowerCase());
				matchQueryBuilder1.type(MatchQueryBuilder.Type.PHRASE);
				SearchRequestBuilder requestBuilder = getClient().prepareSearch(getIndex())
						.setTypes(getType()).setQuery(QueryBuilders.boolQuery().must(matchQueryBuilder1)
						.must(new MatchQueryBuilder("chrom", value[0])).must(new TermQueryBuilder("pos", Integer.valueOf(value[1])))
						.must(new TermQueryBuilder("stop", Integer.valueOf(value[2])))).addFields("").setSearchType(SearchType.QUERY_AND_FETCH);
				SearchResponse scrollResp = requestBuilder.execute().actionGet();
				SearchHit[] searchHits = scrollResp.getHits().hits();
				// Only the first matching entry is updated; with no match, nothing changes and the
				// method returns true.
				if(searchHits.length > 0)
				{
					String id = searchHits[0].getId();
				
					if(paramArgs.containsKey("Notes")) {
						// Notes must be a String or null; String.valueOf turns null into the text
						// null.
						String jsonValue = String.valueOf((String)paramArgs.get("Notes"));
						getClient().prepareUpdate(getIndex(), getType(), id).setScript("ctx._source.notes=newValue", ScriptService.ScriptType.INLINE).addScriptParam("newValue", jsonValue).execute().actionGet();
						// The handled keys are removed from the caller's map, which the caller can
						// observe after the call.
						paramArgs.remove("Notes");
					}
					
					if(paramArgs.containsKey("Suppress")) {
						// Suppress is stored as its string form, such as true, not as a boolean.
						String jsonValue = String.valueOf(paramArgs.get("Suppress"));
						getClient().prepareUpdate(getIndex(), getType(), id).setScript("ctx._source.suppress=newValue", ScriptService.ScriptType.INLINE).addScriptParam("newValue", jsonValue).execute().actionGet();
						paramArgs.remove("Suppress");
					}
				}
			}
			else if(propertyName.equalsIgnoreCase("UPDATE_RECORD_STATUS"))
			{
				// Sets isSignedOff on every entry of the sample. propertyValue is concatenated
				// into the script text, so it must be a literal the script language accepts, such
				// as true or false.
				MatchQueryBuilder matchQueryBuilder1 = new MatchQueryBuilder("sampleID", entityID.toLowerCase());
				matchQueryBuilder1.type(MatchQueryBuilder.Type.PHRASE);
				SearchRequestBuilder requestBuilder = getClient().prepareSearch(getIndex())
						.setTypes(getType()).setQuery(QueryBuilders.boolQuery().must(matchQueryBuilder1)).addFields("").setSize(10000)
						.setSearchType(SearchType.SCAN).setScroll(new TimeValue(6000000));
				
				SearchResponse scrollResp = requestBuilder.execute().actionGet();
				do{
					// The SCAN response holds no hits at first, so each loop pass scrolls before
					// updating; each update is awaited before the next.
					scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId())
		    				.setScroll(new TimeValue(6000000)).execute().actionGet();
					for (SearchHit hit : scrollResp.getHits()) {
						if(hit != null)
						{
							String id = hit.getId();
							getClient().prepareUpdate(getIndex(), getType(), id).setScript("ctx._source.isSignedOff="+propertyValue, ScriptService.ScriptType.INLINE).execute().actionGet();
						}
					}
				
					//Break condition: No hits are returned
					if(scrollResp.getHits().hits().length == 0)
						  break; 						        	
				}while(true);
			}
			else if(propertyName.equalsIgnoreCase("UPDATE_RECORD_STATE"))
			{
				MatchQueryBuilder matchQueryBuilder1 = new MatchQueryBuilder("sampleID", entityID.toLowerCase());
				matchQueryBuilder1.type(MatchQueryBuilder.Type.PHRASE);
				SearchRequestBuilder requestBuilder = getClient().prepareSearch(getIndex())
						.setTypes(getType()).setQuery(QueryBuilders.boolQuery().must(matchQueryBuilder1)).addFields("").setSize(10000)
						.setSearchType(SearchType.SCAN).setScroll(new TimeValue(6000000));
				
				SearchResponse scrollResp = requestBuilder.execute().actionGet();
				do{
					scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId())
		    				.setScroll(new TimeValue(6000000)).execute().actionGet();
					for (SearchHit hit : scrollResp.getHits()) {
						if(hit != null)
						{
							String id = hit.getId();
							// Unlike the status update, the new state is passed as a script
							// parameter and stored as the string form of propertyValue.
							getClient().prepareUpdate(getIndex(), getType(), id).setScript("ctx._source.state=newValue", ScriptService.ScriptType.INLINE).addScriptParam("newValue", String.valueOf(propertyValue)).execute().actionGet();
						}
					}
				
					//Break condition: No hits are returned
					if(scrollResp.getHits().hits().length == 0)
						  break; 						        	
				}while(true);
			}

		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Deletes every entry of the sample one by one. Errors are printed and rethrown, so a caller
	 * can tell that some entries may be left.
	 */
	public void deleteEntityByID(String entityID) {
		
		try 
		{
			SearchResponse scrollResp = (SearchResponse)getEntityByID(entityID);
			
			do{
				// Null only when getEntityByID failed; then nothing is deleted and no scroll is
				// open.
				if(scrollResp == null)
					return;
				System.out.println(" scrollResp.getHits() " + scrollResp.getHits().getTotalHits()); 
				// The first page already holds hits, so it is deleted before the first scroll. The
				// scroll reads from a fixed view, so these deletes do not shift later pages.
				for (SearchHit hit : scrollResp.getHits()) {
					if(hit != null)
					{
						DeleteRequestBuilder delete = getClient().prepareDelete(getIndex(), getType(), hit.getId());
						delete.execute().actionGet();
					}
				     
				}
				scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId())
							.setScroll(new TimeValue(6000000)).execute().actionGet();
				//Break condition: No hits are returned
		        if (scrollResp.getHits().hits().length == 0) {
		        	break;
		        }
			}while(true);
			// Reached only after an empty page; an exception skips this, and the scroll expires
			// after its keep-alive.
			clearScroll(scrollResp);

		} catch (Exception e) {
			// A failed scroll or delete reaches the caller, as entries may remain.
			e.printStackTrace();
			throw e;
		}
	}
}
