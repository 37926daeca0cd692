package com.telvizo.elasticSearchdao.vcf;

import com.telvizo.elasticSearchdao.core.AbstractElasticSearchDAO;
import com.telvizo.entity.basic.CustomVcfEntry;
import com.telvizo.genepanel.bean.utils.MostUsedBeans;
import com.telvizo.genepanel.entities.AbstractGPREntity;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.entities.factory.IGPRFactory;
import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.util.ElasticSearchUtil;
import com.telvizo.util.WriteVCFFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.StreamSupport;

import org.elasticsearch.action.delete.DeleteRequestBuilder;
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
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.ScriptFilterBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.ScriptSortBuilder;

public class CustomVCFEntryDAO extends AbstractElasticSearchDAO{
	
	/**
	 * Kept per DAO instance. The SEARCH_VARIANTS branch sets it, and a later GET_ENTITY_BY_ID
	 * call with IsSearchResultVCF on the same instance reuses it to pick the variants to highlight.
	 */
	BoolQueryBuilder prevBoolQueryBuilder = null;
	BoolFilterBuilder prevBoolFilterBuilder = null;
	
	/**
	 * This method save the entities to the ElasticSearch
	 * 
	 * @param entity
	 * @return boolean
	 */
	@Override
	public boolean saveEntity(AbstractGPREntity entity) {
		try {
			// No id is given, so Elasticsearch generates one and saving the same entity twice
			// creates two documents.
			getClient()
					.prepareIndex(getIndex(), getType())
					.setSource(ElasticSearchUtil.createJSONString(entity, null))
					.execute().actionGet();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * This method gives the entity object depending on id passed. In this
	 * method all the variant for particular sample id are retrieved from
	 * elastic search index.
	 * 
	 * @param entityID
	 * @return Response
	 */
	@Override
	public Object getEntityByID(String entityID) {
		try {
			
			ScriptSortBuilder scriptSortBuilder = new ScriptSortBuilder(
					"s = doc['chrom'].value; s=s.substring(3); s.indexOf('X')!=-1?23:s.indexOf('Y')!=-1?24:s.indexOf('MT')!=-1?25:s.indexOf('M')!=-1?25:s;"
							+ "n = org.elasticsearch.common.primitives.Ints.tryParse(s); "
							+ "if (n != null) { String.format(\"%010d\",n)} else { s }",
					String.class.getSimpleName().toLowerCase());
			
			// The sample id is lower-cased before the phrase match. Each page holds up to 10000
			// hits.
			SearchRequestBuilder requestBuilder = getClient()
					.prepareSearch(getIndex())
					.setTypes(getType())
					.setQuery(
							QueryBuilders.matchPhraseQuery("sampleID",entityID.toLowerCase()))
					.setSize(10000)
					.setSearchType(SearchType.QUERY_THEN_FETCH)
					.setScroll(new TimeValue(60000000));
			
			return requestBuilder.execute().actionGet();
		} catch (Exception e) {
			e.printStackTrace();
			// Callers treat null as a failed search; deleteEntityByID stops on it.
			return null;
		}
	}
	
	
	/**
	 * Marks every variant of the list that also occurs in the search result
	 * as highlighted and sets its index in the given bit set.
	 * 
	 * @param variantList
	 * @param searchList
	 * @param indexes
	 * @return
	 */
	private BitSet updateEntryForSearchResult(List<CustomVcfEntry> variantList,List<CustomVcfEntry> searchList,BitSet indexes)
	{

		for (CustomVcfEntry searchEntry:searchList) {
			// Matching relies on CustomVcfEntry.equals. Only the first equal element in
			// variantList gets marked.
			int index=variantList.indexOf(searchEntry);
			if(index!=-1){
			CustomVcfEntry entry=variantList.get(index);
			entry.getInfo().put("HighLight",true);	
			indexes.set(index);
			}
			
		}
		
		return indexes;
	}
	
	private void sortVariantList(List<CustomVcfEntry> variantList) {

		Comparator<CustomVcfEntry> variantComparator = new Comparator<CustomVcfEntry>() {
			@Override
			public int compare(CustomVcfEntry first, CustomVcfEntry second) {

				int chr1 = first.getChromNumber();
				int chr2 = second.getChromNumber();
				// Orders by chromosome number, then by position. Collections.sort is stable, so
				// equal entries keep their fetched order.
				if (chr1 < chr2) {
					return -1;
				} else if (chr1 > chr2) {
					return 1;
				} else {
					if (first.getPos() < second.getPos()) {
						return -1;
					} else if (first.getPos() > second.getPos()) {
						return 1;
					}
					return 0;
				}
			}
		};

		Collections.sort(variantList, variantComparator);
	}

	/**
	 * For GET_ENTITY_BY_ID this method fetches all the chromosome positions for
	 * particular sample id and creates a vcf file. If Search Result is there for
	 * particular sample Id, the matching variants are highlighted. In that case
	 * it returns the vcf file instance, otherwise the list of matching variants.
	 * 
	 * @param entityID
	 * @param columnName
	 * @param argsMap
	 * @return Object
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object getEntityData(String entityID, String columnName,
			Map<Object, Object> argsMap) {
		try {
			SearchResponse scrollResp = null;
			SearchRequestBuilder requestBuilder = null;
			String infoFieldQualifier = "info.";
			//array to store all the variant entry for particular sample.
			List<CustomVcfEntry> variantList = null;
		
			
			if (columnName.equalsIgnoreCase("GET_ENTITY_BY_ID")) {
				//path of VCF file
				File file = (File) argsMap.get("FILE_PATH");
				//array of samples
				List<String> sampleName= (List<String>) argsMap.get("sampleName");
				argsMap.get("SAMPLE_ID");
				
				//VCF file instance to write the vcf file. 
				WriteVCFFile vcfFile = new WriteVCFFile(sampleName);
				//Search all the variant entry for the particular entry.
				scrollResp = (SearchResponse) getEntityByID(entityID);
				variantList = new ArrayList<>();
				
				// getEntityByID uses QUERY_THEN_FETCH, so its first response already holds the
				// first page. That page is read before scrolling, unlike the SCAN loops in this
				// class.
				do {
					System.out.println(" scrollResp.getHits() "
							+ scrollResp.getHits().getTotalHits());
					for (SearchHit hit : scrollResp.getHits()) {
						if (hit != null) {
							CustomVcfEntry vcfEntry = (CustomVcfEntry) ElasticSearchUtil.createObjectFromJSON(
											hit.getSourceAsString(), null, CustomVcfEntry.class);
							//Add vcf entry to variantList
							variantList.add(vcfEntry);
						}
						
					}
					
					scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId())
							.setScroll(new TimeValue(6000000)).execute()
							.actionGet();
				} while (scrollResp.getHits().hits().length != 0);
				clearScroll(scrollResp);
				//sort the variant entries.
			    sortVariantList(variantList);
			    
			    //check if any result is there or not for current sample in search tab result.
			     Object isSearchResult =   argsMap.get("IsSearchResultVCF");
			    
			     //bitset instance to set all the variant entry which are coming from search result.
			     BitSet indexes=new BitSet();
			     
			    // Without an earlier search on this instance there is nothing to highlight.
			    if(isSearchResult!=null && (boolean)isSearchResult && prevBoolQueryBuilder!=null){
			    		
			    	List<CustomVcfEntry> searchVariantList=new ArrayList<>();
					requestBuilder = getClient()
							.prepareSearch(getIndex())
							.setTypes(getType())
							.setSize(10000)
							.setSearchType(SearchType.SCAN)
							.setScroll(new TimeValue(6000000));
					
					BoolQueryBuilder boolQueryBuilder1 = QueryBuilders
							.boolQuery();
					
					boolQueryBuilder1.must(prevBoolQueryBuilder);
					boolQueryBuilder1 = boolQueryBuilder1.must(QueryBuilders
							.matchPhraseQuery("sampleID",entityID.toLowerCase()));
					
					
					requestBuilder.setQuery(boolQueryBuilder1).setPostFilter(
							prevBoolFilterBuilder);
					
					//search all the variant for particular sample id for search result.
					scrollResp = requestBuilder.execute().actionGet();
					// With SCAN the first response carries only a scroll id and no hits. So this
					// loop scrolls first and reads afterwards. Reading before scrolling would
					// process an empty first page.
					do {
						scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId())
								.setScroll(new TimeValue(6000000)).execute()
								.actionGet();
						
						for (SearchHit hit : scrollResp.getHits()) {
							if (hit != null) {
								CustomVcfEntry vcfEntry = (CustomVcfEntry) ElasticSearchUtil.createObjectFromJSON(
												hit.getSourceAsString(), null, CustomVcfEntry.class);
								searchVariantList.add(vcfEntry);
							}
							
						}
						
					} while (scrollResp.getHits().hits().length != 0);
					
					// Must run after sortVariantList. The bit positions are indexes into the
					// sorted list, which generateFile receives together with these bits.
					indexes=updateEntryForSearchResult(variantList, searchVariantList, indexes);
					
			    }
			 
			    // With no variants the file is not written here but is still returned.
			    if(variantList.size()>0)
			    vcfFile.generateFile(variantList, file,indexes);
			
			    // The list is emptied only after generateFile has used it.
			    variantList.clear();
				
			    return file;
			
			} else {
				requestBuilder = getClient().prepareSearch(getIndex())
						.setTypes(getType()).setSize(10000)
						.setSearchType(SearchType.SCAN)
						.setScroll(new TimeValue(6000000));
				List<String> posList = null;
				variantList = new ArrayList<>();
				if (columnName.equalsIgnoreCase("pos")) {
					requestBuilder.setQuery(QueryBuilders.termQuery(
							"pos", entityID));
				} else if (columnName.equalsIgnoreCase("NON_SUPPRESSED_ROWS")) {
					requestBuilder
							.setQuery(QueryBuilders
									.boolQuery()
									.must(new TermQueryBuilder(
											"pos",
											entityID))
									.must(new TermQueryBuilder(infoFieldQualifier+"Suppress",false)));
				} else if (columnName.equals("POSITION_OR_QUERY") || columnName.equals("POSITION_AND_QUERY")) {
					// positions to match
					posList = (List<String>) argsMap.get("POSITION_OR_QUERY");
					// bool query instance
					BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
					// loop over all the positions and set them as or query
					for (String position : posList) {
						// This bool query has only should clauses, so a document matches when any
						// of the listed positions matches. Both column names read the list from
						// the POSITION_OR_QUERY key.
						boolQueryBuilder.should(QueryBuilders.termQuery("pos",position));
					}

					BoolFilterBuilder boolFilter = FilterBuilders.boolFilter();
					boolean isSignedOff = false;

					// argsMap must hold a Boolean under this key. A missing key throws while
					// unboxing and the method returns null.
					if ((boolean) argsMap.get("SEARCH_VARIANT_ONLY_IN_SIGNOFF_RECORD")) {
						isSignedOff = true;
						boolFilter.must(FilterBuilders
								.termFilter("isSignedOff", isSignedOff));
					}

					
					// Add chromosome filter
					boolFilter.must(FilterBuilders.termFilter("chrom",argsMap.get("CHROM")));
					// Documents in state "deleted" are never returned.
					boolFilter.mustNot(FilterBuilders.termFilter("state","deleted"));

					// set WithQueryBuilder and PostFilter in request
					// instance(ElasticSearchRequest instance)
					requestBuilder.setQuery(boolQueryBuilder).setPostFilter(boolFilter);
				} else if (columnName.equalsIgnoreCase("GET_MOVED_VARIANTS_FOR_SAMPLE")) {
					
					//Search for moved records in reverted sample
					MatchQueryBuilder matchQueryBuilder = new MatchQueryBuilder("sampleID",entityID.toLowerCase());
					matchQueryBuilder.type(MatchQueryBuilder.Type.PHRASE);
					
					requestBuilder.setQuery(QueryBuilders
							.boolQuery()
							.must(matchQueryBuilder)
							.must(new MatchQueryBuilder(
									"chrom",
									argsMap.get("CHROM")))
							.must(new TermQueryBuilder(
									"pos",
									argsMap.get("POS")))
							.must(new TermQueryBuilder(
									infoFieldQualifier+"IsKnownVariant",
									"2")));

				} else if (columnName.equalsIgnoreCase("GET_ADDED_VARIANTS_FOR_SAMPLE")) {

					//Search for added records in reverted sample
					MatchQueryBuilder matchQueryBuilder = new MatchQueryBuilder("sampleID",entityID.toLowerCase());
					matchQueryBuilder.type(MatchQueryBuilder.Type.PHRASE);
					
					requestBuilder.setQuery(QueryBuilders
							.boolQuery()
							.must(matchQueryBuilder)
							.must(new MatchQueryBuilder(
									"chrom",
									argsMap.get("CHROM")))
							.must(new TermQueryBuilder(
									"pos",
									argsMap.get("POS")))
							.must(new MatchQueryBuilder("state",
									"Added")));

				} else if (columnName.equalsIgnoreCase("SEARCH_VARIANTS")) {
					
					
					List<Object> predicateList = new ArrayList<>();
					//adding fields that need to appened in search result.
					requestBuilder.addField("sampleID");
					requestBuilder.addField("pos");
					requestBuilder.addField("info.ALT");
					requestBuilder.addField("info.REF");
					requestBuilder.addField("isIndel");
					requestBuilder.addField("info.Category");
					requestBuilder.addField("info.state");
					//Boolean query builder instance for the search value.
					BoolQueryBuilder boolQueryBuilder = QueryBuilders
							.boolQuery();
					
					//Append chromosome value to the search query 
					boolQueryBuilder.must(QueryBuilders.matchPhraseQuery("chrom",argsMap.get("CHROM")));

					
					ScriptFilterBuilder scriptFilterBuilder =null;
					
					boolean hasSNPChecked=(boolean) argsMap.get("snp");
					boolean hasINDELChecked=(boolean) argsMap.get("indel");
					//set script to fetch data either for snp or indel or for both
					if(hasSNPChecked && !hasINDELChecked){
						 scriptFilterBuilder = FilterBuilders.scriptFilter("alt=_source.info.ALT;ref=_source.info.REF;alt.length()==ref.length()");
					}else if(!hasSNPChecked && hasINDELChecked){
						 scriptFilterBuilder = FilterBuilders.scriptFilter("alt=_source.info.ALT;ref=_source.info.REF;alt.length()!=ref.length()");
					}else if(!hasSNPChecked && !hasINDELChecked){
						return predicateList;
					}
					
					//get the selected categorization.
					String categorizationUsed=(String) argsMap.get("selectedCategorization");
					
					//include No Category when it is requested.
					if((boolean) argsMap.get("noCategory") && !categorizationUsed.endsWith("No Category") && !categorizationUsed.trim().isEmpty()){
						categorizationUsed=categorizationUsed+","+"No Category";
					}
					
					// Only the trailing "No Category" is dropped; the other categorizations stay.
					if(!(boolean) argsMap.get("noCategory") && categorizationUsed.endsWith("No Category")){
						categorizationUsed=categorizationUsed.replaceAll(",?No Category$", "");
					}
					
					//sample id per template define sample id for particular template.
					Map<String, String> sampleIdPerTemplate=new HashMap<>();
						//get all the sample id per template
					if(!categorizationUsed.trim().isEmpty())
					sampleIdPerTemplate=getSampleIdPerTemplate(categorizationUsed.split(","));
					
					String categoryForCategorizationUsed="";
					if(argsMap.get("allCategory")!=null){
						categoryForCategorizationUsed=(String) argsMap.get("allCategory");
					}
					
					BoolFilterBuilder boolFilterBuilder = FilterBuilders
							.boolFilter();
					if ((boolean) argsMap.get("SEARCH_VARIANT_ONLY_IN_SIGNOFF_RECORD")) {
						boolean isSignedOff = true;
						boolFilterBuilder.must(FilterBuilders.termFilter("isSignedOff", isSignedOff));
					}

					long intervalStart;
					long intervalEnd;
					
					boolean excludeCategoryCriteria =(boolean)argsMap.get("excludeCategoryCriteria");
					
					intervalStart = Long.parseLong((String)argsMap.get("IntervalStart"));
					intervalEnd = Long.parseLong((String)argsMap.get("IntervalEnd"));
					
					// rangeFilter bounds are inclusive, so pos must lie in [intervalStart,
					// intervalEnd]. A missing or non-numeric bound throws and the method returns
					// null.
					boolFilterBuilder.must(FilterBuilders.rangeFilter("pos").from(intervalStart).to(intervalEnd));
					boolFilterBuilder.mustNot(FilterBuilders.termFilter("state","deleted"));
					// Unless suppressed rows are requested, rows with info.Suppress true are
					// excluded.
					if (!((boolean) argsMap.get("suppressed"))) {
						boolFilterBuilder.mustNot(FilterBuilders.termFilter(infoFieldQualifier+"Suppress",true));
					}
					
					List<String> sampleIdListAddedToReport=new ArrayList<>();
					if(categorizationUsed.isEmpty() || categorizationUsed.contains("No Category")){
					IGPRFactory igprFactory = MostUsedBeans.getIgprFactoryInstance();
					IGPREntityDao entityDao= igprFactory.getGPREntityDao("JobDao");
					sampleIdListAddedToReport=(List<String>) entityDao.getEntityData(null, "GET_ADDED_VCF_SAMPLE_ID", new HashMap<>());
					// Samples added to a report are accepted only outside sign-off-only and simple
					// searches. The ADDED_SAMPLED_JOB marker makes passCategoryFilter accept them.
					if(!(boolean) argsMap.get("SEARCH_VARIANT_ONLY_IN_SIGNOFF_RECORD") && sampleIdListAddedToReport!=null && !(boolean) argsMap.get("isSimpleSearch")){
						for (String sampleId : sampleIdListAddedToReport) {
							sampleIdPerTemplate.put(sampleId, "ADDED_SAMPLED_JOB");
						}
					}
					
					}
					
					// The post filter is evaluated on every document of the index, so the script,
					// which needs info.ALT and info.REF, must only see this type's documents.
					boolFilterBuilder.must(FilterBuilders.typeFilter(getType()));
					if(scriptFilterBuilder!=null)
					boolFilterBuilder.must(scriptFilterBuilder);
					
					// These are saved before the sample-id should clauses are added below. Because
					// the same object is stored, those clauses end up in the saved filter too.
					prevBoolFilterBuilder = boolFilterBuilder;
					prevBoolQueryBuilder = boolQueryBuilder;
					for (String sampleId : sampleIdPerTemplate.keySet()) {
						MatchQueryBuilder sampleIdFilterBuilder=QueryBuilders.matchQuery("sampleID",sampleId);
						boolFilterBuilder.should(FilterBuilders.orFilter(FilterBuilders.queryFilter(sampleIdFilterBuilder)));
					}
					requestBuilder.setQuery(boolQueryBuilder).setPostFilter(
							boolFilterBuilder);
					//search for all the records for particular simple search.
					scrollResp = requestBuilder.execute().actionGet();
					do {
						scrollResp = getClient()
								.prepareSearchScroll(scrollResp.getScrollId())
								.setScroll(new TimeValue(6000000)).execute()
								.actionGet();
							for (SearchHit hit : scrollResp.getHits()) {	
								if (hit != null) {
									// The first sampleID value is the key used for the template
									// lookup.
									String actual = ((String)hit.fields().get("sampleID").getValues().get(0));
									SearchHitField categoryField=hit.fields().get("info.Category");
									// In sign-off-only simple searches, hits from samples added to
									// a report are dropped. The list is non-empty only when it was
									// fetched above.
									if(((boolean) argsMap.get("SEARCH_VARIANT_ONLY_IN_SIGNOFF_RECORD")) && ((boolean) argsMap.get("isSimpleSearch")) && sampleIdListAddedToReport.indexOf(actual)!=-1){
										continue;
									}
									SearchHitField stateFiled=hit.fields().get("info.state");
										String state=null;
										if(stateFiled!=null){
											state=(String) stateFiled.getValue();
										}
										if(categoryField!=null){
											String catgory=(String) categoryField.getValues().get(0);
											
											// A hit with a category is kept if category checks are
											// off, if it passes the category filter, or if its
											// state is Added. A hit without info.Category is
											// always kept.
											if(excludeCategoryCriteria || passCategoryFilter(sampleIdPerTemplate,categoryForCategorizationUsed,actual,catgory) || (state!=null && state.equalsIgnoreCase("Added")) ){
											// Example: "s1,12345,A,G,false", made of sample, pos,
											// REF, ALT and isIndel. Identical strings are added
											// only once.
											actual += ","+hit.fields().get("pos").getValues().get(0) + "";
											actual += ","+ hit.fields().get("info.REF").getValues().get(0) + "";
											actual += "," + hit.fields().get("info.ALT").getValues().get(0)+ "";
											actual += "," + hit.fields().get("isIndel").getValues().get(0)+ "";
											if (!predicateList.contains(actual)) {
												predicateList.add(actual);
												}
											}
										}else{
											actual += ","+hit.fields().get("pos").getValues().get(0) + "";
											actual += ","+ hit.fields().get("info.REF").getValues().get(0) + "";
											actual += "," + hit.fields().get("info.ALT").getValues().get(0)+ "";
											actual += "," + hit.fields().get("isIndel").getValues().get(0)+ "";
											if (!predicateList.contains(actual)) {
												predicateList.add(actual);
												}
										}
									}
							}
					} while (scrollResp.getHits().hits().length != 0);
					
					return predicateList;
					
				}

			}

			// Shared by the pos, NON_SUPPRESSED_ROWS, POSITION and moved/added branches, whose
			// requests all use SCAN. A column name that matches no branch leaves the request
			// without a query, so every document of the type is read.
			scrollResp = requestBuilder.execute().actionGet();

			do {
				scrollResp = getClient()
						.prepareSearchScroll(scrollResp.getScrollId())
						.setScroll(new TimeValue(6000000)).execute().actionGet();

				for (SearchHit hit : scrollResp.getHits()) {
					if (hit != null) {
						CustomVcfEntry vcfEntry = (CustomVcfEntry) ElasticSearchUtil.createObjectFromJSON(
										hit.getSourceAsString(), null, CustomVcfEntry.class);
						variantList.add(vcfEntry);
					}

				}

			} while (scrollResp.getHits().hits().length != 0);

			return variantList;
		} catch (Exception e) {
			// Cluster unavailability is passed on to the caller. Any other failure, including a
			// missing or non-Boolean argsMap value hit by a cast, ends in a null return.
			if(e instanceof NoNodeAvailableException){
				throw (NoNodeAvailableException) e;
			}
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * This method updates the variant records for particular sample. It
	 * will set all the field which are passed to method and set it into the
	 * ElasticSearch index.
	 * 
	 * @param entityID
	 * @param propertyName
	 * @param propertyValue
	 * @param propsMap
	 * @return boolean
	 */
	@Override
	public boolean updateEntityData(String entityID, String propertyName, Object propertyValue, Map<Object, Object> propsMap) {
		
		try {
			
			if (propertyName.equalsIgnoreCase("UPDATE_CUSTOM_VCF_ENTRY")) {
				// Expected as "<chrom without chr>,<pos>", e.g. "7,55249071" searches chrom "chr7"
				// at pos 55249071. A non-numeric pos throws and the method returns false.
				String[] metaData = propertyValue.toString().split(",");
				
				SearchRequestBuilder requestBuilder;
				MatchQueryBuilder sampleIdQueryBuiler = new MatchQueryBuilder("sampleID",entityID.toLowerCase());
				sampleIdQueryBuiler.type(MatchQueryBuilder.Type.PHRASE);
				requestBuilder = getClient()
						.prepareSearch(getIndex())
						.setTypes(getType())
						.setQuery(QueryBuilders
								.boolQuery()
								.must(sampleIdQueryBuiler)
								.must(new MatchQueryBuilder(
										"chrom", "chr"
												+ metaData[0]))
								.must(new TermQueryBuilder(
										"pos",
										Integer.valueOf(metaData[1]))))
						.addFields("")
						.setSearchType(SearchType.QUERY_AND_FETCH);

				SearchResponse searchResponse = requestBuilder
						.execute().actionGet();
				SearchHits searchHits = searchResponse.getHits();

				SearchHit[] hits = searchHits.hits();
				if (hits.length > 0) {
					// Only the first matching document is updated.
					String elsticSearchId = hits[0].getId();
					if(propsMap.containsKey("INTERPRETATION")){
						
						// A null interpretation is stored as the text "null".
						String value = String.valueOf((String) propsMap.get("INTERPRETATION"));
						// value is passed as script parameter so it cannot alter the script
						getClient().prepareUpdate(getIndex(), getType(), elsticSearchId)
								.setScript("ctx._source.interpretation=interpretation", ScriptService.ScriptType.INLINE)
								.addScriptParam("interpretation", value).execute().actionGet();
						// Removed so the loop below does not also write it into info.
						propsMap.remove("INTERPRETATION");
					}
					for (Map.Entry<Object, Object> prop : propsMap.entrySet()) {
						String field = prop.getKey().toString();
						Object value = prop.getValue();
						// Strings and Category are stored as text. Other values keep their own
						// type.
						if (value instanceof String || prop.getKey().equals("Category")) {
							// Each property is a separate update request, so a failure part-way
							// leaves the earlier fields written.
							getClient().prepareUpdate(getIndex(), getType(), elsticSearchId)
									.setScript("ctx._source.info[field]=value", ScriptService.ScriptType.INLINE)
									.addScriptParam("field", field)
									.addScriptParam("value", value.toString()).execute().actionGet();
						} else {
							getClient().prepareUpdate(getIndex(), getType(), elsticSearchId)
									.setScript("ctx._source.info[field]=value", ScriptService.ScriptType.INLINE)
									.addScriptParam("field", field)
									.addScriptParam("value", value).execute().actionGet();
						}
					}
				}

			} else if (propertyName.equalsIgnoreCase("UPDATE_RECORD_STATUS")) {
				
				SearchRequestBuilder requestBuilder;
				MatchQueryBuilder sampleIdQueryBuiler = new MatchQueryBuilder("sampleID",entityID.toLowerCase());
				sampleIdQueryBuiler.type(MatchQueryBuilder.Type.PHRASE);
				
				requestBuilder = getClient()
						.prepareSearch(getIndex())
						.setTypes(getType())
						.setQuery(QueryBuilders.boolQuery().must(sampleIdQueryBuiler))
						.addFields("")
						.setSize(10000)
						.setSearchType(SearchType.SCAN)
						.setScroll(new TimeValue(6000000));

				SearchResponse scrollResp = requestBuilder
						.execute().actionGet();
				// A string becomes true only for "true" in any case, after trimming. Any other
				// string becomes false, and a non-string value is stored unchanged.
				final Object signedOffValue = propertyValue instanceof String
						? Boolean.valueOf(((String) propertyValue).trim())
						: propertyValue;
				do {
					scrollResp = getClient()
							.prepareSearchScroll(scrollResp.getScrollId())
							.setScroll(new TimeValue(6000000)).execute()
							.actionGet();
					// The updates of one page run concurrently on a parallel stream. The next page
					// is requested only after all of them have returned.
					StreamSupport.stream(scrollResp.getHits().spliterator(), true).forEach(hit -> {					
						if (hit != null) {
							String id = hit.getId();
							getClient()
									.prepareUpdate(getIndex(), getType(), id)
									.setScript("ctx._source.isSignedOff=isSignedOff", ScriptService.ScriptType.INLINE)
									.addScriptParam("isSignedOff", signedOffValue)
									.execute().actionGet();
						}
						});

				} while (scrollResp.getHits().hits().length != 0);

			} else if (propertyName.equalsIgnoreCase("UPDATE_RECORD_STATE")) {
				
				SearchRequestBuilder requestBuilder;
				MatchQueryBuilder sampleIdQueryBuiler = new MatchQueryBuilder("sampleID",entityID.toLowerCase());
				sampleIdQueryBuiler.type(MatchQueryBuilder.Type.PHRASE);
				requestBuilder = getClient()
						.prepareSearch(getIndex())
						.setTypes(getType())
						.setQuery(QueryBuilders.boolQuery().must(sampleIdQueryBuiler))
						.addFields("")
						.setSize(10000)
						.setSearchType(SearchType.SCAN)
						.setScroll(new TimeValue(6000000));

				SearchResponse scrollResp = requestBuilder
						.execute().actionGet();
				do {
					scrollResp = getClient()
							.prepareSearchScroll(scrollResp.getScrollId())
							.setScroll(new TimeValue(6000000)).execute()
							.actionGet();

						for (SearchHit hit : scrollResp.getHits()) {
							if (hit != null) {
								String id = hit.getId();
								getClient()
								.prepareUpdate(getIndex(), getType(), id)
								.setScript(
										"ctx._source.state=state",
										ScriptService.ScriptType.INLINE)
								.addScriptParam("state", String.valueOf(propertyValue)).execute().actionGet();
							}

						}
					

				} while (scrollResp.getHits().hits().length != 0);

			}

			// Also returned when no document matched or the property name is not one of the
			// handled ones.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/*
	 * This method used to get all the sampleId's for particular template used. 
	 */
	private Map<String,String> getSampleIdPerTemplate(String[] categorizationUsed)
	{
		// A LinkedHashMap keeps the order of first insertion. A key seen again under a later
		// category takes that category.
		Map<String, String> sampleTemplateMap= new LinkedHashMap<>();
		for(int i=0;i<categorizationUsed.length;i++){
			String category=categorizationUsed[i];
			//Get igpr factory instance 
			IGPRFactory igprFactory = MostUsedBeans.getIgprFactoryInstance();
			IGPREntityDao methodDao = igprFactory.getGPREntityDao("AnalysisMethodDao");
			IGPREntityDao jobDao=igprFactory.getGPREntityDao("JobDao");
			
			Object object;
			//check if categorization=No Categroy fetch all the analysismethod for the without categorization else fetch for categorization used 
			if(!category.equals("No Category")){
				// Returns the workflow ids of the given categorization, or of methods without a
				// categorization when the category is "No Category".
				object=methodDao.getEntityData(category, "GET_WORKFLOW_ID_FOR_CATEGORIZATION", new HashMap<>());
			}else{
				object=methodDao.getEntityData(null, "GET_WORKFLOW_ID_FOR_WITHOUT_CATEGORIZATION", new HashMap<>());
			}
			
			if(object!=null){
				List<String> idList=(List<String>) object;
				if(idList instanceof  List<?>){	
					//contain all the analysis method name.
					List<List<String>> analysisMethodNameList = new ArrayList<>();
					//get all the analysis method name 
					for (String id : idList) {
					object=methodDao.getEntityData(id, "GET_ANALYSIS_METHOD_NAME_FROM_GPR_WORKFLOW", new HashMap<>());
					if(object!=null)
						analysisMethodNameList.add((List<String>) object);
					}
					for (int count=0;count<analysisMethodNameList.size();count++) {
					
						List<String> analysisMethod=analysisMethodNameList.get(count);
						// Element 0 is the analysis method name and element 1 is its type.
						String name=analysisMethod.get(0);
						String type=analysisMethod.get(1);
						object=jobDao.getEntityData(name, "GET_JOB_ID_FROM_JOB_SUMMARY_TABLE", new HashMap<>());
						if(object!=null){
							List<String> jobIdList=(List<String>) object;
							for (String id : jobIdList) {
								//other analysis method types map the job id directly
								if(!type.equalsIgnoreCase("SINGLE_SAMPLE_ANALYSIS_METHOD") && !type.equalsIgnoreCase("CNV_ANALYSIS_METHOD")){
									sampleTemplateMap.put(id, category);
								}else{
									//get sampleId from the sampleproperties for the case of the single sample and CNV analysis method
									object=jobDao.getEntityData(id, "GET_SAMPLE_ID_FROM_SAMPLE_PROPERTIES",new HashMap<>());
									String sampleName=(String) object;
									// Jobs whose sample name is blank are left out.
									if(!sampleName.trim().isEmpty())
									sampleTemplateMap.put(sampleName, category);
								}
							}
								
						}
					}
					
				}
				
			}
		}
		
		return sampleTemplateMap;
	}
	
	private boolean passCategoryFilter(Map<String, String> sampleIdPerTemplate, String categoryForCategorizationUsed,
			String sampleId,String catgory) {
		
		String categorizationUsed=sampleIdPerTemplate.get(sampleId);
		
		// A sample with no template entry never passes. A sample that maps to the
		// ADDED_SAMPLED_JOB marker or to "No Category" always passes.
		if(categorizationUsed==null){
			return false;
		}
		
		if(categorizationUsed.equals("ADDED_SAMPLED_JOB") || categorizationUsed.equals("No Category")){
			return true;
		}else{
			
			try {
				Integer.parseInt(catgory);
				// Compared with each comma-separated category, so "1" does not pass on "10".
				return Arrays.asList(categoryForCategorizationUsed.split(",")).contains(catgory);
			} catch (NumberFormatException e) {
				//category given by name: map it to its index in the categorization
				catgory=GenePanelUtility.convertVCFCharsTONormal(catgory);
				List<String> allCategory=PipelineUtil.getCategoryNames(categorizationUsed);
				if(allCategory.contains(catgory)){
					// A name found in the categorization is replaced by its position as text, e.g.
					// the third name becomes "2". A name that is not found is tested as it stands.
					catgory=allCategory.indexOf(catgory)+"";
				}
				return Arrays.asList(categoryForCategorizationUsed.split(",")).contains(catgory);
			}
		}

	}

	/**
	 * This method look for variants related to a given sample id and delete all
	 * the related documents.
	 * 
	 * @param entityID
	 */
	public void deleteEntityByID(String entityID) {
		try {
			SearchResponse scrollResp = (SearchResponse) getEntityByID(entityID);
			do {
				// getEntityByID returns null on failure, and then there is nothing to delete.
				if(scrollResp==null){
					return;
				}
				System.out.println(" scrollResp.getHits() "
						+ scrollResp.getHits().getTotalHits());
				for (SearchHit hit : scrollResp.getHits()) {
					if (hit != null) {
						DeleteRequestBuilder request = getClient()
								.prepareDelete(getIndex(), getType(), hit.getId());
						request.execute().actionGet();
					}
				}
				scrollResp = getClient()
						.prepareSearchScroll(scrollResp.getScrollId())
						.setScroll(new TimeValue(6000000)).execute()
						.actionGet();
			} while (scrollResp.getHits().hits().length != 0);
			clearScroll(scrollResp);
		} catch (Exception e) {
			// A failed scroll or delete reaches the caller, as entries may remain.
			e.printStackTrace();
			throw e;
		}

	}


}
