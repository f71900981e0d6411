/*
 * Writes events and their reminders into the device calendar through a content provider reached by
 * plain string URIs and column names. The constructor finds which provider authority answers a
 * query, builds the calendars, events and reminders URIs from it, and stores the first selected
 * calendar's id. If neither authority answers, all three URIs and the id stay null. addEvent
 * reuses a matching event found by checkDuplicateId or inserts a new one, and returns the event id
 * that deleteReminders and addReminder then take.
 */
package com.bellemex.internal.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class LegacyCalendar extends BaseCalendar{
	/**
	 * The constructor appends "calendars", "events" or "reminders" to whichever base
	 * getCalendarBaseUri picks, so both base strings must end with a slash.
	 */
	private static final String CALENDAR_BASE_URI = "content://com.android.calendar/" ;
	private static final String CALENDAR_BASE_URI_PRE = "content://calendar/" ;
	private final Uri calendarsUri;
	private final Uri eventsUri;
	private final Uri remindersUri;

	public LegacyCalendar(Context context) {
		this.context = context;
		Uri baseUri = getCalendarBaseUri();
		if (baseUri != null) {
			calendarsUri = Uri.parse(baseUri + "calendars");
			eventsUri = Uri.parse(baseUri + "events");
			remindersUri = Uri.parse(baseUri + "reminders");
			// Resolved once here, using only the first row with selected=1; the id is null when no
			// calendar is selected.
			calendarId = getCalendarId(calendarsUri);
		} else {
			calendarsUri = null;
			eventsUri = null;
			remindersUri= null;
			calendarId = null;
		}
	}

	/* (non-Javadoc)
	 * com.bellemex.internal.calendar.BaseCalendar#getCalendarBaseUri()
	 */
	@Override
	protected Uri getCalendarBaseUri() {
		// An authority counts as working when its query returns a non-null cursor; the rows are
		// never read, and the cursor is only closed.
		Uri calsUri = Uri.parse(CALENDAR_BASE_URI_PRE + "calendars");
		try {
			ContentResolver contentResolver = context.getContentResolver();

			// Probe the older provider authority first, then the newer one
			Cursor cursor = contentResolver.query(calsUri, null, null, null, null);
			if (cursor != null) {
				cursor.close();
				return Uri.parse(CALENDAR_BASE_URI_PRE);
			}

			calsUri = Uri.parse(CALENDAR_BASE_URI + "calendars");
			cursor = contentResolver.query(calsUri, null, null, null, null);
			if (cursor != null) {
				cursor.close();
				return Uri.parse(CALENDAR_BASE_URI);
			}

		} catch (Exception e) {
		}
		// Reached when both queries return null or an exception is thrown and swallowed above; the
		// constructor then leaves every URI and the calendar id null.
		return null;
	}

	@Override
	protected Long getCalendarId(Uri calendarsUri) {
		Long calendarId = null;
		final String[] FIELDS = { "_id", "selected" };
		// No sort order is passed, so with several selected calendars the provider's default order
		// decides which id comes first.
		final String SELECTION = "selected" + "=1";

		Cursor cursor = context.getContentResolver().query(calendarsUri, FIELDS, SELECTION, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			// The column is looked up by name, so the position of _id in FIELDS does not matter.
			calendarId = cursor.getLong(cursor.getColumnIndex(FIELDS[0]));
		}
		if (cursor != null) {cursor.close();}

		return calendarId;
	}

	/* (non-Javadoc)
	 * com.bellemex.internal.calendar.BaseCalendar#addEvent(java.lang.Long, com.bellemex.internal.calendar.BaseCalendar.EventInfo)
	 */
	@Override
	protected long addEvent(Long calendarId, BaseCalendar.EventInfo eventInfo) {
		ContentResolver contentResolver = context.getContentResolver();
		// Create a new event
		ContentValues event = new ContentValues();
		// Uses the calendarId argument, not the stored field, so the caller chooses the target
		// calendar.
		event.put("calendar_id", calendarId);
		event.put("title", eventInfo.title);
		event.put("eventLocation", eventInfo.location);
		event.put("description", eventInfo.description);
		event.put("rrule", eventInfo.rRule);
		event.put("eventStatus", eventInfo.status.getStatus());
		event.put("visibility", 0);
		event.put("transparency", eventInfo.transparency.getTransparency());
		event.put("hasAlarm", 1);

		// A null start or end date leaves that column unset, but checkDuplicateId below calls
		// getTime on both dates, so both must be non-null by then.
		if (eventInfo.startDate != null) {
			event.put("dtstart", eventInfo.startDate.getTime());
		}
		if (eventInfo.endDate != null) {
			event.put("dtend", eventInfo.endDate.getTime());
		}

		// Check for duplicate ID exists
		Long eventId = checkDuplicateId(eventInfo);

		Uri returnUri;
		// checkDuplicateId returns -1 when nothing matches, so a positive id means the existing
		// row is overwritten with these values instead of a second copy being added.
		if (eventId > 0) {
			returnUri = ContentUris.withAppendedId(eventsUri, eventId);
			contentResolver.update(returnUri, event, null, null);
		} else {
			// Insert a new event
			returnUri = contentResolver.insert(eventsUri, event);
		}

		// Reads the id from the URI's last segment, e.g. .../events/42 gives 42; in the update
		// branch this is the id appended just above.
		return Long.parseLong(returnUri.getLastPathSegment());
	}

	/* (non-Javadoc)
	 * com.bellemex.internal.calendar.BaseCalendar#checkDuplicateId(com.bellemex.internal.calendar.BaseCalendar.EventInfo)
	 */
	@Override
	protected Long checkDuplicateId(BaseCalendar.EventInfo eventInfo) {
		Long eventId = -1l;
		final String[] FIELDS = { "_id" };

		// Matches the title ignoring case plus the exact start and end in milliseconds, skipping
		// rows with deleted set; e.g. "Party" from 1000 to 2000 matches "PARTY" from 1000 to 2000.
		// No calendar id is part of the filter.
		final String SELECTION = "selected = 1"
				+ " AND UPPER(title) = UPPER(?)"
				+ " AND dtstart = ?"
				+ " AND dtend = ?"
				+ " AND deleted = 0 ";
		final String[] SELECTION_ARGS = {eventInfo.title, String.valueOf(eventInfo.startDate.getTime()), 
				String.valueOf(eventInfo.endDate.getTime()) };

		Cursor cursor = context.getContentResolver().query(eventsUri, FIELDS, SELECTION, SELECTION_ARGS, null);
		if (cursor != null && cursor.moveToFirst()) {
			// When several events match, only the first row's id is returned.
			eventId = cursor.getLong(0);
		}
		if (cursor != null) {cursor.close();}
		return eventId;
	}

	/* (non-Javadoc)
	 * com.bellemex.internal.calendar.BaseCalendar#deleteReminders(java.lang.Long)
	 */
	@Override
	protected void deleteReminders(Long eventId) {
		ContentResolver contentResolver = context.getContentResolver();

		String selection = "event_id" + " = ?";
		String[] selectionArgs = {String.valueOf(eventId)};
		// Removes every reminder tied to the event, so calling it before addReminder replaces the
		// reminders instead of adding to them.
		contentResolver.delete(remindersUri, selection, selectionArgs);
	}

	/* (non-Javadoc)
	 * com.bellemex.internal.calendar.BaseCalendar#addReminder(java.lang.Long, long)
	 */
	@Override
	protected void addReminder(Long eventId, long minutes) {
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues reminder = new ContentValues();
		// Each call adds one reminder row for eventId with the fixed method value 1 and the
		// minutes stored unchanged.
		reminder.put("event_id", eventId);
		reminder.put("method",
				1);
		reminder.put("minutes", minutes);

		// Insert the reminder into the reminder table.
		contentResolver.insert(remindersUri, reminder);
	}

}
