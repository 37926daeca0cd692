/*
 * Runs parameterised SQL against an injected DataSource. query returns every row as a list of
 * column values, queryColumn keeps only the first column as text, and update executes a statement.
 * Each call opens and closes its own connection, so nothing is held between calls; setDataSource
 * must run before any of them.
 */
package com.telvizo.genepanel.entities.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Base of the DAOs of the program's relational records (db/schema.sql). Values always go in as
 * parameters.
 */
public abstract class AbstractJdbcDao extends AbstractGPREntityDao {

	private DataSource dataSource;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public boolean checkConnection() {
		try (Connection connection = dataSource.getConnection()) {
			// Waits at most 5 seconds for the check, and any SQL error counts as no connection.
			return connection.isValid(5);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The rows of a query, each as the list of its column values.
	 */
	protected List<List<Object>> query(String sql, Object... params) {
		// The resources close in reverse order, result set first, even when reading throws. SQL
		// errors come out as an unchecked IllegalStateException.
		try (Connection connection = dataSource.getConnection();
				PreparedStatement statement = prepare(connection, sql, params);
				ResultSet resultSet = statement.executeQuery()) {
			List<List<Object>> rows = new ArrayList<>();
			// JDBC numbers columns from 1, which is why the loop below runs from 1 to columnCount.
			int columnCount = resultSet.getMetaData().getColumnCount();
			while (resultSet.next()) {
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= columnCount; i++) {
					row.add(resultSet.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The first column of each row of a query, as text.
	 */
	protected List<String> queryColumn(String sql, Object... params) {
		List<String> values = new ArrayList<>();
		for (List<Object> row : query(sql, params)) {
			// A SQL NULL stays null instead of becoming the text "null".
			values.add(row.get(0) == null ? null : row.get(0).toString());
		}
		return values;
	}

	protected void update(String sql, Object... params) {
		try (Connection connection = dataSource.getConnection();
				PreparedStatement statement = prepare(connection, sql, params)) {
			statement.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// Value i goes to placeholder i+1 because JDBC placeholders are numbered from 1.
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}
}
