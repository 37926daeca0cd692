/*
 * Turns CustomVcfEntry records into tab-separated VCF-style data rows and rewrites a file with
 * them. generateFile first reads the whole existing file into memory, then truncates it and writes
 * a "###@" line carrying the BitSet, the old contents, and one row per entry. getEntityAsRow takes
 * the fixed columns from the entry's info map by key, folds the other keys into INFO, and adds one
 * column per configured sample name. The sample name list given to the constructor decides both
 * the sample column order and which info keys stay out of INFO.
 */
package com.telvizo.util;

import com.telvizo.entity.basic.CustomVcfEntry;
import com.telvizo.genepanel.entities.AbstractGPREntity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WriteVCFFile {
    
 
    private List<String> sampleNamesList = new ArrayList<>();
   
    public WriteVCFFile(List<String> sampleNamesList){
         this.sampleNamesList = sampleNamesList;
    }
    private String getEntityAsRow(AbstractGPREntity entity){
     
        // Any entity that is not a CustomVcfEntry fails here with ClassCastException.
        CustomVcfEntry customVcfEntry = (CustomVcfEntry)entity;
        
        String chrom = "", id = "", alt = "", qual = "", filter = "",format = "", sample = "", ref = "";
        int pos = 0;
        StringBuilder info = new StringBuilder();
        
        chrom += customVcfEntry.getChrom();
        pos = customVcfEntry.getPos();
 
        Map<Object,Object> information = customVcfEntry.getInfo();
        
        // Keys are matched case-insensitively and must be Strings. INFO pairs follow the map's
        // iteration order, e.g. {DP=10, IsKnownVariant=null} gives "DP=10;IsKnownVariant=0;".
        for (Map.Entry<Object,Object> basicObject : information.entrySet()) {
           
            String name = (String) basicObject.getKey(); 
            Object value = basicObject.getValue(); 
           
            if ((name).equalsIgnoreCase("ID")) { 
                id = (String) value;
            }
            else if ((name).equalsIgnoreCase("REF")) {
                ref = (String) value;
            }
            else if ((name).equalsIgnoreCase("ALT")) {
                alt = (String) value;
            }
            else if ((name).equalsIgnoreCase("QUAL")) {
                qual =   value.toString();
            }
            else if ((name).equalsIgnoreCase("FILTER")) {
                filter =  (String) value;
            }
            else if ((name).equalsIgnoreCase("FORMAT")) {
                format =  (String) value;
            }
            else if ((name).equalsIgnoreCase("IsKnownVariant")) {
                final String noKV = "0";
               
                info.append(name + "=" + (value == null ? (noKV) : value) + ";");
            }
            else if (sampleNamesList.contains(name)) {
               // sample columns are written after the INFO fields
            }
            else if (name.equalsIgnoreCase("SEL_PRIMARY_EFF")) {
                // The value must parse as a double and is rounded half up, so "2.5" becomes 3 and
                // "-2.5" becomes -2.
                info.append(name + "=" + (value == null ? "" : Math.round(Double.valueOf(value.toString()))) + ";");
            }
            else {
                info.append(name + "=" + (value == null ? "" : value) + ";");
            }
      
        }
        // Missing or empty sample values become "." and each is followed by a tab, which the final
        // trim removes; samples [A, B] with A="0/1" and B absent give "0/1\t.".
        for (Iterator<String> SampleNamesIterator = sampleNamesList.iterator(); SampleNamesIterator.hasNext();) {
         String sampleInfo = (String) information.get(SampleNamesIterator.next());
         
         if(sampleInfo == null || (sampleInfo != null && sampleInfo.isEmpty()))
             sampleInfo = ".";
         
         sample = sample + sampleInfo + "\t";
        }
        // A non-blank interpretation takes precedence over the INDEL flag, and only one of them is
        // added.
        if (!customVcfEntry.getInterpretation().trim().isEmpty())
            info.append(customVcfEntry.getInterpretation() + ";");
        else if (customVcfEntry.isIndel())
            info.append("INDEL;");

       					
         // Fixed fields absent from the map stay empty strings, and INFO keeps its trailing
         // semicolon.
         String row = chrom + "\t" + pos + "\t"+ id + "\t" + ref +"\t" + alt +"\t" + qual +"\t" + filter +"\t" + info +"\t" + format +"\t" + sample.trim();

        return row;
    }
    
    public void generateFile(List<CustomVcfEntry> list,File tempFile, BitSet bitSet){
       
        // The BitSet's string form looks like "{0, 3}", giving a first line "###@{0, 3}".
        String bitSetString = "###@"+bitSet.toString()+"\n";
        
        // The contents must be read before the FileWriter below opens the file, because opening it
        // truncates it. If reading fails, the file is still rewritten with only the header line
        // and the rows.
        try (BufferedReader br = new BufferedReader(new FileReader(tempFile))) {
    	String line;
    	while ((line = br.readLine()) != null) {
                bitSetString = bitSetString + line+"\n";
    	}
    } catch (IOException e) {
            e.printStackTrace();
    }
   		
        try(FileWriter fileWriter = new FileWriter(tempFile);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)){ 
            bufferedWriter.write(bitSetString);    
            bufferedWriter.flush();

           for (AbstractGPREntity entity : list) {
               bufferedWriter.write(getEntityAsRow(entity) + "\n");
               bufferedWriter.flush();
           }

           bufferedWriter.close();
           fileWriter.close();

        } catch (IOException ex) {

            ex.printStackTrace();
        }
   }
}
