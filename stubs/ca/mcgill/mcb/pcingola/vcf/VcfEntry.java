// Stand-in for SnpEff's ca.mcgill.mcb.pcingola.vcf.VcfEntry: a small own replacement written from
// its callers; not the maker's code.
package ca.mcgill.mcb.pcingola.vcf;

import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.util.GPRException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One VCF data line: CHROM POS ID REF ALT QUAL FILTER INFO [FORMAT samples...], tab-separated.
 * Start is POS - 1 and end is start + REF length - 1. The INFO column can be changed; toString
 * writes the line back with the INFO (and ID) as they stand now and the other columns unchanged.
 */
public class VcfEntry extends Marker {

	private final String chrom; // the CHROM column as written in the file
	private final String pos;
	private final String ref;
	private final String alt;
	private final String qual;
	private final String filter;
	private final String rest; // FORMAT and sample columns, null when absent
	// INFO keys in file order; a null value is a flag
	private final Map<String, String> info = new LinkedHashMap<String, String>();

	public VcfEntry(String line) {
		super("", 0, 0, "");
		String[] fields = line.split("\t", 9);
		if (fields.length < 5) {
			throw new IllegalArgumentException("VCF line has fewer than 5 columns: " + line);
		}
		chrom = fields[0];
		pos = fields[1].trim();
		ref = fields[3];
		alt = fields[4];
		qual = column(fields, 5);
		filter = column(fields, 6);
		rest = fields.length > 8 ? fields[8] : null;

		chromosomeName = stripChr(chrom);
		try {
			start = Integer.parseInt(pos) - 1;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("VCF line has a bad POS '" + pos + "': " + line);
		}
		end = start + ref.length() - 1;
		setId(fields[2]);
		parseInfo(column(fields, 7));
	}

	private static String column(String[] fields, int i) {
		return fields.length > i ? fields[i] : ".";
	}

	private void parseInfo(String text) {
		if (text.isEmpty() || text.equals(".")) return;
		for (String item : text.split(";")) {
			if (item.isEmpty()) continue;
			int eq = item.indexOf('=');
			if (eq < 0) info.put(item, null);
			else info.put(item.substring(0, eq), item.substring(eq + 1));
		}
	}

	/** The ID column; "." in the file gives "". */
	@Override
	public String getId() {
		return id;
	}

	/** Sets the ID column; null or "." means no ID. */
	public void setId(String id) {
		this.id = (id == null || id.equals(".")) ? "" : id;
	}

	/** The ALT alleles, split on ','. */
	public String[] getAlts() {
		return alt.split(",");
	}

	/** True when REF and every ALT allele are one base long and ALT is not ".". */
	public boolean isSnp() {
		if (ref.length() != 1 || alt.equals(".")) return false;
		for (String a : getAlts()) {
			if (a.length() != 1) return false;
		}
		return true;
	}

	/** Adds the INFO key, or replaces its value when present. A null value makes it a flag. */
	public void addInfo(String name, String value) {
		info.put(name, value);
	}

	/**
	 * Replaces the value of an INFO key, adding the key when it is absent. A null value makes it a
	 * flag.
	 *
	 * @throws GPRException when the name is empty or contains a space, ';' or '='
	 */
	public void updateInfo(String name, String value) throws GPRException {
		if (name == null || name.isEmpty() || name.matches(".*[\\s;=].*")) {
			throw new GPRException("Invalid INFO key '" + name + "'");
		}
		info.put(name, value);
	}

	/** True when the INFO key is present, with or without a value. */
	public boolean getInfoFlag(String name) {
		return info.containsKey(name);
	}

	/** The value of the INFO key: null when the key is absent, "" when it is a flag. */
	public String getInfo(String name) {
		if (!info.containsKey(name)) return null;
		String value = info.get(name);
		return value == null ? "" : value;
	}

	@Override
	public String toString() {
		StringBuilder infoText = new StringBuilder();
		for (Map.Entry<String, String> e : info.entrySet()) {
			if (infoText.length() > 0) infoText.append(';');
			infoText.append(e.getKey());
			if (e.getValue() != null) infoText.append('=').append(e.getValue());
		}
		StringBuilder sb = new StringBuilder();
		sb.append(chrom).append('\t').append(pos).append('\t').append(id.isEmpty() ? "." : id);
		sb.append('\t').append(ref).append('\t').append(alt);
		sb.append('\t').append(qual).append('\t').append(filter);
		sb.append('\t').append(infoText.length() == 0 ? "." : infoText);
		if (rest != null) sb.append('\t').append(rest);
		return sb.toString();
	}
}
