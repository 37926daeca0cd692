package com.telvizo.genepanel.ui.paramPanels;

/**
 * Names of an analysis method's parameters.
 */
public interface IParameters {

	/** The folder of the selected annotation version; its last path element is the version. */
	String SELECTED_VERSION_OF_ANNOTATIONS = "SELECTED_VERSION_OF_ANNOTATIONS";

	/** The track selected for annotation, possibly with its genome build. */
	String SELECTED_TRACK_FOR_ANNOTATIONS = "SELECTED_TRACK_FOR_ANNOTATIONS";
}
