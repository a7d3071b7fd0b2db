/*
 * Opens the app's SQLite database through SQLiteOpenHelper, which runs onCreate only when the
 * database does not yet exist, so the single config row is inserted once.
 */
package com.jalvolin.photoeditorstudio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

public class DBApp extends SQLiteOpenHelper {

	public DBApp(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	// crea la tabla config con la politica aun no aceptada
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE config (idconfig TEXT PRIMARY KEY, policy TEXT)");
		db.execSQL("INSERT INTO config (idconfig, policy) VALUES (?, ?)", new Object[] { "1", "false" });
	}

	/**
	 * Empty: raising the version leaves the table and its row as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
