/*
 * Converts a tab-separated log-ratio file into newline-delimited JSON, one object per data row
 * holding the given sample id, chromosome, start, stop and the last column as logRatio. Every row
 * is gathered in memory first, then written beside the input with its extension replaced by .json.
 */
package com.telvizo.main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class ScatterPlotJsonConverter {

	public static void main(String[] args) {
		File file = new File(args[0]);// structuredLogRatios.txt
		String sampleId = args[1];
		if(! file.exists()){
			System.out.println("File doesn't exist");
			return;
		}
		List<String> list = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))){
			String line = null;
			line = reader.readLine();  // skip the first line as it is header
			while((line=reader.readLine()) != null){
				String json = "";
				String[] split = line.split("\t");
				// Numbers are unquoted, so "2\t500\t900\t-0.3" for sample S gives
				// {"sampleId":"S","chr":"2","start":500,"stop":900,"logRatio":-0.3}.
				json = json + "{\"sampleId\":\"" + sampleId + "\"" +",\"chr\":"+ "\"" + split[0] + "\"" + ",\"start\":" + split[1] + ",\"stop\":" + split[2] + ",\"logRatio\":" + split[split.length-1] + "}\n";
				list.add(json);                
			}	

		}catch(Exception e){
			// An error stops reading, and the rows already read are still written.
			e.printStackTrace();
		}

		// A path with no dot throws StringIndexOutOfBoundsException here.
		File f = new File(file.getPath().substring(0, file.getPath().lastIndexOf(".")) + ".json");

		try (BufferedWriter writer = new BufferedWriter(new FileWriter(f))){
			for(String line : list){
				writer.write(line);
				writer.flush();
			}	

		}catch(Exception e){
			e.printStackTrace();
		}
		System.out.println("File created - " + f.getPath());
	}

}
