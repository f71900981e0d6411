/*
 * Writes events and reminders into the device calendar through the platform CalendarContract
 * provider, using its URI and column constants instead of hand-built strings. The constructor
 * picks the first visible calendar from Calendars.CONTENT_URI and stores its id. addEvent asks
 * checkDuplicateId for a matching live event, then either updates that row or inserts a new one,
 * and returns the event id that deleteReminders and addReminder expect.
 */
package com.bellemex.internal.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.util.TimeZone;

public class ModernCalendar extends BaseCalendar{
	/**
	 * Index 0 must stay _ID, because getCalendarId reads PROJECTION_ID_INDEX by position.
	 */
	private final String[] CALENDAR_PROJECTION = new String[] {
		Calendars._ID,                           // 0
		Calendars.VISIBLE,                          // 1
	};
	private static final String CALENDAR_SELECTION = Calendars.VISIBLE + "=1";

	private static final int PROJECTION_ID_INDEX = 0;

	public ModernCalendar(Context context) {
		this.context = context;
		// getCalendarBaseUri returns the calendars table itself, so it is passed straight in as
		// the calendars URI; calendarId stays null when no calendar is visible.
		calendarId = getCalendarId(getCalendarBaseUri());
	}

	/* (non-Javadoc)
	 * com.bellemex.internal.calendar.BaseCalendar#getCalendarId(android.net.Uri)
	 */
	@Override
	protected Long getCalendarId(Uri calendarsUri) {
		Long calendarId = null;
		ContentResolver contentResolver = context.getContentResolver();

		// No sort order is passed, so with several visible calendars the provider's default order
		// decides which id is used.
		Cursor cursor = contentResolver.query(calendarsUri, CALENDAR_PROJECTION, CALENDAR_SELECTION, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			calendarId = cursor.getLong(PROJECTION_ID_INDEX);
		}
		if (cursor != null) {
			cursor.close();
		}
		return calendarId;
	}
	/* (non-Javadoc)
	 * com.bellemex.internal.calendar.BaseCalendar#getCalendarBaseUri()
	 */
	@Override
	protected Uri getCalendarBaseUri() {
		return Calendars.CONTENT_URI;
	}


	@Override
	protected long addEvent(Long calendarId, BaseCalendar.EventInfo eventInfo) {
		ContentResolver contentResolver = context.getContentResolver();
		// Create a new event
		ContentValues event = new ContentValues();
		event.put(Events.TITLE, eventInfo.title);
		event.put(Events.EVENT_LOCATION, eventInfo.location);
		event.put(Events.DESCRIPTION, eventInfo.description);
		event.put(Events.CALENDAR_ID, calendarId);
		// Every insert or update records the device's default time zone ID as it is at the moment
		// of the call.
		event.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		event.put(Events.RRULE, eventInfo.rRule);
		event.put(Events.STATUS, eventInfo.status.getStatus());

		if (eventInfo.startDate != null) {
			event.put(Events.DTSTART, eventInfo.startDate.getTime());
		}
		if (eventInfo.endDate != null) {
			event.put(Events.DTEND, eventInfo.endDate.getTime());
		}

		// Check for duplicate ID exists
		Long eventId = checkDuplicateId(eventInfo);

		Uri returnUri;
		// Check if duplicate exists
		if (eventId > 0) {
			String[] selectionArgs = { String.valueOf(eventId) };
			contentResolver.update(Events.CONTENT_URI, event, Events._ID + " = ?", selectionArgs);
			returnUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
		} else {
			returnUri = contentResolver.insert(Events.CONTENT_URI, event);
		}

		// E.g. a row inserted at .../events/57 returns 57.
		return Long.parseLong(returnUri.getLastPathSegment());
	}

	@Override
	protected Long checkDuplicateId(BaseCalendar.EventInfo eventInfo) {
		Long eventId = -1l;
		String FIELDS[] = {Events._ID, Events.TITLE, Events.VISIBLE};
		// FIELDS[2] is VISIBLE and FIELDS[1] is TITLE, so reordering FIELDS changes this query;
		// only column 0, _ID, is read from the result.
		String SELECTION = FIELDS[2] + " = 1"
				+ " AND " + "UPPER(" + FIELDS[1] + ") = UPPER( ? )"
				+ " AND " + Events.DTSTART + " = ?"
				+ " AND " + Events.DTEND + " = ?"
				+ " AND " + Events.DELETED + " = 0 ";
		// getTime is called on both dates, so startDate and endDate must be non-null; times are
		// compared as exact millisecond strings.
		String SELECTION_ARGS[] = {eventInfo.title, String.valueOf(eventInfo.startDate.getTime()), 
				String.valueOf(eventInfo.endDate.getTime()) };
		Cursor cur = context.getContentResolver().query(Events.CONTENT_URI, FIELDS, 
				SELECTION, SELECTION_ARGS, null);
		if (cur != null && cur.moveToFirst()) {
			// When several events share the title and times, the first row wins.
			eventId = cur.getLong(0);
		}
		if (cur != null) {
			cur.close();
		}
		return eventId;
	}


	@Override
	protected void deleteReminders(Long eventId) {
		ContentResolver contentResolver = context.getContentResolver();
		String selection = Reminders.EVENT_ID + " = ?";
		String[] selectionArgs = { String.valueOf(eventId) };
		// Deletes every reminder row of that event, so addReminder afterwards starts from none.
		contentResolver.delete(Reminders.CONTENT_URI, selection, selectionArgs);
	}


	@Override
	protected void addReminder(Long eventId, long minutes) {
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues reminder = new ContentValues();
		reminder.put(Reminders.EVENT_ID, eventId);
		// METHOD_ALERT selects an alert reminder, and MINUTES, stored unchanged, is how long
		// before the event it fires.
		reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
		reminder.put(Reminders.MINUTES, minutes);
		// Insert the reminder into the reminder table.
		contentResolver.insert(Reminders.CONTENT_URI, reminder);
	}
}
