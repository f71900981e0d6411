/*
 * A mutable holder for a voice ad's speech service settings: credentials, server endpoint and
 * language values. Fields read null, 0 or false until set. Setters store values without checking
 * them, so the app id and key stay in their encrypted form unless a caller decrypts them before
 * setting or after reading.
 */
package com.bellemex.internal.entity;

/**
 * Speech service credentials of a voice ad. App id and key arrive encrypted with the session key.
 */
public class SpeechKitInfo {
	private String appId;
	private String appKey;
	private String description;
	private String lang;
	private String logicalName;
	private String server;
	private int port;
	private boolean ssl;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setLogicalName(String logicalName) {
		this.logicalName = logicalName;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}
}
