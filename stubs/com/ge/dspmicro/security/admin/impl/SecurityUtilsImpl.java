// Stand-in for Predix Machine's security admin service: AES-GCM under a fixed stand-in key,
// a random IV per call, Base64 text.
package com.ge.dspmicro.security.admin.impl;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@Component(provide = ISecurityUtils.class)
public class SecurityUtilsImpl implements ISecurityUtils {

	private static final SecretKeySpec KEY = new SecretKeySpec("stand-in AES key".getBytes(StandardCharsets.US_ASCII), "AES");
	private static final int IV_LENGTH = 12;

	private static final SecureRandom _random = new SecureRandom();

	@Override
	public String encrypt(char[] plain) {
		byte[] iv = new byte[IV_LENGTH];
		_random.nextBytes(iv);
		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, iv, new String(plain).getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
	}

	@Override
	public char[] decrypt(String encrypted) {
		byte[] bytes = Base64.getDecoder().decode(encrypted);
		byte[] plain = crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, IV_LENGTH), Arrays.copyOfRange(bytes, IV_LENGTH, bytes.length));
		return new String(plain, StandardCharsets.UTF_8).toCharArray();
	}

	private static byte[] crypt(int mode, byte[] iv, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, KEY, new GCMParameterSpec(128, iv));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
