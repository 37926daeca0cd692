/*
 * Removes a genome-build tag from either end of a name.
 */
package com.telvizo.genepanel.utility;

import java.util.regex.Pattern;

/**
 * Names that carry a genome build, such as the track "cpgIslands_hg19".
 */
public class GenomeBuildUtil {

	/**
	 * The name without its genome-build part: "cpgIslands_hg19" and "hg19_cpgIslands" with build
	 * hg19 both give "cpgIslands". A name without the build is returned as it is.
	 */
	public static String getValueForGenomeBuild(String name, String genomeBuild) {
		String build = Pattern.quote(genomeBuild);
		// The build is quoted so its characters match literally. Both ends are tried in turn
		// without regard to case, so with build hg19 the name hg19_x_HG19 loses both tags and
		// gives x.
		return name.replaceFirst("(?i)_" + build + "$", "").replaceFirst("(?i)^" + build + "_", "");
	}
}
