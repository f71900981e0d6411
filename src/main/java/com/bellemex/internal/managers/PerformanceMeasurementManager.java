package com.bellemex.internal.managers;

import com.bellemex.internal.entity.PerfReq;

/**
 * Hands out a measurement per ad request and keeps the one that finished last, which is reported
 * with the next request, once.
 */
public class PerformanceMeasurementManager {
	private PerfReq finishedRequest;

	public PerfReq getNewPerfRequest() {
		return new PerfReq(this);
	}

	public synchronized void finished(PerfReq perfReq) {
		finishedRequest = perfReq;
	}

	/**
	 * @return the last finished measurement not yet reported, or null
	 */
	public synchronized PerfReq getFinishedRequest() {
		PerfReq result = finishedRequest;
		finishedRequest = null;
		return result;
	}
}
