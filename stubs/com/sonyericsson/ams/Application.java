package com.sonyericsson.ams;

/**
 * Stand-in for an application installed on the phone (see ApplicationManager).
 */
public final class Application {
	private String version;

	Application(String version) {
		this.version = version;
	}

	/**
	 * Only MIDlet-Version is known; other keys give null.
	 */
	public String getProperty(String key) {
		return "MIDlet-Version".equals(key) ? version : null;
	}
}
