/*
 * Annotates VCF variants with GWAS trait codes read from an Elasticsearch index. For each
 * VcfEntry, getAnnotations builds a bool query and filter through the inherited
 * getBoolFilterBuilder, then fetches every matching document with find's scan-and-scroll loop. It
 * rewrites values of the column mapped to GWASCAT with getTraitCode and merges comma-separated
 * values per output column. get supplies entry values for the keys chrom, chromStart and chromEnd.
 * Column mappings and annotated columns must be set before getAnnotations runs, because the
 * projection, the merge loop and the result array all read them.
 */
package com.telvizo.variants.annotators;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;

public class GwasFileElasticSearchAnnotator extends AnnoationFileElasticSearchAnnotator {
	private static Logger objLogger = Logger.getLogger(GwasFileElasticSearchAnnotator.class.getName());
	/**
	 * Keys are index field names to fetch; values are the output column names they are stored
	 * under.
	 */
	private Properties columnMappings;

	/**
	 * Command-line driver: args[0] is the Elasticsearch host, args[1] the port and args[2] the VCF
	 * path. It queries the type GwasAnnotations_ plus the annotation version, matching on chrom
	 * and chromStart.
	 */
	public static void main(final String[] args) {
		final AnnoationFileElasticSearchAnnotator annoationFileElasticSearchAnnotator = new GwasFileElasticSearchAnnotator();
		final Client client = new TransportClient()
				.addTransportAddress(new InetSocketTransportAddress(args[0], Integer.valueOf(args[1])));
		annoationFileElasticSearchAnnotator.setClient(client);
		annoationFileElasticSearchAnnotator.setIndex("surecall");
		annoationFileElasticSearchAnnotator.setCollectionName("GwasAnnotations");
		final Properties columnMappings2=new Properties();
		columnMappings2.put("trait", "GWASCAT");
		annoationFileElasticSearchAnnotator.setColumnMappings(columnMappings2);
		final Map<String, String> map = new HashMap<String, String>();
		map.put("chrom", "");
		map.put("chromStart", "");
		annoationFileElasticSearchAnnotator.setColumnsToFormQuery(map);
		annoationFileElasticSearchAnnotator.setAnnotationVersion("hg19", "V3");
		// Annotated columns come from the mapping values, trimmed, with blanks dropped; the
		// mapping set above yields just ["GWASCAT"].
		final Properties columnMappings = annoationFileElasticSearchAnnotator.getColumnMappings();
		if (columnMappings != null && !columnMappings.isEmpty()) {
			final ArrayList<String> columnNameList = new ArrayList<String>();
			for (final Entry<Object, Object> oColumnMappings : columnMappings.entrySet()) {
				final Object value = oColumnMappings.getValue();
				if (value != null && !value.toString().trim().isEmpty()) {
					columnNameList.add(value.toString().trim());
				}
			}
			annoationFileElasticSearchAnnotator.setAnnotatedColumns(columnNameList
					.toArray(new String[columnNameList.size()]));
		}
		final List<VcfEntry> vcfEntryList = readVCFFile(args[2]);
		int i = 1;
		// Only entries with a non-null result are printed, so the counter numbers printed lines
		// rather than VCF records.
		for (final VcfEntry entry : vcfEntryList) {
			final String[] annotations = annoationFileElasticSearchAnnotator.getAnnotations(entry);
			if (annotations != null) {
				final List<String> asList = Arrays.asList(annotations);
				System.out.println(i + "->" + entry.getStart() + ": " + asList);
				i++;
			}
		}
	}

	public GwasFileElasticSearchAnnotator() {
	}

	@Override
	public Properties getColumnMappings() {
		return columnMappings;
	}

	@Override
	public void setColumnMappings(final Properties columnMappings) {
		this.columnMappings = columnMappings;
	}

	/**
	 * Any mapping key that is not a String fails here with a ClassCastException.
	 */
	private ArrayList<String> getProjectionList() {
		final ArrayList<String> projection = new ArrayList<String>();
		for (final Object columnName : this.getColumnMappings().keySet()) {
			projection.add((String) columnName);
		}
		return projection;
	}

	@Override
	public Object get(final String key, final VcfEntry vcfEntry) {
		Object value = null;
		// Keys match case-insensitively, and any other key returns null. The chromosome gets a
		// "chr" prefix and is lowercased, so "X" becomes "chrx".
		if (key.equalsIgnoreCase("chrom")) {
			value = "chr" + vcfEntry.getChromosomeName().toLowerCase();
		} else if (key.equalsIgnoreCase("chromStart")) {
			value = vcfEntry.getStart();
		} else if (key.equalsIgnoreCase("chromEnd")) {
			value = vcfEntry.getEnd();
		}
		return value;
	}

	@Override
	public String[] getAnnotations(final VcfEntry vcfEntry) {
		String[] values = null;
		try {
			final BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
			final BoolFilterBuilder boolFilter = this.getBoolFilterBuilder(vcfEntry, boolQuery);
			final ArrayList<String> projection = this.getProjectionList();

			final List<Map<String, Object>> annotationCursor = this.find(boolQuery, boolFilter, projection);
			final Map<String, String> annotationDataMap = new HashMap<String, String>();
			final Iterator<Map<String, Object>> iterator = annotationCursor.iterator();
			String[] splitNewTokens;
			while (iterator.hasNext()) {
				final Map<String, Object> nextAnnotation = iterator.next();
				for (final Entry<Object, Object> columnMappingEntry : this.getColumnMappings().entrySet()) {
					Object annotationValue = nextAnnotation.get(columnMappingEntry.getKey());
					// Only the column mapped to GWASCAT is normalised into a trait code, and null
					// values skip the conversion.
					if (columnMappingEntry.getValue().toString().equalsIgnoreCase("GWASCAT") && annotationValue != null) {
						annotationValue = getTraitCode(String.valueOf(annotationValue));
					}
					if (annotationValue != null && !String.valueOf(annotationValue).isEmpty()) {
						splitNewTokens = String.valueOf(annotationValue).split(",");
						// Each comma token is merged into the column's accumulated string. For
						// example, existing "a,b" plus "B" stays "a,b", while plus "c" gives
						// "a,b,c". The first spelling seen is kept because the comparison ignores
						// case.
						for (String newValue : splitNewTokens) {
							// merge with the values already collected for this column, skipping duplicates
							if (annotationDataMap.get(columnMappingEntry.getValue()) != null) {
								final String previousValue = annotationDataMap.get(columnMappingEntry.getValue());
								final StringBuilder stringBuilder = new StringBuilder(previousValue);
								final String[] split = stringBuilder.toString().split(",");
								boolean valueAlreadyExists = false;
								for (final String s : split) {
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
							// A blank token is stored only when the column already has a value,
							// since newValue is then the whole combined string.
							if (newValue != null && !newValue.trim().isEmpty()) {
								annotationDataMap.put((String) columnMappingEntry.getValue(), newValue);
							}
						}
					}
				}
			}
			// The array is aligned with annotatedColumns, and columns with no data stay null.
			values = new String[this.getAnnotatedColumns().length];
			int count = 0;
			for (final String column : this.annotatedColumns) {
				final String value = annotationDataMap.get(column);
				if (value != null && !value.trim().isEmpty()) {
					values[count] = value;
				}
				count++;
			}
		} catch (final ElasticsearchException e) {
			e.printStackTrace();
		}
		return values;
	}

	@Override
	public List<Map<String, Object>> find(final QueryBuilder query, final FilterBuilder filter, final ArrayList<String> projectionQuery) {
	    // scan search: the first response carries only the scroll id, hits come from the scroll calls
	    SearchRequestBuilder setQuery = getClient().prepareSearch(this.getIndex())
	            .setTypes(this.getCollectionName()+"_"+this.getAnnotationVersion())
	            .addFields(projectionQuery.toArray(new String[projectionQuery.size()]))
	            .setSize(100)
	            .setSearchType(SearchType.SCAN)
	            .setScroll(new TimeValue(600000))
	            .setQuery(query);
	    
	    // The filter is applied as a post filter, after the query has matched.
	    setQuery.setPostFilter(filter);	    
	    SearchResponse scrollResp = setQuery.execute().actionGet();
	    final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	    // Each scroll call fetches the next batch and renews the 600000 ms keep-alive. The loop
	    // ends on the first batch with zero hits. With SCAN, the size of 100 applies per shard.
	    do{
	    	scrollResp = getClient().prepareSearchScroll(scrollResp.getScrollId())
                    .setScroll(new TimeValue(600000)).execute().actionGet();
	    for (final SearchHit hit : scrollResp.getHits()) {
			if (hit != null) {
				// Hits without fields are skipped. Only the first value of each field is kept,
				// through getValue().
				if (hit.fields() != null) {
					final Map<String, Object> basicObjects = new HashMap<String, Object>();
					for (final Entry<String, SearchHitField> searchHitField : hit.fields().entrySet()) {
						basicObjects.put(searchHitField.getKey(), searchHitField.getValue().getValue());
					}
					list.add(basicObjects);
				}
			}
		}
	    }while(scrollResp.getHits().hits().length != 0);
		return list;
	}

	/**
	 * Replaces runs of non-word characters with "_" and strips leading and trailing underscores.
	 */
	public String getTraitCode(final String annotationValue) {
		// For example, " Type 2 diabetes (T2D) " trims to "Type 2 diabetes (T2D)", then becomes
		// "Type_2_diabetes_T2D_" and finally "Type_2_diabetes_T2D". Existing underscores count as
		// word characters and survive.
		String traitCode = annotationValue.trim().replaceAll("\\W+", "_");
		while (traitCode.startsWith("_")) {
			traitCode = traitCode.substring(1);
		}
		while (traitCode.endsWith("_")) {
			traitCode = traitCode.substring(0, traitCode.length() - 1);
		}
		return traitCode;
	}
}
