/*
 * Iterates over tab-separated text lazily, keeping one line of lookahead in nextLine so hasNext
 * needs no read. Each call to next turns the buffered line into a JSON string and then reads the
 * following line. Column names come from the file's first line or from the caller, and the reader
 * closes itself once the input runs out.
 */
package com.telvizo.genepanel.utility.tsvparser;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Reads tab-separated rows and yields each data row as a JSON object of strings, keyed by column
 * name. From a file the first row is the header (a leading '#' is dropped) and is put into the
 * map under HEADER; from text the given columns name the values. Missing cells are empty strings.
 */
public class TSVParser implements Iterator<String> {

	private final BufferedReader reader;
	private final List<String> columns;
	private final boolean skipBlankLines;
	private final boolean trimValues;
	private String nextLine;

	public TSVParser(String source, boolean isFile, List<String> columns, Map<Object, Object> map,
			boolean skipBlankLines, boolean trimValues) {
		this.skipBlankLines = skipBlankLines;
		this.trimValues = trimValues;
		try {
			reader = new BufferedReader(isFile ? new FileReader(source) : new StringReader(source));
			if (isFile) {
				String header = reader.readLine();
				// A file's header replaces any columns passed in. The caller's map receives the
				// same list object that names the values, so changing that list changes the keys
				// of later rows.
				columns = new ArrayList<>(Arrays.asList(split(header == null ? "" : header.replaceFirst("^#", ""))));
				map.put("HEADER", columns);
			}
			this.columns = columns;
			nextLine = readDataLine();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private String[] split(String line) {
		// The -1 limit keeps trailing empty cells, so "a\t\t" gives three values rather than one.
		String[] values = line.split("\t", -1);
		for (int i = 0; trimValues && i < values.length; i++) {
			values[i] = values[i].trim();
		}
		return values;
	}

	private String readDataLine() throws IOException {
		String line = reader.readLine();
		// A line holding only whitespace also counts as blank.
		while (line != null && skipBlankLines && line.trim().isEmpty()) {
			line = reader.readLine();
		}
		// The source is closed once its last row has been read.
		if (line == null)
			reader.close();
		return line;
	}

	@Override
	public boolean hasNext() {
		return nextLine != null;
	}

	@Override
	public String next() {
		if (nextLine == null)
			throw new NoSuchElementException();
		String[] values = split(nextLine);
		JsonObject row = new JsonObject();
		for (int i = 0; i < columns.size(); i++) {
			// Cells beyond the column list are dropped and missing cells become empty strings. A
			// repeated column name keeps the later value.
			row.addProperty(columns.get(i), i < values.length ? values[i] : "");
		}
		try {
			// The lookahead read happens before the row is returned, so an I/O error on the
			// following line is thrown from this call.
			nextLine = readDataLine();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return row.toString();
	}
}
