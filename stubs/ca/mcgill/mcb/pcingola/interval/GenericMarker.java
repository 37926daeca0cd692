// Stand-in for SnpEff's ca.mcgill.mcb.pcingola.interval.GenericMarker: a small own replacement
// written from its callers; not the maker's code.
package ca.mcgill.mcb.pcingola.interval;

/** A marker read from one line of a tab-separated file; keeps the whole line. */
public class GenericMarker extends Marker {

	private final String line;

	public GenericMarker(String chromosomeName, int start, int end, String id, String line) {
		super(chromosomeName, start, end, id);
		this.line = line;
	}

	/** The file line the marker was read from, without its line break. */
	public String getLine() {
		return line;
	}
}
