/*
 * Base for annotators that look up variant positions in an Elasticsearch index. It holds
 * configuration set through setters, such as the index, the query columns and the column rewrite
 * maps, and several of these are only stored and exposed here. getBoolFilterBuilder turns each
 * query column into either a term clause on the caller's BoolQueryBuilder or a range clause on a
 * bool filter it creates on demand. It takes the positional values from the entry through get.
 * readVCFFile is a static helper that loads the data records of a VCF file.
 */
package com.telvizo.variants.annotators;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.mutation.steps.annotations.IAnnotator;
import com.telvizo.util.ElasticSearchAnnotationUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.TermQueryBuilder;

public abstract class AbstractElasticSearchAnnotator implements IAnnotator{

	private String collectionName;
	// column name -> empty for an exact match, "lt"/"gt" for a range match, otherwise the term value to match
	private Map<String, String> columnsToFormQuery;
	public String[] annotatedColumns;
        protected String annotationVersion;
	private Client client;
	private String index;
	private Map<String, Map<String, String>> replaceColumnValues;
	private Map<String, String> appendValuesToColumn;   
        private Properties columnMappings;
	
	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public Map<String, String> getColumnsToFormQuery() {
		return columnsToFormQuery;
	}

	public void setColumnsToFormQuery(Map<String, String> cols) {
		this.columnsToFormQuery = cols;
	}

	public String[] getAnnotatedColumns() {
		return annotatedColumns;
	}

	public void setAnnotatedColumns(String[] annotatedColumns) {
		this.annotatedColumns = annotatedColumns;

	}
        public String getAnnotationVersion() {
            return annotationVersion;
        } 
       /**
        * An index returned by ElasticSearchAnnotationUtil replaces the current one only when it is
        * non-empty. Version "V3", in any case, then forces "surecall_v3" whatever the lookup gave.
        */
       public void setAnnotationVersion(String genomeBuild,String version) {
           this.annotationVersion = version;
           String index = ElasticSearchAnnotationUtil.getAnnotationIndex(genomeBuild, version);
           
           if(index != null && !index.isEmpty()){
               
               this.setIndex(index);
           }
           if(version.equalsIgnoreCase("V3")){
               this.setIndex("surecall_v3");
           }
         }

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

	public Map<String, Map<String, String>> getReplaceColumnValues() {
		return replaceColumnValues;
	}

	public void setReplaceColumnValues(Map<String, Map<String, String>> replaceColumnValues) {
		this.replaceColumnValues = replaceColumnValues;
	}

	public Map<String, String> getAppendValuesToColumn() {
		return appendValuesToColumn;
	}

	public void setAppendValuesToColumn(Map<String, String> appendValuesToColumn) {
		this.appendValuesToColumn = appendValuesToColumn;
	}

	public Properties getColumnMappings() {
		return columnMappings;
	}

	public void setColumnMappings(Properties columnMappings) {
		this.columnMappings = columnMappings;
	}
	
	/**
	 * Mutates bq and returns null when no column needs a range clause, so callers must allow for
	 * null; the column map must be set first. Example {chrom:"", chromStart:"lt", chromEnd:"gt"}
	 * adds term chrom=chr1 plus ranges chromStart <= end-1 and chromEnd >= start.
	 */
	public BoolFilterBuilder getBoolFilterBuilder(VcfEntry vcfEntry,BoolQueryBuilder bq){
		BoolFilterBuilder bf = null;
		for(Map.Entry<String, String> col : this.getColumnsToFormQuery().entrySet() ){
                        Object obj = this.get(col.getKey(), vcfEntry);
			if(col.getValue().trim().isEmpty()) {
                            bq.must(new TermQueryBuilder(col.getKey(), obj));
                        } else {
                            if(bf==null) bf = FilterBuilders.boolFilter();
                            // "lt" is checked first, so a value containing both "lt" and "gt"
                            // becomes a lte range. A value with neither is matched as a literal
                            // term instead of the entry's value.
                            if(col.getValue().contains("lt")) {
                                bf.must(FilterBuilders.rangeFilter(col.getKey()).lte(obj));
                            } else if(col.getValue().contains("gt")){
                                bf.must(FilterBuilders.rangeFilter(col.getKey()).gte(obj)); 
                            } else {
                                bq.must(new TermQueryBuilder(col.getKey(), col.getValue()));
                            }
                        }
		}
		return bf;
	}
	
	/**
	 * Only chrom, chromStart and chromEnd are recognised, and any other key yields null.
	 * Chromosome "X" becomes "chrx", chromStart is end-1 and chromEnd is start, so an entry
	 * spanning 100..100 gives 99 and 100.
	 */
	public Object get(String key, VcfEntry vcfEntry) {
		Object obj = null;
		if(key.equalsIgnoreCase("chrom")) {
                    obj = "chr"+vcfEntry.getChromosomeName().toLowerCase();
		} else if (key.equalsIgnoreCase("chromStart")) {
                    obj = vcfEntry.getEnd()-1;
		} else if (key.equalsIgnoreCase("chromEnd")) {
                    obj = vcfEntry.getStart();
		}
		return obj;
	}
	/**
	 * Same mapping with an explicit chromosome name. When chr is null and the marker is a
	 * VcfEntry, it falls back to the entry's own chromosome.
	 */
	public Object get(String key, Marker vcfEntry,String chr) {
		Object obj = null;
		if(chr == null && vcfEntry instanceof VcfEntry)
			return this.get(key,(VcfEntry)vcfEntry);
		
		if(key.equalsIgnoreCase("chrom")) {
			obj = "chr"+chr.toLowerCase();
		} else if (key.equalsIgnoreCase("chromStart")) {
			obj = vcfEntry.getEnd()-1;
		} else if (key.equalsIgnoreCase("chromEnd")) {
			obj = vcfEntry.getStart();
		} 
		return obj;
	}     
      /**
       * An IOException is printed, and whatever was collected so far is returned, possibly an
       * empty list.
       */
      public static List<VcfEntry> readVCFFile(String vcf)  {
      
        List<VcfEntry> vcfEntries = new ArrayList<>();
        try {  
    
        VcfFileIterator  vcfIterator = new VcfFileIterator(vcf);
        
        String  line = "";
        
        if(vcfIterator.ready()){
            line = vcfIterator.readLine();
        }
        // skip the meta lines up to the column header line
        while(!line.startsWith("#CHROM\tPOS\tID\tREF\tALT\tQUAL") && vcfIterator.ready()){
            line = vcfIterator.readLine();
        }
        while(vcfIterator.hasNext()){
           vcfEntries.add(vcfIterator.next());
        }
        } catch (IOException ex) {
               ex.printStackTrace();
        }
        return vcfEntries;
        
    }
  
	
}
