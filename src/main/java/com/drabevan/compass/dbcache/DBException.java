package com.drabevan.compass.dbcache;

/**
 * Thrown when a resource database file exists but could not be opened.
 */
public class DBException extends Exception {

	public DBException(String message) {
		super(message);
	}
}
