/*
 * Turns a JSON calendar request into an ical4j VEvent. buildCalendarEvent reads each field under
 * the name WSMraid gives for a CALENDAR_EVENT_PARAMETERS value, parses start and end through
 * DateParser, and passes the recurrence string to createEventRRule. createEventRRule rewrites the
 * recurrence JSON fields as iCalendar RRULE text, and getWeekDays maps numeric weekdays to
 * two-letter codes through the static weekDayMap. A reminder becomes an alarm, as either a
 * relative duration or an absolute time.
 */
package com.bellemex.internal.util;

import com.bellemex.internal.entity.WSMraid;
import com.bellemex.internal.entity.WSMraid.CALENDAR_EVENT_PARAMETERS;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Transp;

import org.json.JSONObject;

/**
 * A various Calendar methods and constants.
 */
public class CalendarUtils {

	/**
	 * Milliseconds to Minutes convertion unit.
	 */
	public static final int MILLISECOND_MINUTE_CONVERTION_UNIT = 60000;
	
	/**
	 * Rule part names, each written as NAME=value followed by ";".
	 */
	private static final String FREQ = "FREQ";
    private static final String UNTIL = "UNTIL";
    private static final String BYDAY = "BYDAY";
    private static final String BYMONTHDAY = "BYMONTHDAY";
    private static final String BYMONTH = "BYMONTH";
    private static final String BYYEARDAY = "BYYEARDAY";
    
    /**
	 * Event time transparency.
	 */
	public enum EventTransparency{		
		OPAQUE(0),
		TRANSPARENT(1);
		
		private int transparency;
		
		private EventTransparency(int transparency) {
			this.transparency = transparency;
		}
		
		public int getTransparency() {
			return transparency;
		}		
	}
	
	/**
	 * Event statuses.
	 */
    public enum EventStatus {
	    /**
	     * TENTATIVE and PENDING share code 0, so getStatus cannot tell them apart.
	     */
	    TENTATIVE(0),
	    PENDING(0),
	    CONFIRMED(1),
	    CANCELLED(2);		    
	    
	    private int status;
	    
	    private EventStatus(int status) {
	    	this.status = status;
	    }

		public int getStatus() {
			return status;
		}
    }
    
    /**
     * Filled once in the static block with Monday as 1, so 7 maps to "SU".
     */
    private static final Map<Integer, String> weekDayMap;
    
    
    // Day indexes start with Monday = 1
    static 
    {
        weekDayMap = new HashMap<Integer, String>();
        weekDayMap.put(1, "MO");
        weekDayMap.put(2, "TU");
        weekDayMap.put(3, "WE");
        weekDayMap.put(4, "TH");
        weekDayMap.put(5, "FR");
        weekDayMap.put(6, "SA");
        weekDayMap.put(7, "SU");
    }

	/**
	 * Builds the calendar event.
	 * @param event The JSON object.
	 * @return the event, or null if the start or end date is missing.
	 * @throws ParseException if a date cannot be parsed.
	 */
	public static VEvent buildCalendarEvent(JSONObject event) throws ParseException {
		// Stays null when the JSON is null or start or end is blank.
		VEvent calendarEvent = null;
		if (event != null) {

			final String startDate = event.optString(WSMraid
					.getCalendarEventParametersName(CALENDAR_EVENT_PARAMETERS.START));
			final String endDate = event.optString(WSMraid
					.getCalendarEventParametersName(CALENDAR_EVENT_PARAMETERS.END));
			if (!StringUtils.isBlank(startDate)
					&& !StringUtils.isBlank(endDate)) {
				final PropertyList properties = new PropertyList();
				// A date DateParser cannot read throws ParseException out of the method, so no
				// event is returned.
				properties.add(new DtStart(new DateTime(DateParser
						.parse(startDate))));
				properties.add(new DtEnd(new DateTime(DateParser
						.parse(endDate))));
				// optString yields "" for a missing key, so location, summary, description, status
				// and transparency are always added, possibly empty.
				properties.add(new Location(
						event.optString(WSMraid
								.getCalendarEventParametersName(CALENDAR_EVENT_PARAMETERS.LOCATION))));
				properties.add(new Summary(
						event.optString(WSMraid
								.getCalendarEventParametersName(CALENDAR_EVENT_PARAMETERS.SUMMARY))));
				properties.add(new Description(
						event.optString(WSMraid
								.getCalendarEventParametersName(CALENDAR_EVENT_PARAMETERS.DESCRIPTION))));
				properties.add(new Status(
						event.optString(WSMraid
								.getCalendarEventParametersName(CALENDAR_EVENT_PARAMETERS.STATUS))));
				properties.add(new Transp(
						event.optString(WSMraid
								.getCalendarEventParametersName(CALENDAR_EVENT_PARAMETERS.FREEBUSY))));
				
	            // A blank or unparsable recurrence gives null, and the event then has no repeat
	            // rule.
	            RRule rRule = createEventRRule(event.optString(
	                    WSMraid.getCalendarEventParametersName(CALENDAR_EVENT_PARAMETERS.RECURRENCE)));

	            if (rRule != null) {
	            	properties.add(rRule);
	            }
				
				calendarEvent = new VEvent(properties);
				String reminder = event.optString(WSMraid
								.getCalendarEventParametersName(CALENDAR_EVENT_PARAMETERS.REMINDER));
				if (!StringUtils.isBlank(reminder)){
					if (StringUtils.isInteger(reminder)){
						// A numeric reminder is divided by 60000 and truncated to whole minutes:
						// "600000" gives 10 and "90000" gives 1.
						int duration = Integer.parseInt(reminder) / MILLISECOND_MINUTE_CONVERTION_UNIT;
						calendarEvent.getAlarms().add(new VAlarm(new Dur(0, 0, duration, 0)));
					} else if (DateParser.parse(reminder) != null){
						calendarEvent.getAlarms().add(new VAlarm(new DateTime(DateParser.parse(reminder))));
					}
				}
			}
		}

		return calendarEvent;
	}
	
	/**
	 * Each optional key adds its part only when not blank; any exception, from bad JSON or text
	 * Recur rejects, is swallowed and null returned.
	 */
	public static RRule createEventRRule(String recurrence) {
        RRule rRule = null;
        if (!StringUtils.isBlank(recurrence)) {
            try {
            	StringBuilder recurrenceData = new StringBuilder();
            	JSONObject jsonRecurrence = new JSONObject(recurrence);
            	
            	recurrenceData.append(!StringUtils.isBlank(jsonRecurrence.optString("frequency")) ? 
            			FREQ + "=" + jsonRecurrence.optString("frequency") + ";" : "");
            	
            	// A value such as "[1,3]" becomes "MO,WE" through getWeekDays.
            	recurrenceData.append(!StringUtils.isBlank(jsonRecurrence.optString("daysInWeek")) ? 
            			BYDAY + "=" + getWeekDays(jsonRecurrence.optString("daysInWeek")) + ";" : "");
            	
            	// Brackets are stripped so array text like "[1,15]" becomes the list "1,15".
            	recurrenceData.append(!StringUtils.isBlank(jsonRecurrence.optString("daysInMonth")) ? 
            			BYMONTHDAY + "=" + jsonRecurrence.optString("daysInMonth").replaceAll("[\\[\\]]", "") + ";" : "");
            	recurrenceData.append(!StringUtils.isBlank(jsonRecurrence.optString("monthsInYear")) ? 
            			BYMONTH + "=" + jsonRecurrence.optString("monthsInYear").replaceAll("[\\[\\]]", "") + ";" : "");
            	recurrenceData.append(!StringUtils.isBlank(jsonRecurrence.optString("daysInYear")) ? 
            			BYYEARDAY + "=" + jsonRecurrence.optString("daysInYear").replaceAll("[\\[\\]]", "") + ";" : "");
            	// Keeps only the text before the first "+", removes "-", "," and ":" and appends
            	// "00" to give the compact UNTIL form.
            	recurrenceData.append(!StringUtils.isBlank(jsonRecurrence.optString("expires")) ? 
            			UNTIL + "=" + jsonRecurrence.optString("expires").split("[+]")[0].replaceAll("[-,:]", "") + "00;" : "");
            	// The interval is always 1, whatever the input holds.
            	recurrenceData.append("INTERVAL=1;");
            	// Uppercasing accepts lowercase values: {"frequency":"daily","daysInWeek":"[1,3]"}
            	// gives "FREQ=DAILY;BYDAY=MO,WE;INTERVAL=1;".
            	rRule = new RRule(new Recur(recurrenceData.toString().toUpperCase()));
            } catch (Exception e) {
            }
        }
        return rRule;
    }
	
	public static String getWeekDays(String weekdays) {
        StringBuilder resultDaysInWeek = new StringBuilder();

        if (!StringUtils.isBlank(weekdays)) {
	        // "[", "," and "]" are all delimiters, so "[1,3]" and "1,3" both yield tokens "1" and
	        // "3".
	        StringTokenizer tokenizer = new StringTokenizer(weekdays, "[,]");
	        while(tokenizer.hasMoreTokens()) {
	        	resultDaysInWeek.append(weekDayMap.get(Integer.parseInt(tokenizer.nextToken())) + ",");
	    	}
        // Drops the comma written after the last code.
        return resultDaysInWeek.toString().substring(0, resultDaysInWeek.toString().length() - 1);
        }
        return resultDaysInWeek.toString();
    }
}
