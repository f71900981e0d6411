/*
 * Stand-in for the phone's calendar provider (stubs/, see README): a plain content provider for
 * authority "com.android.calendar" that keeps calendars, events and reminders in an in-memory
 * SQLite database and answers the queries, inserts, updates and deletes the SDK makes on
 * CalendarContract.Calendars, Events and Reminders. As on a phone, an event's "visible" is that
 * of its calendar. It starts with no calendar: a run adds the ones it needs.
 */
package stubs.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarProviderStandIn extends ContentProvider {
	public static final String AUTHORITY = CalendarContract.AUTHORITY;

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
				+ " calendar_displayName TEXT, visible INTEGER NOT NULL DEFAULT 1)");
		db.execSQL("CREATE TABLE events_data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " calendar_id INTEGER NOT NULL, title TEXT, description TEXT, eventLocation TEXT,"
				+ " eventTimezone TEXT, rrule TEXT, eventStatus INTEGER, dtstart INTEGER, dtend INTEGER,"
				+ " deleted INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE VIEW events AS SELECT events_data.*, calendars.visible AS visible"
				+ " FROM events_data JOIN calendars ON events_data.calendar_id = calendars._id");
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " event_id INTEGER NOT NULL, method INTEGER, minutes INTEGER)");
		return true;
	}

	/** The table a URI names: "calendars", "events" or "reminders"; writes to events go to events_data. */
	private static String table(Uri uri, boolean write) {
		String name = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		switch (name) {
		case "calendars":
		case "reminders":
			return name;
		case "events":
			return write ? "events_data" : "events";
		default:
			throw new IllegalArgumentException("Unknown calendar URI " + uri);
		}
	}

	/** A URI with an id after the table (e.g. events/42) selects that row. */
	private static String selection(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		String byId = "_id = " + ContentUris.parseId(uri);
		return selection == null ? byId : "(" + selection + ") AND " + byId;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query(table(uri, false), projection, selection(uri, selection), selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		long id = db.insertOrThrow(table(uri, true), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri, true), values, selection(uri, selection), selectionArgs);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri, true), selection(uri, selection), selectionArgs);
	}

	@Override
	public synchronized void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
