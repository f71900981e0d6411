/*
 * Runs one TimerTask once after a delay and supports pausing and resuming it. scheduleTask records
 * the start time and delay, pause cancels the Timer and notes the pause time, and resume schedules
 * a new task for what remains of the delay. Resume acts only after a pause, and stop discards the
 * Timer.
 */
package com.bellemex.internal.util;

import java.util.Timer;
import java.util.TimerTask;

public class WSTaskScheduler {
	
	private static final String TAG = WSTaskScheduler.class.getSimpleName();
	/**
	 * Floor for the delay after a resume, in milliseconds.
	 */
	private static final int BUFFER_WAIT_TIME = 5000; //MILLISECONDS
	private Timer timer;
	private TimerTask timerTask;
	private State currentState;
	private long timerStartTime;
	private long timerPauseTime;
	private long waitingTime;
	
	public synchronized void scheduleTask(TimerTask taskToExecute,
			long updateFrequency) {
		// Cancelling first keeps a single task pending when a schedule is replaced.
		if (timer != null) timer.cancel();
		timer = new Timer();
		waitingTime = updateFrequency;
		timerStartTime = System.currentTimeMillis();
		
		timerTask = taskToExecute;
		timer.schedule(timerTask, updateFrequency);
		currentState = State.RUNNING;
	}

	public synchronized void pause() {
		if (timerTask != null && timer != null) {
			timer.cancel();
			// A second pause keeps the first pause moment.
			if (currentState == State.RUNNING) {
				timerPauseTime = System.currentTimeMillis();
			}
			currentState = State.PAUSED;
		}
		
	}

	/**
	 * A TimerTask that was already scheduled cannot be scheduled again, so the caller passes a new
	 * one.
	 */
	public synchronized void resume(TimerTask timerTask) {
		if (currentState == State.PAUSED) {
			timer = new Timer();
			this.timerTask = timerTask;
			// Only the time run before the pause counts; the wait left becomes the new wait.
			long timePassed = timerPauseTime - timerStartTime;
			// With waitingTime 30000 and a pause 27000 ms after start, 3000 remains, which is
			// raised to 5000.
			long waitingTimeAfterResume = waitingTime - timePassed;
			if (waitingTimeAfterResume < BUFFER_WAIT_TIME){
				waitingTimeAfterResume = BUFFER_WAIT_TIME;
			}
			// Resetting start and wait makes a later pause measure from this resume.
			timerStartTime = System.currentTimeMillis();
			waitingTime = waitingTimeAfterResume;
			timer.schedule(this.timerTask, waitingTimeAfterResume);
			currentState = State.RUNNING;
		}
	}
	
	public State getSchedulerState() {
		return currentState;
	}

	public synchronized void stop() {
		if (timerTask != null && timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
			currentState = State.STOPPED;
		}
	}
	
	public enum State {
		RUNNING,
		PAUSED,
		STOPPED
	}
	
}
