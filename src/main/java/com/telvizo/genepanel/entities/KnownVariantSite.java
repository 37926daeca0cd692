/*
 * Holds a known-variant site's name, genome build, owner and column list as values fixed at
 * construction. PipelineUtil.getSiteFileLocation uses the name and build to locate the site's bed
 * file.
 */
package com.telvizo.genepanel.entities;

/**
 * A site whose known variants are kept in a bed file and, once saved, in Elasticsearch.
 * columnNames holds the bed file's columns separated by ';'.
 */
public class KnownVariantSite extends AbstractGPREntity {

	private static final long serialVersionUID = 1L;

	private String siteName;
	private String genomeBuild;
	private String ownerID;
	private String columnNames;

	public KnownVariantSite(String siteName, String genomeBuild, String ownerID, String columnNames) {
		this.siteName = siteName;
		this.genomeBuild = genomeBuild;
		this.ownerID = ownerID;
		this.columnNames = columnNames;
	}

	public String getSiteName() {
		return siteName;
	}

	public String getGenomeBuild() {
		return genomeBuild;
	}

	public String getOwnerID() {
		return ownerID;
	}

	public String getColumnNames() {
		return columnNames;
	}
}
