// Stand-in for SnpEff's ca.mcgill.mcb.pcingola.fileIterator.GenericMarkerFileIterator: a small own
// replacement written from its callers; not the maker's code.
package ca.mcgill.mcb.pcingola.fileIterator;

import ca.mcgill.mcb.pcingola.interval.GenericMarker;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads one marker per non-blank line of a tab-separated file. Column numbers are 0-based; the
 * positions in the file are 1-based, so start and end are the column values minus one. A line whose
 * start or end column is missing or not a number (such as a header) gives start and end -1. No line
 * is skipped other than blank ones. Each iteration reads the file again from its beginning.
 */
public class GenericMarkerFileIterator implements Iterable<GenericMarker> {

	private final String file;
	private final int chromCol, startCol, endCol, idCol;

	public GenericMarkerFileIterator(String file, int chromCol, int startCol, int endCol, int idCol) {
		this.file = file;
		this.chromCol = chromCol;
		this.startCol = startCol;
		this.endCol = endCol;
		this.idCol = idCol;
	}

	GenericMarker parse(String line) {
		String[] fields = line.split("\t", -1);
		int start = position(fields, startCol);
		int end = position(fields, endCol);
		if (start < 0 || end < 0) start = end = -1;
		return new GenericMarker(field(fields, chromCol), start, end, field(fields, idCol), line);
	}

	private static String field(String[] fields, int col) {
		return col >= 0 && col < fields.length ? fields[col].trim() : "";
	}

	// The 0-based position of a 1-based column value, or -1 when it is not a number
	private static int position(String[] fields, int col) {
		try {
			return Integer.parseInt(field(fields, col)) - 1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public Iterator<GenericMarker> iterator() {
		final BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(file));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new Iterator<GenericMarker>() {
			private String pending;
			private boolean closed;

			@Override
			public boolean hasNext() {
				try {
					while (pending == null && !closed) {
						String line = reader.readLine();
						if (line == null) {
							reader.close();
							closed = true;
						} else if (!line.trim().isEmpty()) {
							pending = line;
						}
					}
					return pending != null;
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}

			@Override
			public GenericMarker next() {
				if (!hasNext()) throw new NoSuchElementException();
				String line = pending;
				pending = null;
				return parse(line);
			}
		};
	}
}
