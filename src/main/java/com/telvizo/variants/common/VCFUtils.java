/*
 * Compares the length of an entry's first ALT with its reference span to decide whether a COSMIC
 * CDS syntax describes a different kind of change.
 */
package com.telvizo.variants.common;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

/**
 * Checks of VCF entries against other sources.
 */
public class VCFUtils {

	/**
	 * True when a COSMIC CDS syntax names another kind of change than the entry's first ALT: a
	 * substitution ("c.35G>A") for equal REF and ALT lengths, a deletion ("del") for a shorter
	 * ALT, an insertion ("ins", "dup") for a longer one. A syntax of no such kind, or "delins",
	 * is never wrong.
	 */
	public static boolean isWrongType(VcfEntry entry, String cdsSyntax) {
		String syntax = cdsSyntax.toLowerCase();
		int syntaxKind;
		// Checked first because "delins" also contains "del" and "ins", and its length change can
		// go either way.
		if (syntax.contains("delins")) {
			return false;
		} else if (syntax.contains(">")) {
			syntaxKind = 0;
		} else if (syntax.contains("del")) {
			syntaxKind = -1;
		} else if (syntax.contains("ins") || syntax.contains("dup")) {
			syntaxKind = 1;
		} else {
			return false;
		}
		// For example, start 100 and end 101 give a reference length of 2. ALT "A" then gives
		// signum(1 - 2) = -1, which matches "c.5delT" (-1), so the result is false.
		int refLength = entry.getEnd() - entry.getStart() + 1;
		int entryKind = Integer.signum(entry.getAlts()[0].length() - refLength);
		return syntaxKind != entryKind;
	}
}
