/*
 * Factory that returns the annotator for the track chosen through the given properties.
 */
package com.telvizo.mutation.steps.annotations;

import java.util.Properties;

/**
 * Hands out the annotator of the track that the properties select.
 */
public interface ITrackAnnotatorFactory {

	IAnnotator getTrackAnnotator(Properties properties);
}
