// Stand-in for Predix Machine's security admin API, which no registry serves.
package com.ge.dspmicro.security.admin.api;

public interface ISecurityUtils {

	String encrypt(char[] plain);

	char[] decrypt(String encrypted);
}
