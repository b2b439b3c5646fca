/*
 * Opens an existing SQLite file, found through a resource-file id, and reads single text values
 * from one table by matching rows on a fixed index column. The table and index column are fixed at
 * construction, so each lookup goes through simpleQuery and varies only the id value and the
 * wanted column. checkIfSame compares a helper with a requested resource id, table and column, and
 * destroyDb closes the connection.
 */
package com.drabevan.compass.dbcache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorvovik.Console;
import com.dorvovik.ResourceFileStore;

import java.io.File;
import java.io.FileNotFoundException;

public class AndroidSqliteDBHelper {
	private SQLiteDatabase dataBase;
	private String dbName;
	private String indexColumn;
	private String usingResourceFileWithId;

	public AndroidSqliteDBHelper(String dbName, String indexColumn, String fromResourceFileId)
			throws FileNotFoundException, DBException {
		// The existence check must come first because openOrCreateDatabase would otherwise create
		// a new, empty database at that path.
		File f = ResourceFileStore.getResourceFile(fromResourceFileId);
		if (f.exists() == false)
			throw new FileNotFoundException("There is no resource file with the id " + fromResourceFileId);
		dataBase = SQLiteDatabase.openOrCreateDatabase(f, null);
		if (dataBase.isOpen() == false)
			throw new DBException("There is no resource file with the id " + fromResourceFileId);

		this.dbName = dbName;
		this.indexColumn = indexColumn;
		this.usingResourceFileWithId = fromResourceFileId;
	}

	/**
	 * Returns the wanted column of the first matching row. It returns null when the query throws
	 * or no row matches. With several matches it logs a warning and still uses the first row.
	 */
	public String getStringFromDBOnIndexColumnFor(String idColumnValue, String columnIdentifier) {
		String retVal = null;
		Cursor c = null;
		try {
			c = simpleQuery(idColumnValue, columnIdentifier);
		} catch (SQLiteException e) {
			Console.println("Could not do query", e);
			return null;
		}

		if (c.getCount() == 0)
			c.close();
		else {
			if (c.getCount() > 1)
				Console.println("WARNING simpleQuery used wrong, returned more than 1 line");

			if (c.moveToNext() == true) {
				retVal = c.getString(0);
			}
		}
		c.close();
		return retVal;
	}

	private Cursor simpleQuery(String usingIdColumnValue, String columnIdentifier) throws SQLiteException {
		String query = "SELECT [" + columnIdentifier + "]" + " FROM " + dbName;
		// Only the index value is bound as a ? parameter; the table and column names are spliced
		// into the SQL inside square brackets.
		query += " WHERE [" + indexColumn + "]=?";
		return dataBase.rawQuery(query, new String[] { usingIdColumnValue });
	}

	public boolean destroyDb() {
		if (dataBase != null)
			dataBase.close();

		return true;
	}

	boolean checkIfSame(String resourceID, String dbName, String indexColumn) {
		if (usingResourceFileWithId.equals(resourceID) == true && dbName.equals(this.dbName) == true
				&& indexColumn.equals(this.indexColumn) == true)
			return true;
		else
			return false;
	}

	String getName() {
		return dbName;
	}
}
