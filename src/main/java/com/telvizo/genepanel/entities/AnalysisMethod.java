/*
 * Holds the parameters a job's analysis method was started with, in a mutable map that callers
 * fill and read through the returned reference.
 */
package com.telvizo.genepanel.entities;

import java.util.HashMap;

/**
 * An analysis method with the parameters a job was started with, keyed by IParameters names.
 */
public class AnalysisMethod extends AbstractGPREntity {

	private static final long serialVersionUID = 1L;

	private HashMap<String, Object> paramHashMap = new HashMap<>();

	public HashMap<String, Object> getParamHashMap() {
		return paramHashMap;
	}
}
