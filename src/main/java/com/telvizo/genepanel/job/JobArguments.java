/*
 * Rebuilds a job's arguments from the JSON of its execution context. The data file in that JSON is
 * typed only by the interface ISureCallDataFile.
 */
package com.telvizo.genepanel.job;

import com.telvizo.genepanel.utility.AbstractAdapter;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The arguments a job runs with. A job's execution context is their JSON form.
 */
public class JobArguments {

	private ISureCallDataFile sureCallDataFile;
	private String genomeBuild;

	/**
	 * Reads the arguments from a job's execution context, in which each data file names its
	 * class (AbstractAdapter).
	 */
	public static JobArguments generateJobArguments(String executionContext) {
		// Gson cannot create an instance of an interface, so this adapter reads the concrete class
		// name that is stored beside the data file's fields. A new Gson is built on every call.
		Gson gson = new GsonBuilder()
				.registerTypeAdapter(ISureCallDataFile.class, new AbstractAdapter<ISureCallDataFile>()).create();
		return gson.fromJson(executionContext, JobArguments.class);
	}

	public ISureCallDataFile getSureCallDataFile() {
		return sureCallDataFile;
	}

	public String getGenomeBuild() {
		return genomeBuild;
	}
}
