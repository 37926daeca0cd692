// Stand-in for SnpEff's ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator: a small own
// replacement written from its callers; not the maker's code.
package ca.mcgill.mcb.pcingola.fileIterator;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Reads the entries of a VCF file one by one, skipping header lines (starting with '#') and blank
 * lines. readLine() and ready() give the raw lines, so a caller can read the header itself before
 * iterating. The file is closed once its end is reached.
 */
public class VcfFileIterator implements Iterable<VcfEntry>, Iterator<VcfEntry> {

	private BufferedReader reader;
	private String pending; // a line read ahead and not yet handed out

	public VcfFileIterator(String path) {
		try {
			reader = new BufferedReader(new FileReader(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** True while another line can be read. */
	public boolean ready() throws IOException {
		if (pending == null && reader != null) {
			pending = reader.readLine();
			if (pending == null) {
				reader.close();
				reader = null;
			}
		}
		return pending != null;
	}

	/** The next raw line, or null at the end of the file. */
	public String readLine() throws IOException {
		if (!ready()) return null;
		String line = pending;
		pending = null;
		return line;
	}

	@Override
	public boolean hasNext() {
		try {
			while (ready()) {
				if (!pending.trim().isEmpty() && !pending.startsWith("#")) return true;
				pending = null;
			}
			return false;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public VcfEntry next() {
		if (!hasNext()) throw new NoSuchElementException();
		String line = pending;
		pending = null;
		return new VcfEntry(line);
	}

	/** All remaining entries. */
	public List<VcfEntry> load() {
		List<VcfEntry> entries = new ArrayList<VcfEntry>();
		while (hasNext()) {
			entries.add(next());
		}
		return entries;
	}

	@Override
	public Iterator<VcfEntry> iterator() {
		return this;
	}
}
