/*
 * Adds to IAnnotator the name of the track it annotates from.
 */
package com.telvizo.mutation.steps.annotations;

/**
 * An annotator that annotates from one track.
 */
public interface ITrackAnnotator extends IAnnotator {

	String getTrackName();
}
