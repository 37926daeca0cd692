/*
 * Pairs the attributes that identify one variant with the category a user gave it. The attribute
 * map is kept by reference, so later changes by the caller show through. systemCategory stays null
 * until it is set.
 */
package com.telvizo.genepanel.entities;

import java.util.Map;

/**
 * A user's category for one variant (attributes CHROM, POS, ORIGIN, ALT and REF). systemCategory
 * is the category the sample entry carries, filled in by a search.
 */
public class ReCategorization extends AbstractGPREntity {

	private static final long serialVersionUID = 1L;

	private Map<String, String> attributes;
	private String category;
	private String systemCategory;

	public ReCategorization(Map<String, String> attributes, String category) {
		this.attributes = attributes;
		this.category = category;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public String getCategory() {
		return category;
	}

	public String getSystemCategory() {
		return systemCategory;
	}

	public void setSystemCategory(String systemCategory) {
		this.systemCategory = systemCategory;
	}
}
