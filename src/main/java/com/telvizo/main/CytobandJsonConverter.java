/*
 * Converts a tab-separated cytoband file into newline-delimited JSON with chrom, chromStart,
 * chromEnd, name and gieStain per data row. Every row is gathered in memory, then written beside
 * the input with its extension replaced by .json.
 */
package com.telvizo.main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class CytobandJsonConverter {

	public static void main(String[] args) {
		File file = new File(args[0]);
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
				json = json + "{\"chrom\":\"" + split[0] + "\"" +",\"chromStart\":"+ split[1]  + ",\"chromEnd\":" + split[2];
				// Rows with more than three columns take name and gieStain from the fourth and
				// fifth, so "chr1\t0\t2300000\tp36.33\tgneg" keeps both; shorter rows get empty
				// strings, and a row of exactly four columns throws on split[4].
				if(split.length > 3)
					json=json + ",\"name\":" + "\"" + split[3] + "\"" + ",\"gieStain\":" + "\"" + split[4] + "\"" + "}\n";
				else
					json=json + ",\"name\":" + "\"\"" + ",\"gieStain\":" + "\"\"" + "}\n";
				list.add(json);                
			}	

		}catch(Exception e){
			// An error stops reading, and the rows already read are still written.
			e.printStackTrace();
		}

		// The output name replaces everything after the last dot with json; a path with no dot
		// throws here.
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
