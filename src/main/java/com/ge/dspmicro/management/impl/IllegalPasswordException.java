package com.ge.dspmicro.management.impl;

/**
 * Thrown when a password does not fit the password policy.
 */
public class IllegalPasswordException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the whole text callers show; no cause is kept.
	 */
	public IllegalPasswordException(String message) {
		super(message);
	}
}
