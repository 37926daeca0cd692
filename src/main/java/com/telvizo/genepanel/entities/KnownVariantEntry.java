/*
 * Holds one known variant of a site as a mutable bean filled one column at a time. It has fixed
 * fields for chromosome, start, stop, allele, type and comments, links to its site and owner, and
 * an ordered map for every other column. All fields are Gson-exposed; ownerID can be set but has
 * no getter.
 */
package com.telvizo.genepanel.entities;

import com.google.gson.annotations.Expose;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One known variant of a site. Columns of the site's file beyond the first six go into
 * annotations, in file order.
 */
public class KnownVariantEntry extends AbstractGPREntity {

	private static final long serialVersionUID = 1L;

	@Expose
	private String chr;
	/**
	 * Start and stop stay 0 when the source has no such columns, since int fields default to zero.
	 */
	@Expose
	private int start;
	@Expose
	private int stop;
	@Expose
	private String allele;
	@Expose
	private String type;
	@Expose
	private String comments;
	/**
	 * Insertion-ordered, so annotations come out in the order the columns were read.
	 */
	@Expose
	private Map<Object, Object> annotations = new LinkedHashMap<>();
	@Expose
	private String ownerID;
	@Expose
	private String variantSiteID;
	@Expose
	private String ruleid;

	public String getChr() {
		return chr;
	}

	public void setChr(String chr) {
		this.chr = chr;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getStop() {
		return stop;
	}

	public void setStop(int stop) {
		this.stop = stop;
	}

	public String getAllele() {
		return allele;
	}

	public void setAllele(String allele) {
		this.allele = allele;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public Map<Object, Object> getAnnotations() {
		return annotations;
	}

	public void setOwnerID(String ownerID) {
		this.ownerID = ownerID;
	}

	public String getVariantSiteID() {
		return variantSiteID;
	}

	public void setVariantSiteID(String variantSiteID) {
		this.variantSiteID = variantSiteID;
	}

	public String getRuleid() {
		return ruleid;
	}

	public void setRuleid(String ruleid) {
		this.ruleid = ruleid;
	}
}
