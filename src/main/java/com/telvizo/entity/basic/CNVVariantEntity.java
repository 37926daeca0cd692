/*
 * Holds one copy-number or LOH segment of a sample as a Gson-exposed record. Its identity is the
 * sample, chromosome, start, stop and type, so two readings of the same segment compare equal even
 * when their notes, review flags, state or info differ. toString renders the segment as one
 * tab-separated line.
 */
package com.telvizo.entity.basic;

import com.telvizo.genepanel.entities.AbstractGPREntity;
import com.google.gson.annotations.Expose;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One CNV or LOH segment of a sample. type is LOH or a copy-number type; info holds the segment
 * file's other columns.
 */
public class CNVVariantEntity extends AbstractGPREntity {

	private static final long serialVersionUID = 1L;

	@Expose
	private String sampleID;
	@Expose
	private String chrom;
	@Expose
	private int pos;
	@Expose
	private int stop;
	@Expose
	private String type;
	/**
	 * Insertion-ordered, so the info columns keep the order they were put in, and toString writes
	 * them out in that order.
	 */
	@Expose
	private Map<Object, Object> info = new LinkedHashMap<>();
	@Expose
	private String notes = "";
	@Expose
	private boolean suppress;
	@Expose
	private boolean isSignedOff;
	@Expose
	private String state;
	private boolean searchHighLight;

	public CNVVariantEntity(String sampleID, String chrom, int pos, int stop, String type) {
		this.sampleID = sampleID;
		this.chrom = chrom;
		this.pos = pos;
		this.stop = stop;
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public Map<Object, Object> getInfo() {
		return info;
	}

	public void setSearchHighLight(boolean searchHighLight) {
		this.searchHighLight = searchHighLight;
	}

	/**
	 * The segment as one tab-separated line: chromosome, start, stop, type, the info entries as
	 * name=value;..., notes, suppress, signed off, state and search highlight.
	 */
	@Override
	public String toString() {
		StringBuilder infoText = new StringBuilder();
		for (Map.Entry<Object, Object> entry : info.entrySet()) {
			// Each entry ends with ';', so the info {DP=10, CN=3} gives DP=10;CN=3; and an empty
			// map gives an empty column.
			infoText.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
		}
		return chrom + "\t" + pos + "\t" + stop + "\t" + type + "\t" + infoText + "\t" + notes + "\t" + suppress + "\t"
				+ isSignedOff + "\t" + state + "\t" + searchHighLight;
	}

	/**
	 * The same segment of the same sample: sample, chromosome, start, stop and type.
	 */
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof CNVVariantEntity))
			return false;
		CNVVariantEntity other = (CNVVariantEntity) object;
		// Only these five fields take part, matching hashCode, so a hashed set keeps a single copy
		// of a segment whatever its review state or info.
		return pos == other.pos && stop == other.stop && Objects.equals(sampleID, other.sampleID)
				&& Objects.equals(chrom, other.chrom) && Objects.equals(type, other.type);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sampleID, chrom, pos, stop, type);
	}
}
