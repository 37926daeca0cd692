/*
 * Declares the annotator contract: two ways to get one annotation string per column, either from a
 * parsed VCF entry or from a marker with its chromosome. It also adds an optional hook that builds
 * an Elasticsearch query part for a marker. The enum lists the file kinds that
 * AbstractAnnotatorHolder matches against file names.
 */
package com.telvizo.mutation.steps.annotations;

import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;

/**
 * Gives the annotation values of a variant or marker, one per annotated column.
 */
public interface IAnnotator {

	/**
	 * The kinds of annotation file; an annotation file's name contains its kind.
	 */
	enum AnnotationFileType {
		DESIGN, COSMIC, GWAS, CLINICAL, GENE
	}

	String[] getAnnotations(VcfEntry vcfEntry);

	String[] getAnnotations(Marker marker, String chr);

	/**
	 * Adds the query terms for a marker on chromosome chr to boolQuery and returns the range
	 * filter, or null when there is none. Only annotators that search by marker support it.
	 */
	default BoolFilterBuilder getBoolFilterBuilder(Marker marker, String chr, BoolQueryBuilder boolQuery) {
		// This default applies to every annotator that does not override the method, so calling it
		// on them fails instead of silently adding nothing.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not search by marker");
	}
}
