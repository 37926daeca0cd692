/*
 * Adds to IAnnotator the column names that its annotation arrays fill.
 */
package com.telvizo.mutation.steps.annotations;

/**
 * An annotator that tells which columns its annotations fill.
 */
public interface IAnnotatorInfo extends IAnnotator {

	String[] getAnnotatedColumns();
}
