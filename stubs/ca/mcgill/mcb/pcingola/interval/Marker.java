// Stand-in for SnpEff's ca.mcgill.mcb.pcingola.interval.Marker: a small own replacement written
// from its callers; not the maker's code.
package ca.mcgill.mcb.pcingola.interval;

/**
 * A named region of a chromosome. Start and end are 0-based and both inclusive. The chromosome name
 * is kept without a leading "chr".
 */
public class Marker {

	protected String chromosomeName;
	protected int start;
	protected int end;
	protected String id;

	public Marker(String chromosomeName, int start, int end, String id) {
		this.chromosomeName = stripChr(chromosomeName);
		this.start = start;
		this.end = end;
		this.id = id;
	}

	/** Drops a leading "chr" (any case): "chr7" gives "7", "X" stays "X". */
	protected static String stripChr(String name) {
		if (name == null) return "";
		name = name.trim();
		if (name.length() > 3 && name.substring(0, 3).equalsIgnoreCase("chr")) return name.substring(3);
		return name;
	}

	public String getChromosomeName() {
		return chromosomeName;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return chromosomeName + ":" + start + "-" + end + (id == null || id.isEmpty() ? "" : " " + id);
	}
}
