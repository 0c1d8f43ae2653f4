/*
 * Gathers the clauses of a SELECT and renders them with createQuerySql, which AbstractDao.query
 * runs against its table. Setters return this for chaining, while addWhere and addJoin append to
 * what is already set. One StringBuilder serves as scratch for both appenders and for rendering,
 * so an instance must not be used from several threads at once.
 */
package jp.co.belvedex.sqlite;

public class QueryBuilder {
	
	private static final boolean LOG = false;
	private static final boolean ENABLE_LOG = true;
	
	/**
	 * Reset with setLength(0) before each use; results leave only as copies through toString.
	 */
	private final StringBuilder sb;
	private String where = null;
	private String sort = null;
	private String groupBy = null;
	private String join = null;
	private int offset = -1;
	private int limit = -1;
	private String[] columns = null;
	/**
	 * Read by AbstractDao.query to decide whether willExecuteQuery runs first.
	 */
	private boolean enableAutoUpdate = true;
	
	
	public enum JoinType {
		PLAIN(" JOIN "),
		INNER(" INNER JOIN "),
		OUTER(" OUTER JOIN "),
		LEFT(" LEFT JOIN "),
		RIGHT(" RIGHT JOIN ");
		
		private final String type;
		private JoinType(String joinText) {
			type = joinText;
		}
	}
	
	
	public QueryBuilder() {
		sb = new StringBuilder();
	}
	
	/**
	 * falseの場合、クエリ実行前にDAOのwillExecuteQueryを呼び出しません。
	 * @param enable
	 */
	public final void setEnableAutoQueryUpdate(boolean enable) {
		enableAutoUpdate = enable;
	}
	
	public final boolean getEnableAutoQueryUpdate() {
		return enableAutoUpdate;
	}
	
	
	
	public final QueryBuilder setWhere(String where) {
		this.where = where;
		
		return this;
	}
	
	public final QueryBuilder addWhere(String where) {
		// 既存の条件にANDで条件を加える
		if (this.where == null) {
			this.where = where;
			
		} else {
			// Example: with "a = 1" set, addWhere("b = 2") yields "a = 1 AND b = 2"; no
			// parentheses are added around either side.
			sb.setLength(0);
			sb.append(this.where)
			.append(" AND ")
			.append(where);
			this.where = sb.toString();
		}
		
		return this;
	}
	
	
	public final QueryBuilder setSortKey(String q) {
		sort = q;
		
		return this;
	}
	
	/** 0以下の場合はOFFSETを付けません。 */
	public final QueryBuilder setOffset(int offset) {
		this.offset = offset;
		
		return this;
	}
	
	/** 0以下の場合はLIMITを付けません。 */
	public final QueryBuilder setLimitCount(int limit) {
		this.limit = limit;
		
		return this;
	}
	
	/**
	 * 取得するカラムを設定します。
	 * nullを設定（デフォルト）の場合は全てのカラムを（*で）取得します。
	 * @param columns 取得するカラム
	 */
	public final QueryBuilder setColumns(String[] columns) {
		this.columns = columns;
		
		return this;
	}

	public final QueryBuilder setGroupBy(String columns) {
		groupBy = columns;
		return this;
	}
	
	public final QueryBuilder addJoin(String target, JoinType type, String conditionString) {
		sb.setLength(0);
		if (join != null) {
			sb.append(join);
		}
		// Joins build up in call order, e.g. addJoin("Tag", LEFT, "Tag.noteId = Note._id") appends
		// " LEFT JOIN Tag ON Tag.noteId = Note._id".
		sb.append(type.type)
		.append(target)
		.append(" ON ")
		.append(conditionString);
		join = sb.toString();
		
		return this;
	}
	
	private StringBuilder appendColumns(StringBuilder queryBuf) {
		// A null array and an empty array both select every column.
		if (columns == null || columns.length == 0) {
			queryBuf.append("*");
			
		} else {
			for (int i = 0, size = columns.length; i < size; i++) {
				if (i > 0) { queryBuf.append(", "); }
				queryBuf.append(columns[i]);
			}
		}
		
		return queryBuf;
	}
	
	public String createQuerySql(String table) {
		if (table == null) {
			throw new IllegalArgumentException();
		}
		
		sb.setLength(0);
		
		// Overwrites any scratch contents left by addWhere or addJoin; their results are already
		// stored in fields.
		StringBuilder queryBuf = sb;
		queryBuf.append("SELECT ");
		// Clauses come out in SQL order whatever order the setters were called in. For example,
		// columns {_id, title}, where "title IS NOT NULL", sort "_id DESC", limit 10 and offset 20
		// on table Note give "SELECT _id, title FROM Note WHERE title IS NOT NULL ORDER BY _id
		// DESC LIMIT 10 OFFSET 20;".
		appendColumns(queryBuf).append(" FROM ")
		.append(table);
		
		if (join != null) {
			queryBuf
			.append(join)
			.append(' ');
		}

		
		if (where != null) { 
			queryBuf.append(" WHERE ")
			.append(where);
		}
		
		if (groupBy != null) {
			queryBuf.append(" GROUP BY ")
				.append(groupBy);
		}
		
		if (sort != null) {
			queryBuf.append(" ORDER BY ")
			.append(sort);
		}
		
		if (limit > 0) {
			queryBuf.append(" LIMIT ")
			.append(limit);
		}
		
		// OFFSET is placed after LIMIT, the order SQLite's grammar uses; SQLite takes OFFSET only
		// after a LIMIT, so without one LIMIT -1 (no limit) comes first.
		if (offset > 0) {
			if (limit <= 0) {
				queryBuf.append(" LIMIT -1");
			}
			queryBuf.append(" OFFSET ")
			.append(offset);
		}
		
		queryBuf.append(";");
		
		return queryBuf.toString();
	}

}
