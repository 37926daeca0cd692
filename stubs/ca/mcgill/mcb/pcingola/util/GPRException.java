// Stand-in for SnpEff's ca.mcgill.mcb.pcingola.util.GPRException: a small own replacement written
// from its callers; not the maker's code.
package ca.mcgill.mcb.pcingola.util;

/** A checked error raised by the SnpEff stand-ins. */
public class GPRException extends Exception {

	private static final long serialVersionUID = 1L;

	public GPRException(String message) {
		super(message);
	}
}
