/*
 * Annotates VCF variants with ClinVar records stored in Elasticsearch. getAnnotations builds a
 * bool query and an optional bool filter through getBoolFilterBuilder and get, then runs a
 * scan-and-scroll search in findNew. findNew keeps only hits that have a sequence location on the
 * variant's chromosome overlapping its position. Mapped fields from those hits are merged into one
 * comma-joined string per output column. Client, index, collection, column mappings, annotated
 * columns, query columns and attribute mapping must be set before getAnnotations, and
 * setAttributeInternalMapping must come before setAnnotationVersion so the V3 key rename has a
 * mapping to act on.
 */
package com.telvizo.variants.annotators;

import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.mutation.steps.annotations.IAnnotatorInfo;
import com.telvizo.util.ElasticSearchAnnotationUtil;
import com.telvizo.utils.CustomList;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;

public class ClinVarElasticSearchAnnotator extends AbstractElasticSearchAnnotator implements IAnnotatorInfo {
	/**
	 * Used both as the marker searched for in a column mapping's target name and as the text
	 * searched for inside the nested cross-reference entries.
	 */
	private static final String dbSNP = "dbSNP";
	/**
	 * Prefix put before the dbSNP ID to form the rsId value.
	 */
	private String rs = "rs";
	/**
	 * Source path of the location entries; findNew uses it to match hits to the variant, and
	 * getAnnotations drops it so it never becomes an output column.
	 */
	private static final String SEQUENCE_LOC="ReferenceClinVarAssertion.MeasureSet.Measure.SequenceLocation";

	/**
	 * Keys are attribute names searched for inside nested entries; each value is
	 * "outputColumn,fieldName", and the two parts are split on the comma in getAnnotations.
	 */
	private Properties attributeInternalMapping;

	/**
	 * Arguments are host, port and VCF path, in that order; the call order below is the order the
	 * annotator needs.
	 */
	public static void main(String[] args) {
		Date startTime=new Date();
		ClinVarElasticSearchAnnotator annotator = new ClinVarElasticSearchAnnotator();
		Client client = new TransportClient().addTransportAddress(new InetSocketTransportAddress(args[0], Integer.valueOf(args[1])));
		annotator.setClient(client);
		// Replaced by setAnnotationVersion whenever the util returns a non-empty index for the
		// build and version.
		annotator.setIndex("surecall");
		annotator.setCollectionName("ClinVarAnnotations");
		// Output slots of getAnnotations follow this order exactly.
		String[] annotatedColumnNames = { "rsId", "PUBMED_CITATIONS", "CLINICAL_SIGNIFICANCE", "ALLELE_ORIGIN", "GLOBAL_MAF", "HGVS" };
		annotator.setAnnotatedColumns(annotatedColumnNames);
		Properties attributeMapping = new Properties();
		Properties columnMappings = new Properties();
		try {
			// A load failure is only printed, so the run continues with empty mappings.
			attributeMapping.load(new FileReader("src/main/resources/config/AttributeInternalMapping.properties"));
			columnMappings.load(new FileReader("src/main/resources/config/ClinVarAnnotationsColumnMapping.properties"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Must come before setAnnotationVersion, which renames a key in this same Properties
		// object for V3.
		annotator.setAttributeInternalMapping(attributeMapping);
		annotator.setAnnotationVersion("hg19","V3");
		annotator.setColumnMappings(columnMappings);
		//Set the query
		Map<String, String> map = new HashMap<String, String>();
		// A non-blank value is matched literally; a blank value means the term is taken from the
		// VCF entry through get.
		map.put("ReferenceClinVarAssertion.MeasureSet.Measure.SequenceLocation.Assembly", "grch37");
		map.put("ReferenceClinVarAssertion.MeasureSet.Measure.SequenceLocation.Chr", "");
		map.put("ReferenceClinVarAssertion.MeasureSet.Measure.SequenceLocation.start", "");
		annotator.setColumnsToFormQuery(map);
		List<VcfEntry> vcfEntryList=readVCFFile(args[2]);
		for (VcfEntry vcfEntry : vcfEntryList) {
			// Only SNPs are looked up; other entries are skipped silently.
			if(vcfEntry.isSnp()){
				String[] annotations = annotator.getAnnotations(vcfEntry);
				if(annotations!=null){
					List<String> asList = Arrays.asList(annotations);
					// Prints a one-based position by adding 1 to the entry start.
					System.out.println((vcfEntry.getStart()+1)+":"+asList);
				}
			}
		}
		System.out.println(startTime);
		System.out.println(new Date());
	}

	/**
	 * Projection order follows the Properties key set, which has no fixed order; find depends on
	 * the element at index 1.
	 */
	private ArrayList<String> getProjectionList() {
		ArrayList<String> projection = new ArrayList<String>();
		for (Object columnName : getColumnMappings().keySet()) {
			projection.add((String) columnName);
		}

		return projection;
	}

	/**
	 * Besides storing the version, this may switch the index, and for V3 it renames the "HGVS,
	 * genomic, top level" attribute to the same key with ", previous" appended. The rename changes
	 * the shared Properties in place, so a second V3 call finds no key left to rename.
	 */
	@Override
	public void setAnnotationVersion(String genomeBuild, String annotationVersion) {
		this.annotationVersion = annotationVersion;
		String annotationIndex = ElasticSearchAnnotationUtil.getAnnotationIndex(genomeBuild, annotationVersion);
		if (annotationIndex != null && !annotationIndex.isEmpty()) {
			setIndex(annotationIndex);
		}
		if(annotationVersion.equalsIgnoreCase("V3")){
			Properties attributeMapping = getAttributeInternalMapping();
			String key="HGVS, genomic, top level";
			if(attributeMapping!=null && attributeMapping.containsKey(key)){
				Object remove = attributeMapping.remove(key);
				attributeMapping.put(key+", previous", remove);
			}
		}
	}

	/**
	 * Sorts each query column into a query term or a filter clause. With main's map, Assembly
	 * becomes a query term "grch37", Chr becomes a query term holding the lowercased chromosome,
	 * and start becomes a term filter on the entry start. The result is null if no entry reaches
	 * the filter branch.
	 */
	@Override
	public BoolFilterBuilder getBoolFilterBuilder(VcfEntry vcfEntry, BoolQueryBuilder boolQuery) {
		BoolFilterBuilder boolFilter = null;
		for (Iterator<Entry<String, String>> iterator = getColumnsToFormQuery().entrySet().iterator(); iterator.hasNext();) {
			Entry<String, String> entry = iterator.next();
			String key = entry.getKey();
			// Null for keys that mention none of chr, start or stop, such as Assembly.
			Object object = get(key, vcfEntry);
			// A blank value on a non-start key puts the VCF-derived value into the scored query.
			if (entry.getValue().trim().isEmpty() && !key.toLowerCase().contains("start")) {
				boolQuery.must(new TermQueryBuilder(key, object));
			} else {

				if (boolFilter == null) {
					boolFilter = FilterBuilders.boolFilter();
				}

				// Matching is by substring on the configured value, and "lt" is tested before
				// "gt", so a value containing both gives an lte range.
				if (entry.getValue().contains("lt")) {
					boolFilter.must(FilterBuilders.rangeFilter(key).lte(object));
				} else if (entry.getValue().contains("gt")) {
					boolFilter.must(FilterBuilders.rangeFilter(key).gte(object));
				} else if (key.toLowerCase().contains("start") && entry.getValue().trim().isEmpty()) {
					boolFilter.must(FilterBuilders.termFilter(key, object));
				} else {
					// A non-blank value that names no range is used as a literal term in the
					// query, not the filter.
					boolQuery.must(new TermQueryBuilder(key, entry.getValue()));
				}

			}
		}
		return boolFilter;
	}

	/**
	 * Returns one string per annotated column, with null where a column has no data. The result is
	 * null when the cluster has no reachable node.
	 */
	public String[] getAnnotations(VcfEntry vcfEntry) {
		String[] values = null;
		List<Map<String, Object>> annotationCursor;
		try {
	
		BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
		BoolFilterBuilder boolFilter = getBoolFilterBuilder(vcfEntry, boolQuery);
		ArrayList<String> projectionQuery = getProjectionList();
		annotationCursor = findNew(boolQuery, boolFilter, projectionQuery,vcfEntry);

		Map<String, String> annotationDataMap = new HashMap<String, String>();
		// Seeded with a blank so the equalsIgnoreCase check below always has a non-null value to
		// compare.
		annotationDataMap.put("PUBMED_CITATIONS", "");
		for (Map<String, Object> annotation : annotationCursor) {
			// A copy is taken so that removing the location path does not alter the shared column
			// mappings.
			Properties column = (Properties) getColumnMappings().clone();
			column.remove(SEQUENCE_LOC);
			for (Entry<Object, Object> columnMappingEntry : column.entrySet()) {
					Object annotationValue = annotation.get(columnMappingEntry.getKey());
					String value=columnMappingEntry.getValue().toString();
					// Null or empty values produce no output for that column.
					if(annotationValue==null || String.valueOf(annotationValue).isEmpty()){continue;}
					// For targets marked Ignore, the nested list is scanned for each internal
					// attribute, and HGVS attributes are collected separately from the rest.
					if(value.toLowerCase().contains("Ignore".toLowerCase())){
						List<HashMap> line=null;
						try {
							// This cast checks only that the value is a List; a lone map throws
							// ClassCastException and is wrapped into a one-element list in the
							// catch.
							line = (List<HashMap>) annotationValue;
						} catch (Exception e) {
							line = new ArrayList<HashMap>();
							if(annotationValue instanceof HashMap){
								line.add((HashMap) annotationValue);
							}
						}
						String data=null;
						CustomList list=new CustomList();
						for (Entry<Object, Object> entry : getAttributeInternalMapping().entrySet()) {
							data=null;
							String key = (String) entry.getKey();
							// The configured value is split into output column at index 0 and the
							// field to read at index 1.
							String[] splitVal=entry.getValue().toString().split(",");
							// Presence is tested on the printed form of the whole list, so a key
							// matches wherever it appears as text.
							if (line.toString().contains(key)) {
									// HGVS attributes add an empty slot when nothing is found,
									// which keeps the list positions aligned with the attribute
									// order.
									data=(String) getDatafromMap(line,key,splitVal[1]);
									if (key.contains("HGVS")) {
										if (data != null)
											list.add("" + data);
										else
											list.add("");
										continue;
									}
							}else{
								if (key.contains("HGVS")){list.add("");continue;}
							}
							 // A null data value is ignored by addEntry.
							 addEntry(annotationDataMap, splitVal[0], data);
							
						}
						// Only the first alternate allele is used to decide whether the HGVS text
						// is kept.
						addHGVSEntry(annotationDataMap, list.toString(), vcfEntry.getAlts()[0]);
						
					}else if (value.toLowerCase().contains(dbSNP.toLowerCase())) {
						List<HashMap> line=null;
						try {
							line = (List<HashMap>) annotationValue;
						} catch (Exception e) {
							line = new ArrayList<HashMap>();
							if(annotationValue instanceof HashMap){
								line.add((HashMap) annotationValue);
							}
						}
						String data=null;
						// When no entry mentions dbSNP, data stays null and nothing is added for
						// rsId.
						if(line.toString().contains(dbSNP)){
							data="";
							data = rs + getDatafromMap(line, dbSNP, "ID");
						}
						addEntry(annotationDataMap, "rsId", data);
						data=null;
					}else{
						
						if(value.equalsIgnoreCase("PUBMED_CITATIONS")){
							// Citations are reduced to a flag: any hit with a non-empty citation
							// value sets "1".
							if(!annotationDataMap.get("PUBMED_CITATIONS").equalsIgnoreCase("1"))
								annotationDataMap.put("PUBMED_CITATIONS", "1");
						}else{
						addEntry(annotationDataMap, value, annotationValue);
						}
					}
			}
		}
		
			// Slot i receives the merged value for annotatedColumns[i]; blank values leave the
			// slot null, as PUBMED_CITATIONS does when no hit had citations.
			String[] newValues= new String[annotatedColumns.length];
			int count=0;

			if (annotationDataMap.size() > 0) {
				for (String column : annotatedColumns) {
					String value=annotationDataMap.get(column);
					if(value!=null && !value.trim().isEmpty()){
						newValues[count]=value;
					}
					count++;
				}
			}else{
				newValues=null;
			}
			values = newValues;
		} catch (NoNodeAvailableException e) {
			e.printStackTrace();
		}

		return values;
	}
	/**
	 * Returns actualKey from the first map whose printed form contains value, or null. When an
	 * element is itself an ArrayList, only that nested list is searched and its result is returned
	 * even if null, so later elements are not examined.
	 */
	private static Object getDatafromMap(List<HashMap> dataList,String value,String actualKey) {
		for (Object collection : dataList) {
			if(collection instanceof ArrayList){
				ArrayList list=(ArrayList)collection;
				return getDatafromMap(list, value, actualKey);
			}
			HashMap hashMap = (HashMap)collection;
			if(hashMap.toString().contains(value)){
				return hashMap.get(actualKey);
			}
		}
		return null;
	}

	/**
	 * Merges values into a comma-joined, case-insensitively de-duplicated string. Example:
	 * existing "Pathogenic" plus "pathogenic,Benign" gives "Pathogenic,Benign". List elements and
	 * comma-separated tokens are each merged one by one.
	 */
	private static void addEntry(Map<String, String> annotationDataMap, Object key, Object annotation) {
		if(annotation!=null){
		List list=new ArrayList();
		if(annotation instanceof List){
			list=(List) annotation;
		}else{
			list.add(annotation);
		}
		for (Object annotationValue : list) {
			String[] splitNewTokens = String.valueOf(annotationValue).split(",");
			for (String newValue : splitNewTokens) {
				
				if (annotationDataMap.get(key) != null) {
					String previousValue = annotationDataMap.get(key);
					StringBuilder stringBuilder = new StringBuilder(previousValue);
					String[] split = stringBuilder.toString().split(",");
					boolean valueAlreadyExists = false;
					for (String s : split) {
						if (newValue.equalsIgnoreCase(s)) {
							valueAlreadyExists = true;
						}
					}
					if (!valueAlreadyExists) {
						stringBuilder.append(",");
						stringBuilder.append(newValue);
					}

					newValue = new String(stringBuilder);
				}
				// With no earlier value, a blank token is not stored.
				if (newValue != null && !newValue.trim().isEmpty()) {
					annotationDataMap.put((String) key, newValue);
				}
			}

		}
		}
	}

	/**
	 * Adds the HGVS text only when its allele matches the given alternate allele, and appends it
	 * unless the stored value already contains it, ignoring case.
	 */
	private static void addHGVSEntry(Map<String, String> annotationDataMap, String annotationValue, String allele) {
		String previousValue;

		if (annotationValue != null) {
			// Only the first '>' in the text is examined, so for a joined list the first entry
			// decides.
			if (getAlleleFromNCBIAnnotation(annotationValue).contains(allele)) {
				if (annotationDataMap.get("HGVS") != null) {
					previousValue = annotationDataMap.get("HGVS");
					StringBuilder stringBuilder = new StringBuilder(previousValue);
					if (!StringUtils.containsIgnoreCase(previousValue, annotationValue)) {
						stringBuilder.append(",");
						stringBuilder.append(annotationValue);
					}
					annotationValue = new String(stringBuilder);
				}
				if (annotationValue != null && !annotationValue.trim().isEmpty()) {
					annotationDataMap.put("HGVS", annotationValue);
				}
			}
		}
	}

	/**
	 * Returns the single character after the first '>'. For example, "c.76A>T" gives "T"; with no
	 * '>', index is -1 and the first character is returned.
	 */
	private static String getAlleleFromNCBIAnnotation(String line) {
		int index = line.indexOf(">");
		return line.substring(index + 1, index + 2);
	}

	/**
	 * Reads stored fields instead of _source and keeps one map per hit. A hit whose locations do
	 * not match still adds an empty map.
	 */
	public List<Map<String, Object>> find(QueryBuilder query, FilterBuilder filter, ArrayList<String> projectionQuery,VcfEntry entry) {
		String collectionName = getCollectionName();
		if (getAnnotationVersion() != null) {
			collectionName += "_" + getAnnotationVersion();
		}
		// SCAN returns no hits in its first response, only a scroll id, so hits are read only from
		// the scroll calls below; the 600000 ms keep-alive is ten minutes.
		SearchRequestBuilder setQuery = getClient().prepareSearch(getIndex()).setTypes(collectionName).setSize(100).setSearchType(SearchType.SCAN)
				.setScroll(new TimeValue(600000)).setQuery(query).setPostFilter(filter).addFields(projectionQuery.toArray(new String[projectionQuery.size()]));

		SearchResponse scrollResp = setQuery.execute().actionGet();
		Map<String, Object> basicObjects;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		do {
			// Each round fetches the next page; the loop ends when a page comes back empty.
			scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId()).setScroll(new TimeValue(600000)).execute().actionGet();

			for (SearchHit hit : scrollResp.getHits()) {
				if (hit != null) {
					Map<String, SearchHitField> fields = hit.getFields();
					if (fields != null) {
						basicObjects = new HashMap<String, Object>();
						// Assumes the projected field at index 1 holds the location entries.
						SearchHitField fieldValue = fields.get(projectionQuery.get(1));
						int indexloc=-1;
						if(fieldValue.getValues().get(0) instanceof ArrayList){ 
							ArrayList arrayList=(ArrayList)fieldValue.getValues().get(0);
							for (int i = 0; i < arrayList.size(); i++) {
							 	
								// A location matches when one of its values equals the chromosome
								// name exactly and its start..stop range overlaps the entry's
								// start..end.
								HashMap map=(HashMap)arrayList.get(i);
								if (map.containsValue(entry.getChromosomeName()) && Integer.parseInt("" + map.get("start")) <= entry.getEnd()
										&& Integer.parseInt("" + map.get("stop")) >= entry.getStart()) {
									indexloc=i;
									break;
								} 	
							}  
						} else{
							HashMap map=(HashMap)fieldValue.getValues().get(0);
							if(map.containsValue(entry.getChromosomeName())&& Integer.parseInt("" +map.get("start")) <= entry.getEnd() && Integer.parseInt("" + map.get("stop")) >= entry.getStart()){
								indexloc=0;
							}
						}
						// For list-valued fields, the element at the matched location index is
						// taken when that element is itself a list, so the values line up with the
						// matched location.
						if(indexloc!=-1){
							for (Entry<String, SearchHitField> searchHitField : fields.entrySet()) {	
								if(!SEQUENCE_LOC.equalsIgnoreCase(searchHitField.getKey())){
									if(searchHitField.getValue().getValues().get(0) instanceof ArrayList){
										Object value=searchHitField.getValue().getValues().get(0);
										if(searchHitField.getValue().getValues().size()>0 && ((ArrayList)searchHitField.getValue().getValues().get(0)).size()>indexloc){
											if(((ArrayList)searchHitField.getValue().getValues().get(0)).get(indexloc) instanceof ArrayList){
												ArrayList arrayList=(ArrayList)((ArrayList)searchHitField.getValue().getValues().get(0)).get(indexloc);
												value=arrayList;
											}
										}
										basicObjects.put(searchHitField.getKey(), value );
									}else{
										Object values=searchHitField.getValue().getValues().get(0);
										basicObjects.put(searchHitField.getKey(), values );
									}
								}
							}
						}
						list.add(basicObjects);
					}
				}

			}
		} while (scrollResp.getHits().hits().length != 0);
		return list;
	}
	
	/**
	 * Fetches only the projected paths from _source, flattens them with getValueFrom, and keeps a
	 * hit only if one of its sequence locations matches the variant.
	 */
	public List<Map<String, Object>> findNew(QueryBuilder query, FilterBuilder filter, ArrayList<String> projectionQuery,VcfEntry entry) {
		String collectionName = getCollectionName();
		if (getAnnotationVersion() != null) {
			collectionName += "_" + getAnnotationVersion();
		}
		SearchRequestBuilder setQuery = getClient().prepareSearch(getIndex()).setTypes(collectionName).setSize(100).setSearchType(SearchType.SCAN)
				.setScroll(new TimeValue(600000)).setQuery(query).setPostFilter(filter);	
			setQuery.setFetchSource(true);
			String[] includes = projectionQuery.toArray(new String[projectionQuery.size()]);
			// This second call sets the include list and replaces the plain true set just above.
			setQuery.setFetchSource(includes, new String[0]);
	

		SearchResponse scrollResp = setQuery.execute().actionGet();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		do {
			// As in find, the first SCAN response carries no hits, so each round scrolls before
			// reading.
			scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId()).setScroll(new TimeValue(600000)).execute().actionGet();

			for (SearchHit hit : scrollResp.getHits()) {
				if (hit != null) {
					Map<String, Object> _source = hit.getSource();
					
					Map<String, Object> basicObjects=getValueFrom(projectionQuery,_source);

					if (_source != null && !_source.isEmpty()) {
					Map<String, Object> newMap = new HashMap<String, Object>();

						List sequenceLocations=(List) basicObjects.get(SEQUENCE_LOC);
						int indexloc=-1;
						if(null!=sequenceLocations){
							for (int i = 0; i < sequenceLocations.size(); i++) {
							 	
								HashMap map=(HashMap)sequenceLocations.get(i);
								// Overlap test, for example: a location with start 500 and stop
								// 500 matches an entry with start 500 and end 500, since 500 <=
								// 500 and 500 >= 500.
								if (map.containsValue(entry.getChromosomeName()) && Integer.parseInt("" + map.get("start")) <= entry.getEnd()  && Integer.parseInt("" + map.get("stop")) >= entry.getStart()) {
									indexloc=i;
									break;
								} 	
							}  
						}
						if(indexloc!=-1){
							list.add(basicObjects);
						}

					}
				}

			}
		} while (scrollResp.getHits().hits().length != 0);
		return list;
	}

	/**
	 * For each dotted path, walks segment by segment and collects every value at that depth into a
	 * flat list, stored under the bare segment name and finally under the full path. Two paths
	 * that share a segment name share that segment's list.
	 */
	private Map<String, Object> getValueFrom(ArrayList<String> projectionQuery, Map<String, Object> _source) {
		ArrayList<String>projectionkey=new ArrayList<String>();
		Map<String, Object> localValueMap = new HashMap<String, Object>();
		projectionQuery.forEach(mappedKey ->{ 
			String[] split = mappedKey.split("\\.");
			List list=null;

			for (int i = 0; i < split.length; i++) {
				list=null;
				// A segment whose list is already filled is reused, not fetched again.
				list=(List) localValueMap.get(split[i]);
				if(list==null || list.isEmpty()){
					if(i==0){
						fetchValue(_source,localValueMap, split[i]);
					}else{
						// Deeper segments are read from every map in the parent segment's list, so
						// values from all branches end up in one list.
						List l=(List) localValueMap.get(split[i-1]);
						if(l!=null){
							for (int m = 0; m < l.size(); m++) {
								Object listItem = l.get(m);
								if(listItem instanceof Map){
								Map m2=(Map) listItem;
								fetchValue(m2,localValueMap, split[i]);
								}
							}
						}
					}
				}
				list=(List) localValueMap.get(split[i]);
			}
			localValueMap.put(mappedKey, list);
		});
		
		return localValueMap;

	}

		/**
		 * A list value is added element by element and any other value as one element; a null
		 * value leaves the map unchanged.
		 */
		private void fetchValue(Map<String, Object> _source, Map<String, Object> localValueMap, String splitVal) {
			Object object = _source.get(splitVal);
			List mapList=(List) localValueMap.get(splitVal);
			if(object!=null){
			if(mapList==null){
				mapList=new ArrayList();
			}
			if(object instanceof List){
				List l=(List)object;
				mapList.addAll(l);
			}else if(object instanceof Map){
				Map map = (Map)object;
				mapList.add(map);
			}else{
				mapList.add(object);
			}
			localValueMap.put(splitVal, mapList);
		}
		}

	/**
	 * Derives a query term from a key name: the lowercased chromosome for chr, the start for
	 * start, and the end for stop, checked in that order. Other keys give null.
	 */
	@Override
	public Object get(String key, VcfEntry vcfEntry) {
		Object value = null;
		if (StringUtils.containsIgnoreCase(key, "chr")) {
			value = vcfEntry.getChromosomeName().toLowerCase();
		} else if (StringUtils.containsIgnoreCase(key, "start")) {
			value = vcfEntry.getStart();
		} else if (StringUtils.containsIgnoreCase(key, "stop")) {
			value = vcfEntry.getEnd();
		}
		return value;
	}

	public Properties getAttributeInternalMapping() {
		return attributeInternalMapping;
	}

	public void setAttributeInternalMapping(Properties attributeInternalMapping) {
		this.attributeInternalMapping = attributeInternalMapping;
	}

	/**
	 * Always returns null; this overload does no lookup.
	 */
	public String[] getAnnotations(Marker vcfEntry, String chr) {
		return null;
	}

}
