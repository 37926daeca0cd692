/*
 * Keeps two views of annotation-file annotators for subclasses. One is a map from type name to
 * annotator, injected through its setter. The other is a list that starts empty and that callers
 * fill through the live list the getter returns. getAnnotationFileTypeFor maps a file name to the
 * enum constant whose name serves as such a key.
 */
package com.telvizo.mutation.steps.annotations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the annotators of annotation files: all that are configured, by annotation file type name,
 * and the list chosen for a job.
 */
public abstract class AbstractAnnotatorHolder {

	/**
	 * The getter hands out this list object itself, so anything callers add lands here.
	 */
	protected List<IAnnotator> annotationFileAnnotatorList = new ArrayList<IAnnotator>();
	protected Map<String, IAnnotator> annotationFileAnnotatorMap;

	public List<IAnnotator> getAnnotationFileAnnotatorList() {
		return annotationFileAnnotatorList;
	}

	public void setAnnotationFileAnnotatorMap(Map<String, IAnnotator> annotationFileAnnotatorMap) {
		this.annotationFileAnnotatorMap = annotationFileAnnotatorMap;
	}

	/**
	 * The type whose name the file name contains, ignoring case, e.g. "cosmic_v70.txt" gives
	 * COSMIC; null when there is none.
	 */
	public IAnnotator.AnnotationFileType getAnnotationFileTypeFor(String fileName) {
		for (IAnnotator.AnnotationFileType type : IAnnotator.AnnotationFileType.values()) {
			// Constants are tried in declaration order and the first contained name wins, so
			// "cosmic_gene.txt" gives COSMIC, not GENE. A null fileName throws
			// NullPointerException.
			if (fileName.toLowerCase().contains(type.name().toLowerCase()))
				return type;
		}
		return null;
	}
}
