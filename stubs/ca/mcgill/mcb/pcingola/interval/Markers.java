// Stand-in for SnpEff's ca.mcgill.mcb.pcingola.interval.Markers: a small own replacement written
// from its callers; not the maker's code.
package ca.mcgill.mcb.pcingola.interval;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** An ordered collection of markers. */
public class Markers implements Iterable<Marker> {

	private final List<Marker> markers = new ArrayList<Marker>();

	public void add(Marker marker) {
		markers.add(marker);
	}

	public int size() {
		return markers.size();
	}

	@Override
	public Iterator<Marker> iterator() {
		return markers.iterator();
	}
}
