package com.elbedor.android.lib.db.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the table, selection and arguments of one SQLite statement step by step; each where()
 * clause is ANDed to the others, and mapped columns are replaced by their SQL expressions.
 */
public class SelectionBuilder {

	private String table;
	private final Map<String, String> projectionMap = new HashMap<>();
	private final StringBuilder selection = new StringBuilder();
	private final List<String> selectionArgs = new ArrayList<>();

	public SelectionBuilder table(String table) {
		this.table = table;
		return this;
	}

	/** An empty selection adds nothing. */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			return this;
		}
		if (this.selection.length() > 0) {
			this.selection.append(" AND ");
		}
		// Each clause is put in parentheses so that an OR inside it cannot bind across the AND.
		this.selection.append('(').append(selection).append(')');
		// Arguments are appended in call order and must match the ? marks of the clauses in that
		// order.
		if (selectionArgs != null) {
			Collections.addAll(this.selectionArgs, selectionArgs);
		}
		return this;
	}

	/** A projected column of this name is read from the expression instead. */
	public SelectionBuilder map(String column, String expression) {
		// A later call for the same column replaces the earlier expression.
		projectionMap.put(column, expression + " AS " + column);
		return this;
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
		return query(db, false, columns, null, null, orderBy, null);
	}

	public Cursor query(SQLiteDatabase db, boolean distinct, String[] columns, String groupBy, String having, String orderBy, String limit) {
		if (columns != null) {
			// Cloned so that the caller's array keeps the plain column names.
			columns = columns.clone();
			for (int i = 0; i < columns.length; i++) {
				String mapped = projectionMap.get(columns[i]);
				if (mapped != null) {
					columns[i] = mapped;
				}
			}
		}
		return db.query(distinct, table, columns, getSelection(), getSelectionArgs(), groupBy, having, orderBy, limit);
	}

	public int update(SQLiteDatabase db, ContentValues values) {
		return db.update(table, values, getSelection(), getSelectionArgs());
	}

	public int delete(SQLiteDatabase db) {
		return db.delete(table, getSelection(), getSelectionArgs());
	}

	private String getSelection() {
		// With no clause this is null: the whole table is queried, updated or deleted.
		return selection.length() > 0 ? selection.toString() : null;
	}

	private String[] getSelectionArgs() {
		return selectionArgs.toArray(new String[0]);
	}
}
