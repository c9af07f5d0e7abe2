/*
 * Gives access to the shared java.util.logging logger named after this package.
 */
package com.almevan.newDisplayTool;

import java.util.logging.Logger;

public class Log {

	private final Logger logger = Logger.getLogger("com.almevan.newDisplayTool");

	public Logger getLogger() {
		return logger;
	}
}
