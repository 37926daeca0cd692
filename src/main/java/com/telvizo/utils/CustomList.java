/*
 * An ArrayList of strings whose toString joins its items with commas and no spaces, so items a and
 * b print as "a,b" instead of "[a, b]".
 */
package com.telvizo.utils;

import java.util.ArrayList;

/**
 * A list whose text is its items joined by commas, as the HGVS column stores it.
 */
public class CustomList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return String.join(",", this);
	}
}
