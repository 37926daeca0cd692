/*
 * Appends known-variant entries to a file as tab-separated rows: six fixed columns (chromosome,
 * start, stop, allele, type, comments) followed by the values of each entry's annotation map.
 */
package com.telvizo.util;

import com.telvizo.genepanel.entities.AbstractGPREntity;
import com.telvizo.genepanel.entities.KnownVariantEntry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

public class WriteKnownVariantsFile {

	private String getEntityAsRow(AbstractGPREntity entity) {
		// Every entity must be a KnownVariantEntry, or the cast throws ClassCastException.
		KnownVariantEntry knownVarEntry = (KnownVariantEntry) entity;
		String chr = "", allele = "", type = "", comments = "";
		int start = 0, stop = 0;
		StringBuilder row;
		row = new StringBuilder();
		chr = chr + knownVarEntry.getChr();
		start = knownVarEntry.getStart();
		stop = knownVarEntry.getStop();
		allele = knownVarEntry.getAllele();
		type = knownVarEntry.getType();
		comments = knownVarEntry.getComments();
		Map<Object, Object> information = knownVarEntry.getAnnotations();
		row = new StringBuilder(chr + "\t" + start + "\t" + stop + "\t" + allele + "\t" + type + "\t" + comments);
		// Annotation values are written in the map's iteration order without their keys, so they
		// line up with header columns only if that order matches.
		for (Map.Entry<Object, Object> basicObject : information.entrySet()) {
			Object value = basicObject.getValue();
			row.append("\t" + value);
		}
		return row.toString();
	}

	public void generateFile(List<KnownVariantEntry> list, File tempFile) {
		// Opening in append mode puts the rows after any content already in the file.
		try (FileWriter fileWriter = new FileWriter(tempFile, true); PrintWriter writer = new PrintWriter(fileWriter)) {
			String row = "";
			for (AbstractGPREntity knownVarEntry : list) {
				row = getEntityAsRow(knownVarEntry);
				writer.println(row);
			}
			fileWriter.close();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
