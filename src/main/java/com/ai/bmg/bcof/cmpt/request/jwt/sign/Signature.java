package com.ai.bmg.bcof.cmpt.request.jwt.sign;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class Signature {
	/**
	 * The sign is the lower-case hex digest, by the MessageDigest algorithm that signType names, of
	 * the params sorted by name as NAME=VALUE joined with "&", followed by "&key=" and the secret key.
	 * An unknown signType throws.
	 */
	public static boolean verify(Map<String, String> params, String signType, String secretKey, String sign)
			throws NoSuchAlgorithmException {
		StringBuilder text = new StringBuilder();
		for(Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
			text.append(param.getKey()).append('=').append(param.getValue()).append('&');
		}
		text.append("key=").append(secretKey);
		byte[] digest = MessageDigest.getInstance(signType).digest(text.toString().getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for(byte b : digest) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString().equalsIgnoreCase(sign);
	}
}
