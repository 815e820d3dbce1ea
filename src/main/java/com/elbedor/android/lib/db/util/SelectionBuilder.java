package com.elbedor.android.lib.db.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a query step by step: a table (or join) clause, selections that are ANDed with their
 * arguments, and virtual columns that a projection may name and that are replaced by their SQL
 * clause.
 */
public class SelectionBuilder {

	private String table;
	private final StringBuilder selection = new StringBuilder();
	private final List<String> selectionArgs = new ArrayList<>();
	private final Map<String, String> projectionMap = new HashMap<>();

	public SelectionBuilder table(String table) {
		this.table = table;
		return this;
	}

	/** ANDs the selection to the ones before; an empty selection adds nothing. */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		if (selection == null || selection.isEmpty()) {
			return this;
		}
		if (this.selection.length() > 0) {
			this.selection.append(" AND ");
		}
		this.selection.append('(').append(selection).append(')');
		if (selectionArgs != null) {
			for (String arg : selectionArgs) {
				this.selectionArgs.add(arg);
			}
		}
		return this;
	}

	/** A projection column named like fromColumn is read as "toClause AS fromColumn". */
	public SelectionBuilder map(String fromColumn, String toClause) {
		projectionMap.put(fromColumn, toClause + " AS " + fromColumn);
		return this;
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
		return query(db, false, columns, null, null, orderBy, null);
	}

	public Cursor query(SQLiteDatabase db, boolean distinct, String[] columns, String groupBy, String having, String orderBy, String limit) {
		if (columns != null) {
			columns = columns.clone();
			for (int i = 0; i < columns.length; i++) {
				String mapped = projectionMap.get(columns[i]);
				if (mapped != null) {
					columns[i] = mapped;
				}
			}
		}
		return db.query(distinct, table, columns, selection.toString(), selectionArgs.toArray(new String[0]), groupBy, having, orderBy, limit);
	}
}
