package com.common;

import java.security.MessageDigest;

/**
 * MD5 digest as lower-case hex, used to spread avatars over folders.
 */
public class MD5 {
	public static String getMD5Str(String str) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
