/*
 * Stores rows in a relational database over one JDBC connection, turning table names and
 * JsonObject filters or records into SQL text with one ? placeholder per key. Each operation
 * builds its statement with a get*Query helper and then binds values with bindValues, which walks
 * the same keys in the same order, so placeholder positions and values line up. Work runs
 * synchronously on the caller's thread, and each outcome is handed to a Vert.x AsyncResult handler
 * before the method returns. open must run first to set the shared connection. upsertOne chains a
 * lookup into an update or an insert, and the public deleteOne reads a row before removing it.
 */
package com.lge.clip.db.api;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class MySQLHelper implements DBHelper {
	/**
	 * Shared by every operation; stays null until open succeeds, so calling any other method first
	 * throws NullPointerException on this field.
	 */
	private Connection conn = null;
	private String dbUrl = null;

	@Override
	public <T> void open(T url, Handler<AsyncResult<Boolean>> callback) {
		// The generic argument must be a String JDBC URL; anything else throws ClassCastException
		// before the callback runs.
		dbUrl = (String) url;
		try {
			conn = DriverManager.getConnection(dbUrl);
			callback.handle(Future.succeededFuture(true));
		} catch (SQLException e) {
			callback.handle(Future.failedFuture(e));
		}
	}

	@Override
	public void count(String tableName, JsonObject filter, Handler<AsyncResult<Integer>> callback) {
		int resultCount = 0;

		try {
			resultCount = count(tableName, filter);
			callback.handle(Future.succeededFuture(resultCount));
		} catch (SQLException e) {
			callback.handle(Future.failedFuture(e));
		}
	}

	/**
	 * Builds SELECT COUNT(*) FROM users WHERE age= ? LIMIT 1 for table users and filter
	 * {"age":30}; LIMIT 1 only caps the single aggregate row, not the count.
	 */
	private int count(String tableName, JsonObject filter) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String query;
		int dataCount = 0;

		List<String> selectColumns = new ArrayList<>();
		selectColumns.add("COUNT(*)");

		query = getSelectQuery(tableName, selectColumns, filter, "LIMIT 1");
		stmt = conn.prepareStatement(query);

		try {
			// Placeholders are numbered from 1 in filter key order, the same order getSelectQuery
			// wrote them.
			bindValues(stmt, 1, filter);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Stays 0 if the query returns no row.
				dataCount = rs.getInt(1);
			}
		}

		catch (SQLException e) {
			throw e;
		} finally {
			if (Objects.nonNull(stmt)) {
				try {
					// Closing the statement also closes its ResultSet under JDBC rules.
					stmt.close();
				} catch (SQLException e) {
					throw e;
				}
			}
		}

		return dataCount;
	}

	@Override
	public void isTableExists(String tableName, Handler<AsyncResult<Boolean>> callback) {

		ResultSet rs = null;

		try {
			// Only the connection's own database is searched, not every database the user can see.
			rs = conn.getMetaData().getTables(conn.getCatalog(), null, tableName, null);

			if (rs.next()) {
				callback.handle(Future.succeededFuture(true));
			} else {
				callback.handle(Future.succeededFuture(false));
			}

		} catch (SQLException e) {
			callback.handle(Future.failedFuture(e));
		} finally {
			if (Objects.nonNull(rs)) {
				try {
					rs.close();
				} catch (SQLException e) {
					// Close failures are only printed, since the handler already has its answer.
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void upsertOne(String tableName, JsonObject filter, JsonObject record,
			Handler<AsyncResult<JsonObject>> callback) {
		/*
		 * "Insert" is performed only when you search and don't find it; a found
		 * record is updated instead
		 */
		selectFirstData(tableName, filter, selectResult -> {
			// A lookup failure passes straight through; a non-null row means a match, and null
			// means none was found.
			if (selectResult.failed()) {
				callback.handle(Future.failedFuture(selectResult.cause()));
			} else if (Objects.nonNull(selectResult.result())) {
				updateOne(tableName, filter, record, callback);
			} else {
				// Only the record is inserted, so filter values reach the new row only if the
				// record also holds them.
				insertOne(tableName, record, callback);
			}
		});
	}

	@Override
	public void updateOne(String tableName, JsonObject filter, JsonObject record,
			Handler<AsyncResult<JsonObject>> callback) {
		PreparedStatement stmt = null;
		// For filter {"id":7} and record {"name":"a","age":3} this gives UPDATE t SET name= ? ,
		// age= ? WHERE id= ? LIMIT 1.
		String query = getUpdateQuery(tableName, filter, record, "LIMIT 1");
		try {
			stmt = conn.prepareStatement(query);
			// Record values fill 1..n and the returned n+1 starts the filter, matching SET before
			// WHERE; above, name is 1, age is 2 and id is 3.
			bindValues(stmt, bindValues(stmt, 1, record), filter);
			stmt.executeUpdate();
			// The handler gets the input record back, and succeeds even when no row matched.
			callback.handle(Future.succeededFuture(record));
		} catch (SQLException e) {
			callback.handle(Future.failedFuture(e));
		} finally {
			if (Objects.nonNull(stmt)) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void insertOne(String tableName, JsonObject record, Handler<AsyncResult<JsonObject>> callback) {
		PreparedStatement stmt = null;
		// Record {"name":"a","age":3} gives INSERT INTO t (name, age) VALUES (?, ?), with columns
		// in the order bindValues binds them.
		String query = getInsertQuery(tableName, record);
		try {
			stmt = conn.prepareStatement(query);
			bindValues(stmt, 1, record);
			stmt.executeUpdate();
			callback.handle(Future.succeededFuture(record));
		} catch (SQLException e) {
			callback.handle(Future.failedFuture(e));
		} finally {
			if (Objects.nonNull(stmt)) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void selectFirstData(String tableName, JsonObject filter, Handler<AsyncResult<JsonObject>> callback) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		JsonObject resultData = null;
		// A null column list makes the query SELECT *.
		String query = getSelectQuery(tableName, null, filter, "LIMIT 1");
		try {
			stmt = conn.prepareStatement(query);
			bindValues(stmt, 1, filter);
			rs = stmt.executeQuery();
			if (rs.next()) {
				resultData = new JsonObject();
				// Every column is read with getString, so numbers arrive as text, SQL NULL becomes
				// a JSON null, and a repeated column name keeps only the last value.
				for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++) {
					resultData.put(rs.getMetaData().getColumnName(col), rs.getString(col));
				}
			}
			// A null result means no row matched; upsertOne relies on this to choose insert.
			callback.handle(Future.succeededFuture(resultData));
		} catch (SQLException e) {
			callback.handle(Future.failedFuture(e));
		} finally {
			if (Objects.nonNull(stmt)) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void selectFirstData(String tableName, List<String> selectColumns, JsonObject filter,
			Handler<AsyncResult<JsonObject>> callback) {

		ResultSet rs = null;
		JsonObject resultData = null;
		PreparedStatement stmt = null;
		// Column names are pasted into the SQL as given, joined by commas.
		String query = getSelectQuery(tableName, selectColumns, filter, "LIMIT 1");

		try {
			stmt = conn.prepareStatement(query);
			bindValues(stmt, 1, filter);
			rs = stmt.executeQuery();
			if (rs.next()) {
				resultData = new JsonObject();
				for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++) {

					resultData.put(rs.getMetaData().getColumnName(col), rs.getString(col));

				}
			}
			callback.handle(Future.succeededFuture(resultData));

		} catch (SQLException e) {
			callback.handle(Future.failedFuture(e));
		} finally {
			try {
				if (Objects.nonNull(rs)) {
					rs.close();
				}
				if (Objects.nonNull(stmt)) {
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void selectMany(String tableName, JsonObject filter, Handler<AsyncResult<JsonArray>> callback) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		JsonArray dataArray = new JsonArray();
		// With no LIMIT option, every matching row is returned.
		String query = getSelectQuery(tableName, null, filter, null);

		try {
			stmt = conn.prepareStatement(query);
			bindValues(stmt, 1, filter);
			rs = stmt.executeQuery();
			while (rs.next()) {
				JsonObject data = new JsonObject();
				for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++) {
					data.put(rs.getMetaData().getColumnName(col), rs.getString(col));
				}
				dataArray.add(data);
			}
			// The array is empty, not null, when nothing matches.
			callback.handle(Future.succeededFuture(dataArray));
		} catch (SQLException e) {
			callback.handle(Future.failedFuture(e));
		} finally {
			if (Objects.nonNull(stmt)) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void selectMany(String tableName, List<String> selectColumns, JsonObject filter,
			Handler<AsyncResult<JsonArray>> callback) {

		ResultSet rs = null;
		JsonArray dataArray = new JsonArray();
		PreparedStatement stmt = null;
		String query = getSelectQuery(tableName, selectColumns, filter, null);

		try {
			stmt = conn.prepareStatement(query);
			bindValues(stmt, 1, filter);
			rs = stmt.executeQuery();
			while (rs.next()) {
				JsonObject data = new JsonObject();
				for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++) {
					data.put(rs.getMetaData().getColumnName(col), rs.getString(col));
				}
				dataArray.add(data);
			}
			callback.handle(Future.succeededFuture(dataArray));
		} catch (SQLException e) {
			callback.handle(Future.failedFuture(e));
		} finally {
			if (Objects.nonNull(stmt)) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void deleteOne(String tableName, JsonObject filter, Handler<AsyncResult<JsonObject>> callback) {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The row is read first so its old contents can be handed back after deletion.
		String query = getSelectQuery(tableName, null, filter, "LIMIT 1");

		try {
			// The row itself is removed by a separate DELETE with the same filter, not through
			// this result set.
			stmt = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			bindValues(stmt, 1, filter);
			rs = stmt.executeQuery();

			if (rs.next()) {
				JsonObject oldData = new JsonObject();
				for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++) {

					oldData.put(rs.getMetaData().getColumnName(col), rs.getString(col));
				}

				// If this delete throws, the catch below reports failure and the old data is not
				// delivered.
				deleteOne(tableName, filter);
				callback.handle(Future.succeededFuture(oldData));
			} else {
				// No match is a success with a null result.
				callback.handle(Future.succeededFuture());
			}

		} catch (SQLException e) {
			callback.handle(Future.failedFuture(e));
		} finally {
			if (Objects.nonNull(stmt)) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Errors are rethrown so the public deleteOne can report them through its handler.
	 */
	private void deleteOne(String tableName, JsonObject filter) throws SQLException {

		PreparedStatement stmt = null;
		// Only the one row reported to the caller is meant to go, so at most one row is deleted.
		String query = getDeleteQuery(tableName, filter, "LIMIT 1");
		stmt = conn.prepareStatement(query);
		try {
			bindValues(stmt, 1, filter);
			stmt.executeUpdate();
		} catch (SQLException e) {
			throw e;
		} finally {
			stmt.close();
		}

	}

	@Override
	public void deleteMany(String tableName, JsonObject filter, Handler<AsyncResult<Integer>> callback) {

		PreparedStatement stmt = null;
		// Filter {"id":7,"kind":"x"} gives DELETE FROM t WHERE id = ? AND kind = ?.
		String query = getDeleteQuery(tableName, filter, null);
		try {
			stmt = conn.prepareStatement(query);
			bindValues(stmt, 1, filter);
			int rowCount = stmt.executeUpdate();
			// The handler receives the number of rows deleted, which may be 0.
			callback.handle(Future.succeededFuture(rowCount));
		} catch (SQLException e) {
			callback.handle(Future.failedFuture(e));
		} finally {
			if (Objects.nonNull(stmt)) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs raw SQL with no bound parameters; this is not part of the DBHelper overrides.
	 */
	public void execute(String query, Handler<AsyncResult<Boolean>> callback) {
		PreparedStatement stmt = null;

		try {
			stmt = conn.prepareStatement(query);
			stmt.executeUpdate();
			callback.handle(Future.succeededFuture(true));
		} catch (SQLException e) {
			// An SQLException is reported as a successful false, not a failed future, so callers
			// must check the boolean.
			callback.handle(Future.succeededFuture(false));
		} finally {
			if (Objects.nonNull(stmt)) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns the next free placeholder index: starting at 1 with two fields, it binds 1 and 2 and
	 * returns 3.
	 */
	private int bindValues(PreparedStatement stmt, int startIndex, JsonObject values) throws SQLException {
		int index = startIndex;
		for (String field : values.fieldNames()) {
			Object value = values.getValue(field);
			if (value instanceof JsonObject || value instanceof JsonArray) {
				// Nested objects and arrays are bound as their JSON text; other values go to
				// setObject for the driver's type mapping.
				value = value.toString();
			}
			stmt.setObject(index++, value);
		}
		return index;
	}

	/**
	 * opt, when non-null, is appended after a space, for example LIMIT 1.
	 */
	private String getSelectQuery(String tableName, List<String> selectColumns, JsonObject filter, String opt) {
		StringBuilder query;
		Iterator<String> fields;
		String field;

		query = new StringBuilder("SELECT ");

		fields = null;
		if (selectColumns == null) {
			query.append("* ");
		} else {

			fields = selectColumns.iterator();

			while (fields.hasNext()) {
				field = fields.next();
				query.append(field);
				if (fields.hasNext()) {
					query.append(" ,  ");
				}
			}
		}

		// An empty filter selects every row, so no WHERE clause is written for it.
		query.append(" FROM ").append(tableName).append(filter.isEmpty() ? "" : " WHERE ");

		// Key order here must match the order bindValues walks the same filter.
		fields = filter.fieldNames().iterator();

		while (fields.hasNext()) {
			field = fields.next();
			query.append(field).append("= ").append("?");
			if (fields.hasNext()) {
				query.append(" AND ");
			}
		}
		if (Objects.nonNull(opt)) {
			query.append(" ").append(opt);
		}

		return query.toString();
	}

	/**
	 * The SET clause comes before WHERE, which is why updateOne binds the record before the
	 * filter.
	 */
	private String getUpdateQuery(String tableName, JsonObject filter, JsonObject record, String opt) {
		StringBuilder query = new StringBuilder();
		StringBuilder updateQuery = new StringBuilder("UPDATE ").append(tableName);
		StringBuilder findQuery = new StringBuilder(" WHERE ");
		StringBuilder setQuery = new StringBuilder(" SET ");
		Iterator<String> fields;
		String field;

		fields = record.fieldNames().iterator();

		while (fields.hasNext()) {
			field = fields.next();
			setQuery.append(field).append("= ").append("?");
			if (fields.hasNext()) {
				setQuery.append(" , ");
			}
		}

		fields = filter.fieldNames().iterator();

		while (fields.hasNext()) {
			field = fields.next();
			findQuery.append(field).append("= ").append("?");
			if (fields.hasNext()) {
				findQuery.append(" AND ");
			}
		}

		query.append(updateQuery).append(setQuery).append(findQuery);

		if (Objects.nonNull(opt)) {
			query.append(" ").append(opt);
		}

		return query.toString();
	}

	private String getDeleteQuery(String tableName, JsonObject filter, String opt) {
		StringBuilder query = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE ");

		boolean first = true;
		for (String key : filter.fieldNames()) {
			if (!first) {
				query.append(" AND ");
			}
			first = false;
			query.append(key).append(" = ").append("?");
		}

		if (Objects.nonNull(opt)) {
			query.append(" ").append(opt);
		}

		return query.toString();

	}

	private String getInsertQuery(String tableName, JsonObject record) {
		StringBuilder query = new StringBuilder();
		StringBuilder insertQuery = new StringBuilder("INSERT INTO ").append(tableName);
		StringBuilder valueKeyQuery = new StringBuilder(" (");
		StringBuilder valueQuery = new StringBuilder("VALUES (");
		Iterator<String> fields;
		String field;

		// Iterates the record's map keys so column order lines up with bindValues.
		fields = record.getMap().keySet().iterator();

		while (fields.hasNext()) {
			field = fields.next();

			valueKeyQuery.append(field);
			valueQuery.append("?");

			if (fields.hasNext()) {
				valueKeyQuery.append(", ");
				valueQuery.append(", ");
			} else {
				valueKeyQuery.append(") ");
				valueQuery.append(") ");

			}
		}

		query.append(insertQuery).append(valueKeyQuery).append(valueQuery);
		return query.toString();
	}

	@Override
	public void close(Handler<AsyncResult<Boolean>> callback) {
		try {
			if (Objects.nonNull(conn)) {
				conn.close();
				// The handler gets true when an opened connection was closed and false when open
				// never set one.
				callback.handle(Future.succeededFuture(true));
			} else {
				callback.handle(Future.succeededFuture(false));
			}
		} catch (SQLException e) {
			callback.handle(Future.failedFuture(e));
		}
	}

}
