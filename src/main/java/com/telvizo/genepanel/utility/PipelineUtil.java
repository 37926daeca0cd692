/*
 * Loads the application settings once from the class path and derives category names and
 * known-variant site file paths from them. It also turns one row of a site's bed file into a
 * KnownVariantEntry by matching header names.
 */
package com.telvizo.genepanel.utility;

import com.telvizo.genepanel.entities.KnownVariantEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Settings of the application (config/application.properties on the class path) and helpers
 * that rest on them.
 */
public class PipelineUtil {

	/**
	 * Loaded on first use and guarded by the synchronized getProperty.
	 */
	private static Properties properties;

	/**
	 * The setting of the given key, or null when it is not set.
	 */
	public static synchronized String getProperty(String key) {
		if (properties == null) {
			properties = new Properties();
			try (InputStream stream = PipelineUtil.class.getResourceAsStream("/config/application.properties")) {
				// A missing resource gives a null stream, and load then throws
				// NullPointerException out of this call. Either way the empty Properties object is
				// already cached, so later lookups return null without another attempt to load.
				properties.load(stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return properties.getProperty(key);
	}

	/**
	 * The category names of a categorization in category-number order, from the setting
	 * CATEGORIZATION.&lt;name&gt; (comma-separated). An unknown categorization has none.
	 */
	public static List<String> getCategoryNames(String categorization) {
		String names = getProperty("CATEGORIZATION." + categorization);
		List<String> categoryNames = new ArrayList<>();
		if (names != null) {
			for (String name : names.split(",")) {
				// Names are trimmed, so the setting "Benign, Pathogenic" gives [Benign,
				// Pathogenic]. A name's index in the list is its category number.
				categoryNames.add(name.trim());
			}
		}
		return categoryNames;
	}

	/**
	 * The bed file of a known-variant site: KNOWN_VARIANT_SITE_DIR/&lt;genome build&gt;/&lt;site
	 * name&gt;.bed.
	 */
	public static String getSiteFileLocation(String siteName, String genomeBuild) {
		// For example, with KNOWN_VARIANT_SITE_DIR set to /data and build hg19, site x gives
		// /data/hg19/x.bed on Unix.
		return getProperty("KNOWN_VARIANT_SITE_DIR") + File.separator + genomeBuild + File.separator + siteName + ".bed";
	}

	/**
	 * One row of a site file as an entry of that site. Chr, Start, Stop, Allele, Type and Comments
	 * are matched by name, ignoring case; the other columns go into the annotations under their
	 * header names. Missing cells are empty.
	 */
	public static KnownVariantEntry getKnownVariantEntry(List<String> header, String[] row, String siteId) {
		KnownVariantEntry entry = new KnownVariantEntry();
		entry.setVariantSiteID(siteId);
		for (int i = 0; i < header.size(); i++) {
			String column = header.get(i);
			// A short row is padded with empty cells, and cells beyond the header are ignored.
			String value = i < row.length ? row[i].trim() : "";
			switch (column.trim().toLowerCase()) {
			case "chr":
				entry.setChr(value);
				break;
			case "start":
				// Start and stop must be integers; an empty or missing cell throws
				// NumberFormatException.
				entry.setStart(Integer.parseInt(value));
				break;
			case "stop":
				entry.setStop(Integer.parseInt(value));
				break;
			case "allele":
				entry.setAllele(value);
				break;
			case "type":
				entry.setType(value);
				break;
			case "comments":
				entry.setComments(value);
				break;
			default:
				// The annotation key keeps the header's own spelling and spaces, unlike the
				// trimmed, lower-cased match above.
				entry.getAnnotations().put(column, value);
			}
		}
		return entry;
	}
}
