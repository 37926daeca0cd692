/*
 * Holds the job state that concrete annotators share: the VCF entries, output path, annotation
 * folder, design file with its column-to-INFO-key map, the selected track and two option flags,
 * all set through setters before use. It also gives subclasses helpers to call while annotating.
 * These write the entries as a minimal VCF, normalise HGVS lists and turn QUAL into an error
 * probability.
 */
package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the annotators that add INFO values to a job's VCF entries and write them out. The job
 * sets the entries and the options below.
 */
public abstract class AbstractAnnotator {

	private List<VcfEntry> vcfEntries;
	private String outputFile;
	private String annotationFolder;
	private String design;
	private String selectedTrackNameForAnnotation;
	private boolean overwriteAnnotatedValuesFromTracks;
	private boolean clinVarDatabaseToBeUsed;

	/** Design file column number (1-based) to the INFO key its value goes under, at index 0. */
	protected Map<Integer, String[]> designVCFFields = new HashMap<Integer, String[]>();

	public List<VcfEntry> getVcfEntries() {
		return vcfEntries;
	}

	public void setVcfEntries(List<VcfEntry> vcfEntries) {
		this.vcfEntries = vcfEntries;
	}

	public String getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	/** The folder of the selected annotation version; its last path element is the version. */
	public String getAnnotationFolder() {
		return annotationFolder;
	}

	public void setAnnotationFolder(String annotationFolder) {
		this.annotationFolder = annotationFolder;
	}

	/** The design file, or null when the job has none. */
	public String getDesign() {
		return design;
	}

	public void setDesign(String design) {
		this.design = design;
	}

	/**
	 * Replaces the initial empty map with the caller's map object itself.
	 */
	public void setDesignVCFFields(Map<Integer, String[]> designVCFFields) {
		this.designVCFFields = designVCFFields;
	}

	/** The track to annotate from, or null for none. */
	public String getSelectedTrackNameForAnnotation() {
		return selectedTrackNameForAnnotation;
	}

	public void setSelectedTrackNameForAnnotation(String selectedTrackNameForAnnotation) {
		this.selectedTrackNameForAnnotation = selectedTrackNameForAnnotation;
	}

	public boolean isOverwriteAnnotatedValuesFromTracks() {
		return overwriteAnnotatedValuesFromTracks;
	}

	public void setOverwriteAnnotatedValuesFromTracks(boolean overwriteAnnotatedValuesFromTracks) {
		this.overwriteAnnotatedValuesFromTracks = overwriteAnnotatedValuesFromTracks;
	}

	public boolean isClinVarDatabaseToBeUsed() {
		return clinVarDatabaseToBeUsed;
	}

	public void setClinVarDatabaseToBeUsed(boolean clinVarDatabaseToBeUsed) {
		this.clinVarDatabaseToBeUsed = clinVarDatabaseToBeUsed;
	}

	/**
	 * Writes the entries, with the INFO they carry now, as a VCF file.
	 */
	public void writeToVCFFile(String file) throws IOException {
		// Opening the file can throw FileNotFoundException, and an existing file is truncated.
		try (PrintWriter writer = new PrintWriter(file)) {
			writer.println("##fileformat=VCFv4.1");
			// The header declares only the eight fixed columns.
			writer.println("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO");
			// Requires setVcfEntries to have been called first, since a null list throws
			// NullPointerException here.
			for (VcfEntry vcfEntry : vcfEntries) {
				writer.println(vcfEntry);
			}
		}
	}

	/**
	 * Keeps the HGVS expressions of a comma-separated list without their parenthesised parts
	 * (gene, protein change) and spaces, once each: "NM_1.2(TP53):c.1A>G (p.M1V)" gives
	 * "NM_1.2:c.1A>G".
	 */
	public String parseHGVS(String hgvs) {
		// The LinkedHashSet drops repeats but keeps first-seen order: "a,b,a" gives "a,b".
		Set<String> expressions = new LinkedHashSet<String>();
		for (String expression : hgvs.split(",")) {
			// Parenthesised groups go before whitespace, so "X (Y) Z" becomes "XZ".
			expression = expression.replaceAll("\\([^)]*\\)", "").replaceAll("\\s+", "");
			if (!expression.isEmpty())
				expressions.add(expression);
		}
		// An input holding only commas or parenthesised text, such as "(x),", gives an empty
		// string.
		return String.join(",", expressions);
	}

	/**
	 * The probability that the call is wrong, from the phred-scaled QUAL: 10^(-QUAL/10). Empty
	 * when the entry has no QUAL.
	 */
	public String AddPValue(VcfEntry vcfEntry) {
		// QUAL is read as the sixth tab-separated field of the entry's text form.
		String quality = vcfEntry.toString().split("\t")[5];
		// "." is the VCF marker for a missing QUAL.
		if (quality.equals("."))
			return "";
		// QUAL 20 gives 10^-2, about 0.01, and QUAL 0 gives 1.0. A non-numeric QUAL throws
		// NumberFormatException.
		return String.valueOf(Math.pow(10, -Double.parseDouble(quality) / 10));
	}
}
