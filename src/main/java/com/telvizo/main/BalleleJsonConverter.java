/*
 * Converts a tab-separated file into newline-delimited JSON, one object per data row holding the
 * given sample id, chromosome, start, stop and the last column as value. Every row is gathered in
 * memory first, then written to a file beside the input whose extension is replaced by .json.
 */
package com.telvizo.main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class BalleleJsonConverter {

	public static void main(String[] args) {
		File file = new File(args[0]);// SNPOutPut.txt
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
				// Start, stop and value are written unquoted, so "1\t100\t200\t0.5" for sample S
				// gives {"sampleId":"S","chr":"1","start":100,"stop":200,"value":0.5}.
				json = json + "{\"sampleId\":\"" + sampleId + "\"" +",\"chr\":"+ "\"" + split[0] + "\"" + ",\"start\":" + split[1] + ",\"stop\":" + split[2] + ",\"value\":" + split[split.length-1] + "}\n";

				list.add(json);                
			}	

		}catch(Exception e){
			// An error stops reading, and the rows already read are still written.
			e.printStackTrace();
		}

		// Input "dir/SNPOutPut.txt" gives "dir/SNPOutPut.json"; a path with no dot throws
		// StringIndexOutOfBoundsException here.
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
