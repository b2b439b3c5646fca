/*
 * Stores scanned barcodes with their timestamps in a per-resource SQLite table managed through
 * SQLiteOpenHelper. The constructor derives both the database file name and the table name from
 * the resource name. onCreate builds the table, and onUpgrade drops and rebuilds it, which
 * discards stored rows. Bulk inserts first drop entries that already have a match in the table,
 * then write the rest in one transaction. The insert and delete methods open the writable database
 * and close it when done.
 */
package com.drabevan.compass.dbcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calrotor.reupensapp.ClickerBarcode;

import java.util.ArrayList;
import java.util.List;

public class ClickerSQLiteHelper extends SQLiteOpenHelper {

	// Database Config.
	private static final int DATABASE_VERSION = 1;
	private String CLICKER_DATABASE_NAME = null;
	private String CLICKER_TABLE_NAME = null;
	public static final String CLICKER_DATABASE_BASE_NAME = "clickerdb";

	// Columns
	public static final String CLICKER_KEY_ID = "id";
	public static final String CLICKER_KEY_BARCODES = "barcodes";
	public static final String CLICKER_KEY_TIMESTAMP = "timestamp";
	public static final String CLICKER_NEXTBARCODE = "nextbarcode()";

	public ClickerSQLiteHelper(Context context, String resourceName) {
		// For resource name "x" the database file is "clickerdb_x", while the table name set below
		// is "clickerdbx", without the underscore.
		super(context, CLICKER_DATABASE_BASE_NAME + "_" + resourceName, null, DATABASE_VERSION);
		CLICKER_DATABASE_NAME = CLICKER_DATABASE_BASE_NAME + resourceName;
		CLICKER_TABLE_NAME = CLICKER_DATABASE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps ids of deleted rows from being reused; timestamps are stored as
		// text.
		String CREATE_CLICKER_TABLE = "CREATE TABLE IF NOT EXISTS " + CLICKER_TABLE_NAME + " (" + " "
				+ CLICKER_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + CLICKER_KEY_BARCODES + " TEXT, "
				+ CLICKER_KEY_TIMESTAMP + " TEXT)";

		db.execSQL(CREATE_CLICKER_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + CLICKER_TABLE_NAME);
		onCreate(db);
	}

	// Adding new Barcode
	public void addBarcode(ClickerBarcode barcode) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(CLICKER_KEY_BARCODES, barcode.getBarcode());
		values.put(CLICKER_KEY_TIMESTAMP, barcode.getTimestamp() + "");
		db.insert(CLICKER_TABLE_NAME, null, values);
		db.close();
	}

	/**
	 * Collection of new barcodes to insert into sqlite table
	 * 
	 * @param barcodeList
	 * @return boolean if successful
	 */
	public boolean addBarcodes(List<ClickerBarcode> barcodeList) {
		// removeDuplicates reads the whole table, so an empty result means every given barcode
		// already has a stored match and nothing is written.
		barcodeList = removeDuplicates(barcodeList); // remove duplicates

		if (barcodeList.size() == 0)
			return true; // new barcodes already part of db

		SQLiteDatabase db = getWritableDatabase();
		// All inserts share one transaction. A SQLException on any row skips
		// setTransactionSuccessful, so endTransaction rolls back every insert of this call and
		// false is returned.
		db.beginTransaction();
		try {
			for (ClickerBarcode barcode : barcodeList) {
				String query = "INSERT INTO " + CLICKER_TABLE_NAME + " (" + CLICKER_KEY_BARCODES + ","
						+ CLICKER_KEY_TIMESTAMP + ") VALUES(?, ?)";
				db.execSQL(query, new Object[] { barcode.getBarcode(), barcode.getTimestamp() + "" });
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			db.endTransaction();
			db.close();
		}

		return true;
	}

	private List<ClickerBarcode> removeDuplicates(List<ClickerBarcode> barcodeList) {

		// Working on an array copy lets matched entries be nulled out without altering the
		// caller's list.
		ClickerBarcode[] storedBarcodes = barcodeList.toArray(new ClickerBarcode[0]);

		String query = "SELECT " + CLICKER_KEY_ID + ", " + CLICKER_KEY_BARCODES + ", " + CLICKER_KEY_TIMESTAMP
				+ " FROM " + CLICKER_TABLE_NAME;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			do {
				ClickerBarcode barcode = new ClickerBarcode();
				barcode.setId(cursor.getInt(0));
				barcode.setBarcode(cursor.getString(1));
				barcode.setTimestamp(cursor.getString(2));

				// Each stored row cancels at most one equal input entry, the first one still
				// present. Example: input [A, A, B] with one stored A leaves [A, B], so the second
				// A is inserted as a new row.
				for (int x = 0; x < storedBarcodes.length; x++) {
					if (barcode.equals(storedBarcodes[x])) {
						storedBarcodes[x] = null;
						break;
					}
				}
			} while (cursor.moveToNext());
		}

		List<ClickerBarcode> notDuplicates = new ArrayList<ClickerBarcode>();
		for (ClickerBarcode barcode : storedBarcodes) {
			if (barcode != null)
				notDuplicates.add(barcode);
		}
		return notDuplicates;
	}

	public boolean deleteAllBarcodes() {
		SQLiteDatabase db = this.getWritableDatabase();
		int rowsAffected = db.delete(CLICKER_TABLE_NAME, null, null);
		db.close();
		// Returns false when the table was already empty, since no rows were removed.
		return rowsAffected != 0;
	}

	// Deleting single barcode
	public boolean deleteBarcode(int barcodeId) {
		SQLiteDatabase db = this.getWritableDatabase();
		int rowsAffected = db.delete(CLICKER_TABLE_NAME, CLICKER_KEY_ID + " = ?",
				new String[] { String.valueOf(barcodeId) });
		db.close();
		return rowsAffected != 0;
	}

	/**
	 * Returns the first row the unordered SELECT yields, or null when the table is empty.
	 */
	public ClickerBarcode getOneBarcode() {
		String query = "SELECT " + CLICKER_KEY_ID + ", " + CLICKER_KEY_BARCODES + ", " + CLICKER_KEY_TIMESTAMP
				+ " FROM " + CLICKER_TABLE_NAME;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		ClickerBarcode barcode = null;
		if (cursor.moveToFirst()) {
			barcode = new ClickerBarcode();
			barcode.setId(cursor.getInt(0));
			barcode.setBarcode(cursor.getString(1));
			barcode.setTimestamp(cursor.getString(2));
		}
		return barcode;
	}
}
