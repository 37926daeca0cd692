/*
 * Lets job data nest: each data file lists its child data files and gives the analysis method that
 * processes them.
 */
package com.telvizo.genepanel.utility;

import com.telvizo.genepanel.entities.AnalysisMethod;

import java.util.List;

/**
 * The data of a job: its data files and the analysis method that processes them.
 */
public interface ISureCallDataFile {

	List<ISureCallDataFile> getDataList();

	AnalysisMethod getAnalysisMethod();
}
