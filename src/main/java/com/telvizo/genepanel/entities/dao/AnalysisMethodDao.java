/*
 * Answers workflow lookups on GPR_WORKFLOW. The command name passed as columnName picks the SQL,
 * and unknown commands go to the base class, which throws.
 */
package com.telvizo.genepanel.entities.dao;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The program's analysis methods, one per workflow (GPR_WORKFLOW).
 */
public class AnalysisMethodDao extends AbstractJdbcDao {

	@Override
	public Object getEntityData(String entityID, String columnName, Map<Object, Object> argsMap) {
		switch (columnName) {
		case "GET_WORKFLOW_ID_FOR_CATEGORIZATION":
			return queryColumn("SELECT WORKFLOW_ID FROM GPR_WORKFLOW WHERE CATEGORIZATION = ?", entityID);
		case "GET_WORKFLOW_ID_FOR_WITHOUT_CATEGORIZATION":
			// entityID is ignored here. A workflow counts as having no categorization when that
			// column is NULL or empty.
			return queryColumn("SELECT WORKFLOW_ID FROM GPR_WORKFLOW WHERE CATEGORIZATION IS NULL OR CATEGORIZATION = ?", "");
		case "GET_ANALYSIS_METHOD_NAME_FROM_GPR_WORKFLOW":
			// the method's name, then its type; null for an unknown workflow
			List<List<Object>> rows = query(
					"SELECT ANALYSIS_METHOD_NAME, ANALYSIS_METHOD_TYPE FROM GPR_WORKFLOW WHERE WORKFLOW_ID = ?", entityID);
			// Both casts assume the name and type columns hold text. When several rows share the
			// id, only the first is used.
			return rows.isEmpty() ? null : Arrays.asList((String) rows.get(0).get(0), (String) rows.get(0).get(1));
		default:
			return super.getEntityData(entityID, columnName, argsMap);
		}
	}
}
