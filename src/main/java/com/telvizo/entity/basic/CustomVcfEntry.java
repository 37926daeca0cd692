/*
 * Holds one VCF record of a sample, with sample, chromosome and position as fields and everything
 * else in the info map. Identity is the sample, chromosome, position and the REF and ALT values in
 * info, so those keys must be filled in before the entry goes into a hashed collection. Chromosome
 * names convert to numbers for sorting, and names that are not numbers go last.
 */
package com.telvizo.entity.basic;

import com.telvizo.genepanel.entities.AbstractGPREntity;
import com.google.gson.annotations.Expose;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One VCF record of a sample. info holds ID, REF, ALT, QUAL, FILTER, FORMAT, the INFO keys and one
 * key per sample column.
 */
public class CustomVcfEntry extends AbstractGPREntity {

	private static final long serialVersionUID = 1L;

	@Expose
	private String sampleID;
	@Expose
	private String chrom;
	@Expose
	private int pos;
	@Expose
	private Map<Object, Object> info = new LinkedHashMap<>();
	@Expose
	private boolean isIndel;
	@Expose
	private boolean isSignedOff;
	@Expose
	private String state;
	@Expose
	private String interpretation = "";

	public CustomVcfEntry(String sampleID, String chrom, int pos, boolean isIndel) {
		this.sampleID = sampleID;
		this.chrom = chrom;
		this.pos = pos;
		this.isIndel = isIndel;
	}

	public String getSampleID() {
		return sampleID;
	}

	public String getChrom() {
		return chrom;
	}

	public int getPos() {
		return pos;
	}

	public Map<Object, Object> getInfo() {
		return info;
	}

	public boolean isIndel() {
		return isIndel;
	}

	public String getInterpretation() {
		// A null interpretation, such as one read from JSON, comes back as the empty string.
		return interpretation == null ? "" : interpretation;
	}

	/**
	 * Numbers chromosomes as the sort scripts do: X 23, Y 24, M and MT 25. Any other name sorts
	 * last.
	 */
	public int getChromNumber() {
		try {
			return chromosomeNumber(chrom);
		} catch (NumberFormatException e) {
			// A name such as chrUn fails to parse, so it sorts after every numbered chromosome.
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * The number of a chromosome name, with or without "chr", in any case: X 23, Y 24, M and MT
	 * 25. Any other name that is not a number throws NumberFormatException.
	 */
	public static int chromosomeNumber(String chromosome) {
		// Case is folded first, so chrx, ChrX and X all become X, and only a leading CHR is
		// removed. A null name throws NullPointerException here, which getChromNumber does not
		// catch.
		String name = chromosome.toUpperCase().replaceFirst("^CHR", "");
		if (name.equals("X"))
			return 23;
		if (name.equals("Y"))
			return 24;
		if (name.equals("M") || name.equals("MT"))
			return 25;
		// chr7 gives 7, while chr1_random gives the text 1_RANDOM, which fails to parse.
		return Integer.parseInt(name);
	}

	/**
	 * The same variant of the same sample: sample, chromosome, position, REF and ALT.
	 */
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof CustomVcfEntry))
			return false;
		CustomVcfEntry other = (CustomVcfEntry) object;
		return pos == other.pos && Objects.equals(sampleID, other.sampleID) && Objects.equals(chrom, other.chrom)
				&& Objects.equals(info.get("REF"), other.info.get("REF"))
				&& Objects.equals(info.get("ALT"), other.info.get("ALT"));
	}

	@Override
	public int hashCode() {
		// Stays in step with equals. Changing REF or ALT in info after the entry is in a hash set
		// changes its hash.
		return Objects.hash(sampleID, chrom, pos, info.get("REF"), info.get("ALT"));
	}
}
