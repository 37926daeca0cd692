package com.telvizo.genepanel.constants;

/**
 * Names of the arguments passed between the program's parts.
 */
public interface Keys {

	/** The category names of a categorization, a String[] indexed by category number. */
	String CATEGORY_NAMES = "CATEGORY_NAMES";
}
