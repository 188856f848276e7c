package com.ge.dspmicro.management.impl;

/**
 * The password rules, stated in words by PasswordPolicy.policyDescription.
 */
public class PasswordPolicy {

	private static final int MIN_LENGTH = 8;

	/**
	 * @return true if the password has at least 8 characters, a letter and a digit,
	 *         and does not contain the user name, ignoring case
	 */
	public static boolean checkPasswordLegal(String username, String password) {
		// Null arguments throw NullPointerException; an empty user name is contained in every
		// string, so every password then fails.
		return password.length() >= MIN_LENGTH
				&& password.chars().anyMatch(Character::isLetter)
				&& password.chars().anyMatch(Character::isDigit)
				&& !password.toLowerCase().contains(username.toLowerCase());
	}
}
