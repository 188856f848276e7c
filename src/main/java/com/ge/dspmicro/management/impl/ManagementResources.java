package com.ge.dspmicro.management.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The messages of the management bundle, read from messages.properties.
 */
public class ManagementResources {

	private static final ManagementResources _instance = new ManagementResources();

	private final ResourceBundle _bundle = ResourceBundle.getBundle("com.ge.dspmicro.management.impl.messages");

	public static ManagementResources getInstance() {
		return _instance;
	}

	/**
	 * @return the message under the key, with its {n} placeholders filled from args
	 */
	public String getString(String key, Object... args) {
		// An unknown key throws MissingResourceException; MessageFormat reads a single quote as an
		// escape, so write two for one.
		return MessageFormat.format(_bundle.getString(key), args);
	}
}
