/*
 * DES/CBC/PKCS5Padding string encryption with Base64 text output, plus hex and Base64 converters.
 * encrypt turns a UTF-8 string into Base64 ciphertext, and decrypt reverses it. The one-argument
 * forms use DES_KEY. Both build the cipher key from the key string's UTF-8 bytes, and any
 * exception is reported to Bugly and yields null.
 */
package com.valtavex.user.util;

import android.util.Base64;

import com.tencent.bugly.crashreport.CrashReport;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public  class Des {

	public static final String DES_KEY = "CHANGEME";

	/**
	 * Parses pairs of hex digits, e.g. "0aff" gives {10, -1}; a trailing odd digit is dropped
	 * because length/2 rounds down, and non-hex characters throw NumberFormatException.
	 */
	public static byte[] convertHexString(String firm) {
		int index = firm.length() / 2;
		byte bs[] = new byte[index];
		for (int i = 0; i < index; i++) {
			String sub = firm.substring(i * 2, i * 2 + 2);
			bs[i] = (byte) Integer.parseInt(sub, 16);
		}
		return bs;
	}

	/**
	 * Its argument is the Base64 ciphertext, decrypted with DES_KEY.
	 */
	public static String decrypt(String secretKey) {
		return decrypt(secretKey, DES_KEY);
	}

	public static String encrypt(String messer) {
		return encrypt(messer, DES_KEY);
	}
	/**
	 * 二进制转十六进制字符串
	 */
	public static String toHexString(byte b[]) {
		StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xff maps negative bytes to 00–ff, so {10, -1} becomes "0aff", the
			// reverse of convertHexString.
			String plainText = Integer.toHexString(0xff & b[i]);
			if (plainText.length() < 2)
				plainText = "0" + plainText;
			hexString.append(plainText);
		}

		return hexString.toString();
	}
	/**
	 * 解密
	 */
	public static String decrypt(String messer, String key) {
		try {
			byte[] bt = decodeBase64(messer);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			// DESKeySpec takes the first 8 bytes; a shorter key throws InvalidKeyException, which
			// leads to a null result.
			DESKeySpec ks = new DESKeySpec(key.getBytes("UTF-8"));
			// 创建一个密匙工厂，然后用它把DESKeySpec转化成Key对象
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			Key secretKey = keyFactory.generateSecret(ks);
			IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
			// 用密匙初始化Cipher对象
			cipher.init(Cipher.DECRYPT_MODE, secretKey,iv);
			// 正式执行解密操作
			byte decryptedData[] = cipher.doFinal(bt);
			// Decoded with the platform default charset, which is UTF-8 on Android, matching the
			// bytes encrypt used.
			return new String(decryptedData);
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
		}
		// Reached on any failure, including invalid Base64 or a padding error from a wrong key.
		return null;
	}
	/**
	 * 加密
	 */
	public static String encrypt(String messer, String key) {
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			DESKeySpec ks = new DESKeySpec(key.getBytes("UTF-8"));
			// 创建一个密匙工厂，然后用它把DESKeySpec转换成Key对象
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			Key secretKey = keyFactory.generateSecret(ks);
			IvParameterSpec iv = new IvParameterSpec(key.getBytes("UTF-8"));
			// 用密匙初始化Cipher对象
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
			// 执行加密操作
			byte[] encryptedData = cipher.doFinal(messer.getBytes("UTF-8"));
			return encodeBase64(encryptedData);
		} catch (Exception e) {
			CrashReport.postCatchedException(e);
		}
		return null;
	}

	public static byte[] decodeBase64(String input) {
		return Base64.decode(input, Base64.DEFAULT);
	}

	public static String encodeBase64(byte[] input) {
		// DEFAULT inserts line breaks and ends with a newline, and decodeBase64 with DEFAULT skips
		// that whitespace.
		return Base64.encodeToString(input, Base64.DEFAULT);
	}
}
