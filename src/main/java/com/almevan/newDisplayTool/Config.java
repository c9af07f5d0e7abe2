/*
 * Reads run settings from JVM system properties on every call, each with a default, so a test or
 * launch flag can change the site, headless mode, listing versus draft and the pause between
 * listings.
 */
package com.almevan.newDisplayTool;

public class Config {

	public static final String DISPLAY_FOLDER = "display";

	public static final String FINISH_FOLDER = "finish";

	public static final String ERROR_IMG_FOLDER = "img";

	public static final String ERROR_DISPLAY_FILE = "display_log.csv";

	public static String getSite() {
		return System.getProperty("site", "http://localhost:8080");
	}

	public static boolean isHeadlessMode() {
		return Boolean.getBoolean("headless");
	}

	/**
	 * trueなら出品、falseなら下書き保存する。
	 */
	public static boolean isDisplay() {
		return Boolean.parseBoolean(System.getProperty("display", "true"));
	}

	public static int getInterval() {
		// Unset or non-integer values give 0 milliseconds, meaning no pause between listings.
		return Integer.getInteger("interval", 0);
	}
}
