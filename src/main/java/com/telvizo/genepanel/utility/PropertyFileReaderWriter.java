package com.telvizo.genepanel.utility;

import java.io.InputStream;

/**
 * Reads the template files that ship in the config folder of the class path.
 */
public class PropertyFileReaderWriter {

	/**
	 * The template of the given name, e.g. EMPTY_VCF, or null when there is none.
	 */
	public static InputStream getStream(String name) {
		return PropertyFileReaderWriter.class.getResourceAsStream("/config/" + name);
	}
}
