// Stand-in for SnpEff's ca.mcgill.mcb.pcingola.snpEffect.SnpEffectPredictor: a small own
// replacement written from its callers; not the maker's code. Only the interval look-up is kept.
package ca.mcgill.mcb.pcingola.snpEffect;

import ca.mcgill.mcb.pcingola.interval.Genome;
import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.interval.Markers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds the added markers that overlap a query marker. Intervals are closed: a marker m overlaps q
 * when m.start <= q.end and m.end >= q.start. With useChromosomes (the default) the chromosome
 * names must match as well; without it only positions are compared.
 */
public class SnpEffectPredictor {

	private final Genome genome;
	private final List<Marker> markers = new ArrayList<Marker>();
	private boolean useChromosomes = true;
	private boolean sorted = true;

	public SnpEffectPredictor(Genome genome) {
		this.genome = genome;
	}

	public void add(Marker marker) {
		markers.add(marker);
		sorted = false;
	}

	public void setUseChromosomes(boolean useChromosomes) {
		this.useChromosomes = useChromosomes;
	}

	/** Sorts the markers by start. Queries sort first anyway if markers were added since. */
	public void buildForest() {
		Collections.sort(markers, new Comparator<Marker>() {
			@Override
			public int compare(Marker a, Marker b) {
				return Integer.compare(a.getStart(), b.getStart());
			}
		});
		sorted = true;
	}

	/** The added markers overlapping the query, in start order. */
	public Markers intersects(Marker query) {
		if (!sorted) buildForest();
		Markers result = new Markers();
		for (Marker m : markers) {
			if (m.getStart() > query.getEnd()) break;
			if (m.getEnd() < query.getStart()) continue;
			if (useChromosomes && !m.getChromosomeName().equals(query.getChromosomeName())) continue;
			result.add(m);
		}
		return result;
	}

	@Override
	public String toString() {
		return "SnpEffectPredictor " + genome + ": " + markers.size() + " markers";
	}
}
