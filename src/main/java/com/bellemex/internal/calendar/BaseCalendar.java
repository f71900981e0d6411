/*
 * Turns the VEVENT components of a parsed iCalendar into device calendar events with reminders,
 * leaving the actual storage to subclasses through the abstract add, delete and lookup methods.
 * storeCalendarEvents drives the flow. It flattens each event into EventInfo and adds it, then
 * clears and re-adds the reminders computed from that event's VALARM triggers.
 */
package com.bellemex.internal.calendar;

import android.content.Context;
import android.net.Uri;

import com.bellemex.internal.util.CalendarUtils;
import com.bellemex.internal.util.StringUtils;

import java.util.Date;
import java.util.Iterator;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Trigger;

public abstract class BaseCalendar {

	protected Context context;
	protected EventInfo eventInfo;
	/**
	 * Null means there is no target calendar; hasCalendar reports this, and the value is passed to
	 * the subclass on each addEvent call.
	 */
	protected Long calendarId;
	private static final int MILLISECOND_MINUTE_CONVERTION_UNIT = 60 * 1000;

	/**
	 * Flattened copy of one VEvent: absent text properties become empty strings and absent dates
	 * become null. STATUS and TRANSPARENCY are upper-cased and mapped with valueOf, defaulting to
	 * CONFIRMED and OPAQUE when absent or blank. A value with no matching constant throws
	 * IllegalArgumentException.
	 */
	protected class EventInfo {
		String title;
		String location;
		String rRule;
		String description;
		Date startDate;
		Date endDate;
		CalendarUtils.EventStatus status;
		CalendarUtils.EventTransparency transparency;

		public EventInfo(VEvent vEvent) {
			title = vEvent.getSummary() != null ? vEvent.getSummary().getValue() : "";
			location = vEvent.getLocation() != null ? vEvent.getLocation().getValue() : "";

			Property recurrenceRule = vEvent.getProperty(Property.RRULE);
			rRule = recurrenceRule != null ? recurrenceRule.getValue() : "";
			description = vEvent.getDescription() != null ? vEvent.getDescription().getValue() : "";
			startDate = vEvent.getStartDate() != null ? vEvent.getStartDate().getDate() : null;
			endDate = vEvent.getEndDate() != null ? vEvent.getEndDate().getDate() : null;
			status = (vEvent.getStatus() != null && !StringUtils.isBlank(vEvent.getStatus().getValue()))
					? CalendarUtils.EventStatus.valueOf(vEvent.getStatus().getValue().toUpperCase())
					: CalendarUtils.EventStatus.CONFIRMED;
			transparency =
					(vEvent.getTransparency() != null && !StringUtils.isBlank(vEvent.getTransparency()
							.getValue())) ? CalendarUtils.EventTransparency.valueOf(vEvent.getTransparency()
							.getValue().toUpperCase()) : CalendarUtils.EventTransparency.OPAQUE;
		}
	}

	public boolean hasCalendar() {
		return calendarId != null;
	}

	protected void storeCalendarEvents(Calendar toStoreCalendar) {
		ComponentList vEventList = toStoreCalendar.getComponents("VEVENT");

		for (Iterator<?> iterator = vEventList.iterator(); iterator.hasNext();) {
			VEvent eventComponent = (VEvent) iterator.next();
			// The field is overwritten for each event, so after the loop it holds the last event
			// processed.
			eventInfo = new EventInfo(eventComponent);

			// 1. Add calendar events
			Long calEventId = addEvent(calendarId, eventInfo);
			if (calEventId != null) {
				// 2. Add Reminders for event
				if (eventInfo.startDate == null) {
					continue;
				}
				// Existing reminders are removed first, so storing an event again replaces its
				// alarms instead of duplicating them. Events without a start date skip this step,
				// because reminder offsets are measured from the start.
				deleteReminders(calEventId);

				Iterator<?> reminders = eventComponent.getAlarms().iterator();
				while (reminders.hasNext()) {
					final VAlarm alarm = (VAlarm) reminders.next();
					final Trigger trigger = alarm.getTrigger();
					if (trigger != null) {
						final Dur duration = trigger.getDuration();
						// A relative trigger is applied to the start date, so -PT15M gives the
						// start minus 15 minutes. Otherwise the trigger's absolute date-time is
						// used.
						final Date time =
								duration != null ? duration.getTime(eventInfo.startDate) : trigger.getDateTime();
						// Minutes before the start, truncated by integer division: 15 minutes
						// earlier gives 15, 90 seconds earlier gives 1, and a time after the start
						// gives a negative value.
						final Long reminderTimeLong =
								(eventInfo.startDate.getTime() - time.getTime())/MILLISECOND_MINUTE_CONVERTION_UNIT;

						addReminder(calEventId, reminderTimeLong);
					}
				}
			}
		}
	}

	protected long addEvent(VEvent vEvent) {
		return addEvent(calendarId, new EventInfo(vEvent));
	}

	protected abstract long addEvent(Long calendarId, EventInfo calendarEventInfo);

	protected abstract void deleteReminders(Long calEventId);

	protected abstract void addReminder(Long calEventId, long reminderTimeLong);

	protected abstract Uri getCalendarBaseUri();
	
	protected abstract Long getCalendarId(Uri uri);

	protected abstract Long checkDuplicateId(EventInfo info);
}
