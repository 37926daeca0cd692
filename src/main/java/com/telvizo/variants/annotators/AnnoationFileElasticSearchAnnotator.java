/*
 * Annotates variants by looking up matching documents in an Elasticsearch index and merging their
 * mapped fields into one comma-joined string per output column. The main method sets up a
 * transport client, index, document type, column mappings and query columns, then annotates each
 * entry of a VCF file and writes the annotated ones to a log file next to it. Each getAnnotations
 * call builds a bool query and a bool filter from the configured query columns, and find scrolls
 * through every hit. updateAnnotationMap then gathers the values of all hits per output column
 * without repeats. The column mappings must be set before annotating, because the projection and
 * the output column order both come from them.
 */
package com.telvizo.variants.annotators;

import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.variants.common.VCFUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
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
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;

/**
 * Turns query hits into annotations using inherited configuration: client, index, collection name,
 * annotation version, column mappings, replacement and append maps, and the annotated column list.
 */
public class AnnoationFileElasticSearchAnnotator extends AbstractElasticSearchAnnotator {

    private static final Logger logger = Logger.getLogger(AnnoationFileElasticSearchAnnotator.class.getName());

    /**
     * Expects args[0] as the Elasticsearch host, args[1] as its transport port and args[2] as the
     * path of the VCF file to annotate.
     */
    public static void main(String[] args) {
        Date startTime = new Date();
        System.out.println(startTime);

        AnnoationFileElasticSearchAnnotator annoationFileElasticSearchAnnotator = new AnnoationFileElasticSearchAnnotator();

        Client client =
            new TransportClient().addTransportAddress(new InetSocketTransportAddress(args[0], Integer.valueOf(args[1])));

        annoationFileElasticSearchAnnotator.setClient(client);
        annoationFileElasticSearchAnnotator.setIndex("surecall");
        annoationFileElasticSearchAnnotator.setCollectionName("CosmicAnnotations");

        // Each key is an Elasticsearch field, used both for the projection and for reading hits.
        // Each value is the output column name under which that field's values are merged.
        Properties columnMappings = new Properties();
        columnMappings.put("mutationDescription", "Mutation_Description(COSMIC)");
        columnMappings.put("mutationSyntaxCDS", "Mutation_cds_syntax");
        columnMappings.put("mutationSyntaxAA", "Mutation_AA_syntax");
        columnMappings.put("tumourSite", "Tumour_Site_(cosmic)");
        columnMappings.put("mutationFrequency", "Frequency_(cosmic)");
        columnMappings.put("hgvsSyntax", "HGVS_Syntax(COSMIC)");

        annoationFileElasticSearchAnnotator.setColumnMappings(columnMappings);

        // An empty value means an exact match on the variant's own value. Because "chromStart"
        // contains "start", it becomes a term filter, while "chrom" becomes a must clause of the
        // query.
        Map<String, String> map = new HashMap<>();
        map.put("chrom", "");
        map.put("chromStart", "");
        annoationFileElasticSearchAnnotator.setColumnsToFormQuery(map);
        annoationFileElasticSearchAnnotator.setAnnotationVersion("hg19", "V3");


        // The output column order follows the Properties iteration order, which is hash order
        // rather than insertion order. Blank column names are dropped.
        columnMappings = annoationFileElasticSearchAnnotator.getColumnMappings();

        if (columnMappings != null && !columnMappings.isEmpty()) {
            ArrayList<String> columnNameList = new ArrayList<String>();
            for (Entry<Object, Object> columnMappingEntry : columnMappings.entrySet()) {
                Object value = columnMappingEntry.getValue();
                if (value != null && !value.toString().trim().isEmpty()) {
                    columnNameList.add(value.toString().trim());
                }
            }
            annoationFileElasticSearchAnnotator.setAnnotatedColumns(columnNameList.toArray(new String[columnNameList
                .size()]));
        }

        String filePath = args[2];
        List<VcfEntry> vcfEntryList = readVCFFile(filePath);
        int i = 0;
        // The log file is created in the same directory as the input VCF and is overwritten on
        // each run.
        try (BufferedWriter bf =
            new BufferedWriter(new FileWriter(new File(new File(filePath).getAbsoluteFile().getParentFile(), "outWithNew_All_WithES.log")));) {
            for (VcfEntry entry : vcfEntryList) {
                String[] annotations = annoationFileElasticSearchAnnotator.getAnnotations(entry);
                if (annotations != null) {
                    List<String> asList = Arrays.asList(annotations);
                    // An entry is written only when its first annotated column has a value.
                    // Entries whose other columns are filled but whose first column is empty are
                    // skipped.
                    if (asList.get(0) != null) {
                        String str =
                            entry.getChromosomeName() + ":" + (entry.getStart() + 1) + ": " + asList;
                        System.out.println(str);
                        bf.write(str + "\n");
                        i++;
                        bf.flush();
                    }
                }
            }
            Date endTime = new Date();
            System.out.println(startTime);
            System.out.println(endTime);
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("total Annotated Variants" + i);
        client.close();

    }

    /**
     * Example with the mappings from main: chrom="" adds a must term query on the variant's
     * chromosome, and chromStart="" adds a term filter on its start. A value containing "lt" gives
     * an lte range filter and one containing "gt" gives a gte range filter; "lt" is checked first.
     * Any other non-empty value matches the configured literal, not the variant's value. The
     * method returns null when no column lands in the filter.
     */
    @Override
    public BoolFilterBuilder getBoolFilterBuilder(Marker vcfEntry, String chr, BoolQueryBuilder boolQuery) {
        BoolFilterBuilder boolFilter = null;

        for (Entry<String, String> entry : getColumnsToFormQuery().entrySet()) {
            String key = entry.getKey();
            Object object = get(key, vcfEntry, chr);

            // Columns whose key contains "start" never reach this direct query clause, so a
            // position with an empty value is always matched through the filter.
            if (entry.getValue().trim().isEmpty() && !(key.toLowerCase().contains("start"))) {
                boolQuery.must(new TermQueryBuilder(key, object));
            } else {
                if (boolFilter == null)
                    boolFilter = FilterBuilders.boolFilter();
                if (entry.getValue().contains("lt")) {
                    boolFilter.must(FilterBuilders.rangeFilter(key).lte(object));
                } else if (entry.getValue().contains("gt")) {
                    boolFilter.must(FilterBuilders.rangeFilter(key).gte(object));
                } else if (key.toLowerCase().contains("start") && entry.getValue().trim().isEmpty()) {
                    boolFilter.must(FilterBuilders.termFilter(key, object));
                } else {
                    boolQuery.must(new TermQueryBuilder(key, entry.getValue()));

                }
            }
        }

        return boolFilter;
    }

    /**
     * Requests only the mapped Elasticsearch fields, so each hit map holds at most these keys.
     */
    private ArrayList<String> getProjectionList() {
        ArrayList<String> projection = new ArrayList<String>();
        for (Object columnName : getColumnMappings().keySet()) {
            projection.add((String) columnName);
        }
        return projection;
    }

    /**
     * Works like the Marker overload, but first drops any hit that validate rejects. The document
     * shows no variant that checks hits this way when the chromosome is passed in.
     */
    @Override
    public String[] getAnnotations(VcfEntry vcfEntry) {
        String[] values = null;
        try {
            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
            BoolFilterBuilder boolFilter = getBoolFilterBuilder(vcfEntry, boolQuery);
            ArrayList<String> projection = getProjectionList();

            List<Map<String, Object>> annotationCursor = find(boolQuery, boolFilter, projection);

            Map<String, String> annotationDataMap = new HashMap<String, String>();

            Iterator<Map<String, Object>> iterator = annotationCursor.iterator();

            while (iterator.hasNext()) {
                Map<String, Object> nextAnnotation = iterator.next();

                // When validate returns true, the whole hit is skipped and none of its fields are
                // merged.
                if (validate(vcfEntry, nextAnnotation)) {
                    continue;
                }

                for (Entry<Object, Object> columnMappingEntry : getColumnMappings().entrySet()) {
                    Object key = columnMappingEntry.getKey();
                    Object annotationValue = nextAnnotation.get(key);
                    String value = (String) columnMappingEntry.getValue();


                    if (annotationValue == null || String.valueOf(annotationValue).isEmpty()) {
                        // An empty OMIM_ID seen when there is more than one hit stores the
                        // placeholder "omimMorbid". This keeps a slot for that hit in the merged
                        // list, and the placeholder is removed again when the output array is
                        // built.
                        if (value.equalsIgnoreCase("OMIM_ID") && annotationCursor.size() > 1) {
                            updateAnnotationMap(annotationDataMap, value, "omimMorbid");
                        }
                    } else {
                        // The replacement pairs are applied one after another, so a later pair
                        // operates on text that earlier pairs may already have changed.
                        if (getReplaceColumnValues() != null && getReplaceColumnValues().containsKey(key)) {
                            Map<String, String> replaceValuesMap = getReplaceColumnValues().get(key);
                            for (Entry<String, String> map : replaceValuesMap.entrySet()) {
                                annotationValue =
                                    String.valueOf(annotationValue).replace(map.getKey(), map.getValue());
                            }
                        }

                        // Multi-valued fields are split on commas, and each token is merged
                        // separately so that repeats are caught token by token.
                        String[] splitNewTokens = String.valueOf(annotationValue).split(",");
                        for (String newValue : splitNewTokens) {
                            newValue = updateAnnotationMap(annotationDataMap, value, newValue);
                        }

                    }

                }


            }
            // Slots line up with annotatedColumns, and a slot stays null when its column has no
            // value. If Elasticsearch throws, values stays null, and main treats that entry as
            // unannotated.
            values = new String[getAnnotatedColumns().length];
            int count = 0;
            for (String column : annotatedColumns) {
                String value = annotationDataMap.get(column);
                if (value != null && !value.trim().isEmpty()) {
                    values[count] = value.replaceAll("omimMorbid", "");
                }
                count++;
            }

        } catch (ElasticsearchException e) {
            e.printStackTrace();
        }

        return values;
    }

    /**
     * Merges one token into the stored value for the column. For example, stored "A,B" with token
     * "b" stays "A,B" because the comparison ignores case, while token "C" gives "A,B,C".
     * "omimMorbid" never counts as a repeat, so each placeholder is added again. A blank token
     * with nothing stored leaves the map unchanged. Callers ignore the returned merged string.
     */
    private String updateAnnotationMap(Map<String, String> annotationDataMap, String value, String newValue) {

        if (annotationDataMap.get(value) != null) {
            String previousValue = annotationDataMap.get(value);
            StringBuilder stringBuilder = new StringBuilder(previousValue);
            String[] split = stringBuilder.toString().split(",");

            boolean valueAlreadyExists = false;
            for (String s : split) {
                if (newValue.equalsIgnoreCase(s) && !s.equalsIgnoreCase("omimMorbid")) {
                    valueAlreadyExists = true;
                }
            }

            if (!valueAlreadyExists) {
                stringBuilder.append(",");
                stringBuilder.append(newValue);
            }
            newValue = new String(stringBuilder);
        }
        if (newValue != null && !newValue.trim().isEmpty()) {
            // The configured prefix is added once, to the whole merged string rather than to each
            // token, and it is skipped when the string already contains it anywhere.
            if (getAppendValuesToColumn() != null && getAppendValuesToColumn().containsKey(value)) {
                String stringTobeAppended = getAppendValuesToColumn().get(value);
                if (!(newValue.contains(stringTobeAppended))) {
                    newValue = stringTobeAppended + newValue;
                }
            }
            annotationDataMap.put(value, newValue);
        }

        return newValue;
    }

    /**
     * Returns true only when the hit has a mutationSyntaxCDS value and VCFUtils.isWrongType
     * returns true for it and the variant. A null hit, or a hit without that field, is kept.
     */
    private boolean validate(VcfEntry vcfEntry, Map<String, Object> nextAnnotation) {
        if (nextAnnotation == null)
            return false;
        Object object = nextAnnotation.get("mutationSyntaxCDS");
        if (object != null) {
            String Mutation_cds_syntax = String.valueOf(object);
            return VCFUtils.isWrongType(vcfEntry, Mutation_cds_syntax);
        }

        return false;
    }

    /**
     * In SCAN mode the first response carries only a scroll id and no hits, which is why the loop
     * requests the next scroll page before reading anything. The size of 100 applies per shard for
     * each page, and the 600000 ms keep-alive (ten minutes) is renewed on every request. The loop
     * stops at the first empty page, so every matching hit is loaded into memory.
     */
    public List<Map<String, Object>> find(QueryBuilder query, FilterBuilder filter,
        ArrayList<String> projectionQuery) {
        SearchRequestBuilder setQuery =
            getClient().prepareSearch(new String[] { getIndex() })
                .setTypes(new String[] { getCollectionName() + "_" + getAnnotationVersion() })
                .addFields(projectionQuery.toArray(new String[projectionQuery.size()])).setSize(100)
                .setSearchType(SearchType.SCAN).setScroll(new TimeValue(600000)).setQuery(query);
        // The filter narrows the hits after the query matches and may be null when
        // getBoolFilterBuilder put every column into the query.
        setQuery.setPostFilter(filter);
        SearchResponse scrollResp = setQuery.execute().actionGet();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        do {

            scrollResp =
                getClient().prepareSearchScroll(scrollResp.getScrollId()).setScroll(new TimeValue(600000))
                    .execute().actionGet();
            for (SearchHit hit : scrollResp.getHits()) {
                if (hit != null && hit.fields() != null) {
                    Map<String, Object> basicObjects = new HashMap<String, Object>();
                    for (Entry<String, SearchHitField> searchHitField : hit.fields().entrySet()) {
                        // getValue keeps only the first value of a field, so multi-valued fields
                        // are reduced to one value here.
                        basicObjects.put(searchHitField.getKey(), searchHitField.getValue().getValue());
                    }
                    list.add(basicObjects);
                }
            }
        } while (scrollResp.getHits().hits().length != 0);


        return list;
    }

    /**
     * Same merging as the VcfEntry overload, but the chromosome name is passed in explicitly and
     * hits are never filtered through validate.
     */
    @Override
    public String[] getAnnotations(Marker vcfEntry, String chr) {

        String[] values = null;
        try {
            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
            BoolFilterBuilder boolFilter = getBoolFilterBuilder(vcfEntry, chr, boolQuery);
            ArrayList<String> projection = getProjectionList();

            List<Map<String, Object>> annotationCursor = find(boolQuery, boolFilter, projection);

            Map<String, String> annotationDataMap = new HashMap<String, String>();

            Iterator<Map<String, Object>> iterator = annotationCursor.iterator();

            while (iterator.hasNext()) {
                Map<String, Object> nextAnnotation = iterator.next();



                for (Entry<Object, Object> columnMappingEntry : getColumnMappings().entrySet()) {
                    Object key = columnMappingEntry.getKey();
                    Object annotationValue = nextAnnotation.get(key);
                    String value = (String) columnMappingEntry.getValue();


                    if (annotationValue == null || String.valueOf(annotationValue).isEmpty()) {
                        if (value.equalsIgnoreCase("OMIM_ID") && annotationCursor.size() > 1) {
                            updateAnnotationMap(annotationDataMap, value, "omimMorbid");
                        }
                    } else {
                        if (getReplaceColumnValues() != null && getReplaceColumnValues().containsKey(key)) {
                            Map<String, String> replaceValuesMap = getReplaceColumnValues().get(key);
                            for (Entry<String, String> map : replaceValuesMap.entrySet()) {
                                annotationValue =
                                    String.valueOf(annotationValue).replace(map.getKey(), map.getValue());
                            }
                        }

                        String[] splitNewTokens = String.valueOf(annotationValue).split(",");
                        for (String newValue : splitNewTokens) {
                            newValue = updateAnnotationMap(annotationDataMap, value, newValue);
                        }
                    }

                }


            }
            // Builds the output array in the order of annotatedColumns, removing any "omimMorbid"
            // placeholders from each merged value.
            values = new String[getAnnotatedColumns().length];
            int count = 0;
            for (String column : annotatedColumns) {
                String value = annotationDataMap.get(column);
                if (value != null && !value.trim().isEmpty()) {
                    values[count] = value.replaceAll("omimMorbid", "");
                }
                count++;
            }

        } catch (ElasticsearchException e) {
            e.printStackTrace();
        }

        return values;
    }

}
