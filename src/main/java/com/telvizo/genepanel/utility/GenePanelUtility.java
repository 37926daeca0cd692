/*
 * Turns escaped INFO text back into spaces, semicolons and equals signs.
 */
package com.telvizo.genepanel.utility;

/**
 * Helpers for values the annotators wrote into VCF INFO fields.
 */
public class GenePanelUtility {

	/**
	 * Undoes the escapes that INFO values carry: "//\@" is a space, "//\%" a ';' and "//\&" a
	 * '='.
	 */
	public static String convertVCFCharsTONormal(String value) {
		// The three replacements run one after another. A decoded character can never form a new
		// escape, so the order does not matter.
		return value.replace("//\\@", " ").replace("//\\%", ";").replace("//\\&", "=");
	}
}
