/*
 * Holds the fields shared by job data files: the job type name, the analysis method, and the
 * nested data files, which start as an empty list. There are only getters, so the values arrive
 * through deserialisation.
 */
package com.telvizo.genepanel.utility;

import com.telvizo.genepanel.entities.AnalysisMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a job's data files. jobTypeName names the kind of job, e.g. reAnnotationJob.
 */
public abstract class AbstractSureCallDataFile implements ISureCallDataFile {

	private String jobTypeName;
	private AnalysisMethod analysisMethod;
	private List<ISureCallDataFile> dataList = new ArrayList<>();

	public String getJobTypeName() {
		return jobTypeName;
	}

	@Override
	public List<ISureCallDataFile> getDataList() {
		return dataList;
	}

	@Override
	public AnalysisMethod getAnalysisMethod() {
		return analysisMethod;
	}
}
