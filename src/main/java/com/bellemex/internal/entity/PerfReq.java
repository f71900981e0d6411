package com.bellemex.internal.entity;

import com.bellemex.internal.managers.PerformanceMeasurementManager;

/**
 * One measured ad request: its round trip from creation to {@link #stop()}, its outcome and the
 * request id the engine gave it.
 */
public class PerfReq {
	public enum PerformanceStatus {
		OK, ERROR, TIMEOUT, JSON_PARSE_ERROR, HTTP_FORBIDDEN, HTTP_NOT_IMPLEMENTED, HTTP_BAD_GATEWAY
	}

	private final long startTime = System.currentTimeMillis();
	private long rtt = 0;
	private String requestId;
	// A request that ends without a set status did not succeed.
	private PerformanceStatus status = PerformanceStatus.ERROR;
	private final PerformanceMeasurementManager manager;

	public PerfReq(PerformanceMeasurementManager manager) {
		this.manager = manager;
	}

	/**
	 * Ends the measurement and hands it to the manager, so it goes with the next request.
	 */
	public void stop() {
		rtt = System.currentTimeMillis() - startTime;
		manager.finished(this);
	}

	public long getRTT() {
		return rtt;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public PerformanceStatus getStatus() {
		return status;
	}

	public void setStatus(PerformanceStatus status) {
		this.status = status;
	}
}
