/*
 * Answers job and sample lookups by command name. List commands return every matching value,
 * single-value commands take the first row, and unknown commands go to the base class, which
 * throws.
 */
package com.telvizo.genepanel.entities.dao;

import java.util.List;
import java.util.Map;

/**
 * The program's jobs (JOB_SUMMARY) and the samples they ran on (SAMPLE_PROPERTIES).
 */
public class JobDao extends AbstractJdbcDao {

	@Override
	public Object getEntityData(String entityID, String columnName, Map<Object, Object> argsMap) {
		switch (columnName) {
		case "GET_JOB_ID_FROM_JOB_SUMMARY_TABLE":
			// entityID is the analysis method name
			return queryColumn("SELECT JOB_ID FROM JOB_SUMMARY WHERE ANALYSIS_METHOD_NAME = ?", entityID);
		case "GET_SAMPLE_ID_FROM_SAMPLE_PROPERTIES":
			List<String> sampleIds = queryColumn("SELECT SAMPLE_ID FROM SAMPLE_PROPERTIES WHERE JOB_ID = ?", entityID);
			// A job with no sample, or with a null sample id, gives an empty string instead of
			// null.
			return sampleIds.isEmpty() || sampleIds.get(0) == null ? "" : sampleIds.get(0);
		case "GET_ADDED_VCF_SAMPLE_ID":
			// entityID is ignored by this command and by the next.
			return queryColumn("SELECT SAMPLE_ID FROM SAMPLE_PROPERTIES WHERE IS_ADDED_VCF = ?", true);
		case "GET_FAILED_WAITING_JOB_ID_FROM_JOB_SUMMARY_TABLE":
			return queryColumn("SELECT JOB_ID FROM JOB_SUMMARY WHERE STATUS IN (?, ?)", "FAILED", "WAITING");
		case "IS_REANNOTATIONJOB":
			// The flag is compared as text, so a stored boolean true matches through toString. One
			// matching row is enough to make it a re-annotation job.
			return queryColumn("SELECT IS_REANNOTATION_JOB FROM JOB_SUMMARY WHERE JOB_ID = ?", entityID).contains("true");
		case "SELECT_EXECUTION_CONTEXT_FROM_JOB_SUMMARY_TABLE_WHERE_JOB_ID":
			List<String> contexts = queryColumn("SELECT EXECUTION_CONTEXT FROM JOB_SUMMARY WHERE JOB_ID = ?", entityID);
			return contexts.isEmpty() ? null : contexts.get(0);
		default:
			return super.getEntityData(entityID, columnName, argsMap);
		}
	}
}
