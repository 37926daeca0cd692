// Stand-in for SnpEff's ca.mcgill.mcb.pcingola.interval.Genome: a small own replacement written
// from its callers; not the maker's code.
package ca.mcgill.mcb.pcingola.interval;

/** A named genome; only the name is kept. */
public class Genome {

	private final String name;

	public Genome(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
