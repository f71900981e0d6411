/*
 * Downloads an iCalendar file, asks the user to confirm its new events and saves them through a
 * BaseCalendar chosen by API level. fetchCalendarWithDialog starts FetchCalendarTask. That task
 * requests the click URL, then downloads and parses the calendar in the background. Afterwards it
 * either reports an error to the error listener or shows a dialog listing the events not yet
 * present. Confirming starts StoreCalendarEventsTask, which stores the events and shows a success
 * dialog. UI work is posted through one Handler, and the listeners and context are shared fields
 * read when the tasks run.
 */
package com.bellemex.internal.calendar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.bellemex.exception.CalendarFormatException;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.NetworkException;
import com.bellemex.exception.WSException;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.internal.interfaces.WSCalendarEventListener;
import com.bellemex.internal.managers.HttpManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Iterator;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.component.VEvent;

public final class CalendarManager {

	/**
	 * API level compared with Build.VERSION.SDK_INT: at 14 or above ModernCalendar is used, and
	 * below it LegacyCalendar.
	 */
	private static final int ICS_VERSION = 14;
	private static CalendarManager calendarManagerInstance;
	private final String userAgent;
	private WSCalendarEventListener eventListener;
	private AdErrorEventListener errorListener;
	private final BaseCalendar adCalendar;
	private Context calendarContext;
	private HttpManager httpManager;
	private Handler uiHandler;

	/**
	 * Single instance per process. The user agent from the first call is kept. The context of each
	 * call replaces the earlier one, so the dialogs show on the screen that asks.
	 */
	public static CalendarManager get(Context context, String userAgentString) {
		if (calendarManagerInstance == null) {
			calendarManagerInstance = new CalendarManager(context, userAgentString);
		}
		calendarManagerInstance.calendarContext = context;
		return calendarManagerInstance;
	}

	private CalendarManager(Context context, String userAgentString) {
		calendarContext = context;
		userAgent = userAgentString;
		httpManager = new HttpManager();
		// Handler() binds to the looper of the thread that creates the instance, so every dialog
		// post runs on that thread.
		uiHandler = new Handler();
		adCalendar = getCalendar();
	}

	private BaseCalendar getCalendar() {
		BaseCalendar calendar = null;
		if (Build.VERSION.SDK_INT >= ICS_VERSION) {
			// ICS version specific call
			calendar = new ModernCalendar(calendarContext);
		}else{
			//Pre ICS Api
			calendar = new LegacyCalendar(calendarContext);
		}
		
		return calendar;
	}

	public void setErrorEventListener(AdErrorEventListener errorListener) {
		this.errorListener = errorListener;
	}

	public void setCalendarEventListener(WSCalendarEventListener eventListener) {
		this.eventListener = eventListener;
	}

	public void disconnectHttpConnection() {
		httpManager.disconnect();
	}

	/**
	 * Returns without starting a task or calling any listener when the chosen calendar has no
	 * calendar id. url is the calendar file and clickUrl is requested first; both requests run in
	 * the task's background thread.
	 */
	public void fetchCalendarWithDialog(String url, String clickUrl) {
		if (!adCalendar.hasCalendar()) {
			return;
		}
		FetchCalendarTask task = new FetchCalendarTask();
		task.setAsyncTaskErrorListener(errorListener);
		task.execute(url, clickUrl);
	}

	private class CloseDialogTask implements Runnable {
		DialogInterface dialog;

		CloseDialogTask(DialogInterface dialog) {
			this.dialog = dialog;
		}

		public void run() {
			dialog.cancel();
		}
	}

	private class FetchCalendarTask extends AsyncTask<String, Void, Calendar> {
		ProgressDialog progressDialog;
		AlertDialog.Builder builder;
		/**
		 * Set by getEventsInfo when at least one event is new; it decides whether the dialog
		 * offers to save.
		 */
		boolean adFlag = false;
		/**
		 * failure and exceptionToBeThrown carry a background error over to onPostExecute, which
		 * runs on the UI thread.
		 */
		private boolean failure = false;
		private Exception exceptionToBeThrown;
		private AdErrorEventListener errorListener;

		protected void setAsyncTaskErrorListener(AdErrorEventListener errorListener) {
			this.errorListener = errorListener;
		}

		@Override
		protected void onPreExecute() {
			// The download dialog is cancelable (last argument true), unlike the saving dialog.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog =
							ProgressDialog.show(calendarContext, "", "Downloading calendar events...", true, true);
				}
			});
		}

		@Override
		protected Calendar doInBackground(String... params) {
			try {
				// ParserException is wrapped as CalendarFormatException, while IOException and
				// NetworkException are passed on as they are. Unchecked exceptions are not caught
				// here. On any caught failure the method returns null.
				InputStream inputStream = getDownloadCalendarStream(params[0], params[1]);
				return getCalendar(inputStream);
			}catch (IOException e) {
			    failure = true;
			    exceptionToBeThrown = e;
			}catch(NetworkException e){
			    failure = true;
			    exceptionToBeThrown = e;
			}catch(ParserException e){
			    failure = true;
			    exceptionToBeThrown = new CalendarFormatException(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Calendar calendar) {
			if (progressDialog != null && progressDialog.isShowing()) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}

			// With no error listener a failure ends without notice. A WSException reports its own
			// type, and any other exception reports SDK_ERROR.
			if (failure) {
                //Handover to error handler
			    if (errorListener != null) {
                ExceptionTypes exceptionType = exceptionToBeThrown instanceof WSException
                        ? ((WSException) exceptionToBeThrown).getExceptionType()
                        : ExceptionTypes.SDK_ERROR;
			        errorListener.onFailedWithError(this, exceptionType, exceptionToBeThrown.getMessage(),
                            exceptionToBeThrown);
                }

            } else if (!isCancelled()) {
				builder = new AlertDialog.Builder(calendarContext);
				builder.setTitle("Add calendar events");
				// This call must come before adFlag is read, because it is what sets the flag.
				String events = getEventsInfo(calendar);

				// If there are new events, OK starts storing them and Cancel reports the
				// cancellation. If there are none, the single OK button reports
				// onCalendarItemSaved without storing anything.
				if (adFlag) {
					builder.setMessage(events).setCancelable(false)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									uiHandler.post(new CloseDialogTask(dialog));
									new StoreCalendarEventsTask(calendar).execute();
								}
							}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (eventListener != null) {
										eventListener.onAddCalendarEventAttemptCancelled();
									}
									uiHandler.post(new CloseDialogTask(dialog));
								}
							});
				} else {
					builder.setMessage(events).setCancelable(false)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (eventListener != null) {
										eventListener.onCalendarItemSaved();
									}
									uiHandler.post(new CloseDialogTask(dialog));
								}
							});
				}

				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						builder.show();
					}
				});
			}
		}

		private String getEventsInfo(Calendar calendar) {
			boolean isExists = false;
			ComponentList vEventsList = calendar.getComponents(Component.VEVENT);
			Iterator<?> iterator = vEventsList.iterator();
			StringBuilder string = new StringBuilder();
			DateFormat dateFormat =
					android.text.format.DateFormat.getDateFormat(calendarContext);
			DateFormat timeFormat =
					android.text.format.DateFormat.getTimeFormat(calendarContext);

			while (iterator.hasNext()) {
				VEvent vEvent = (VEvent) iterator.next();
				BaseCalendar.EventInfo eventInfo = adCalendar.new EventInfo(vEvent);
				// A negative id means the event is not yet in the calendar. Each new event needs
				// DTSTART (DTEND is derived from it when absent), or the lines below throw
				// NullPointerException. A missing SUMMARY is listed as an empty title.
				if (adCalendar.checkDuplicateId(eventInfo) < 0) {
					adFlag = true;
					string.append(eventInfo.title).append("\n")
							.append(dateFormat.format(vEvent.getStartDate().getDate())).append(" ")
							.append(timeFormat.format(vEvent.getStartDate().getDate())).append(" - ")
							.append(dateFormat.format(vEvent.getEndDate().getDate())).append(" ")
							.append(timeFormat.format(vEvent.getEndDate().getDate())).append("\n");
				} else {
					isExists = true;
				}
			}
			// One new and one existing event gives the mixed-existence line, then the question and
			// the list. Only existing events gives "Event(s) already exists.", and a calendar
			// without events gives an empty message.
			return new StringBuilder().append(isExists ? (adFlag ?
					"There are some event(s) that already exists in your calendar.\n" : "Event(s) already exists.") : "")
					.append(string.toString().length() > 0 ?
							"Are you sure you want to add following event(s)? \n" + string.toString() : "").toString();
		}

		private InputStream getDownloadCalendarStream(String url, String clickUrl) throws IOException, NetworkException {
			return getDownloadStream(url, clickUrl);
		}


		/**
		 * The click URL's response is requested first and discarded. A second request on the same
		 * HttpManager then returns the calendar stream.
		 */
		private InputStream getDownloadStream(String url, String clickUrl) throws IOException, NetworkException {
			httpManager.getResponseFromHttpRequest(clickUrl, userAgent);
			return httpManager.getResponseStream(url, userAgent);

		}

		private Calendar getCalendar(InputStream inputStream) throws
				IOException, ParserException {
			CalendarBuilder builder = new CalendarBuilder();
			return builder.build(inputStream);
		}
	}

	/**
	 * Runs storeCalendarEvents off the UI thread; its progress dialog cannot be cancelled.
	 */
	private class StoreCalendarEventsTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		Calendar calendar;

		public StoreCalendarEventsTask(Calendar calendar) {
			this.calendar = calendar;
		}

		@Override
		protected void onPreExecute() {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog = ProgressDialog
							.show(calendarContext, "", "Saving calendar events...", true);
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			adCalendar.storeCalendarEvents(calendar);
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Dismisses the progress dialog and shows the success dialog once doInBackground has
			// returned; its OK button notifies onCalendarItemSaved.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();

					new AlertDialog.Builder(calendarContext).setTitle("Add calendar events")
							.setMessage("Event(s) added successfully.").setCancelable(false)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (eventListener != null) {
										eventListener.onCalendarItemSaved();
									}
									uiHandler.post(new CloseDialogTask(dialog));
								}
							}).show();
				}
			});
		}
	}
}
