/*
 * Declares the read side of annotation DAOs. A subclass implements find, which returns one field
 * map per record that matches both the query and the post filter, holding only the projected
 * fields; findOne builds on find by keeping just the first result.
 */
package com.telvizo.elasticSearchdao.annotation;

import com.telvizo.elasticSearchdao.core.AbstractElasticSearchDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.json.simple.parser.ParseException;

/**
 * Base of the DAOs that read annotation records: the requested fields of every record that
 * matches the query and the post filter.
 */
public abstract class AbstractAnnotationDAO extends AbstractElasticSearchDAO {

	public abstract List<Map<String, Object>> find(QueryBuilder query, FilterBuilder filter,
			ArrayList<String> projectionQuery);

	/**
	 * The fields of the first matching record, or an empty map when none matches.
	 */
	public Map<String, Object> findOne(QueryBuilder query, FilterBuilder filter, ArrayList<String> projectionQuery)
			throws ParseException {
		List<Map<String, Object>> records = find(query, filter, projectionQuery);
		// No match gives an empty map rather than null, so callers can read fields without a null
		// check. With several matches, only the first in find's order is returned.
		return records.isEmpty() ? new HashMap<String, Object>() : records.get(0);
	}
}
