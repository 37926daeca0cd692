/*
 * Looks up an annotation index name in a classpath properties file, keyed by genome build plus the
 * upper-cased version. The properties sit in one static Properties object that is filled lazily by
 * the first lookup that finds it empty, and later lookups reuse it.
 */
package com.telvizo.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ElasticSearchAnnotationUtil {

	private static Properties annotationIndexProperties = new Properties();

	public static String getAnnotationIndex(String genomeBuild, String version) {

		String annotationIndex = null;
		// Build "hg19" with version "v2" gives key "hg19.V2"; a null version throws
		// NullPointerException here before any loading.
		String key = genomeBuild + "." + version.toUpperCase();
		// Because the test is emptiness, a missing or empty resource means a fresh load attempt on
		// every call.
		if (annotationIndexProperties == null || annotationIndexProperties.isEmpty()) {
			loadAnnotationIndexProperties();
		}
		if (annotationIndexProperties.get(key) != null) {
			annotationIndex = (String) annotationIndexProperties.get(key);
		}

		System.out.println("key...... :" + key);
		System.out.println("Annotation index...... :" + annotationIndex);
		return annotationIndex;
	}

	private static void loadAnnotationIndexProperties() {

		try (InputStream resource = ElasticSearchAnnotationUtil.class
				.getResourceAsStream("/config/AnnotationVersionFiles.properties")) {
			// A null stream means the resource is absent; the properties stay empty and every
			// lookup returns null.
			if (resource != null) {
				annotationIndexProperties.load(resource);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		annotationIndexProperties.entrySet();
	}
}
