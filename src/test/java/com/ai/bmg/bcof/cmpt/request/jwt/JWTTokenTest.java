/*
 * Exercises JWTToken's apply and verify jobs against a live Redis on localhost:6379, and reads the
 * keys they write straight back. Each test registers a fresh tenant with appKey K1 and secretKey
 * S1, then builds an MD5-signed apply request whose APPLY_TIME sits a chosen offset from now. The
 * tests check refusal messages, the token kept under bcof:token with its expiry, refusal of a
 * replayed sign, the lifetime setting and which tenant may verify a token.
 */
package com.ai.bmg.bcof.cmpt.request.jwt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.DigestUtils;

import redis.clients.jedis.Jedis;

public class JWTTokenTest {
	/**
	 * One connection for all tests, used only to seed tenants and inspect keys.
	 */
	private static final Jedis redis = new Jedis();

	@After
	public void clearLifetime() {
		// The lifetime setting is a JVM-wide system property, so clearing it stops
		// applyTakesLifetimeSetting from changing the 600 s default in later tests.
		System.clearProperty("jwt.token.expireTimes");
	}

	@Test
	public void applyIssuesTokenKeptInRedis() {
		String tenantCode = register();
		JWTToken.Result result = JWTToken.applyToken(applyRequest(tenantCode, 0L));
		assertTrue(result.getMessage(), result.isSucess());
		assertEquals(tenantCode, result.getTenantCode());
		assertEquals(600L, result.getExpireTimes());
		assertEquals(tenantCode, redis.get("bcof:token:" + result.getToken()));
		long ttl = redis.ttl("bcof:token:" + result.getToken());
		// The Redis key is expected to outlive the reported 600 s by up to 10 s, so a TTL of
		// exactly 600 fails.
		assertTrue(ttl > 600L && ttl <= 610L);
	}

	@Test
	public void verifyTakesTokenFromHeaderBeforeParameter() {
		String tenantCode = register();
		String token = JWTToken.applyToken(applyRequest(tenantCode, 0L)).getToken();
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("bcof-token", token);
		// Only the header holds a real token, so success shows the header is read first.
		request.addParameter("bcof-token", "unknown");
		JWTToken.Result result = JWTToken.verifyToken(request, tenantCode);
		assertTrue(result.getMessage(), result.isSucess());
		assertEquals(tenantCode, result.getTenantCode());
		assertEquals(token, result.getToken());
	}

	@Test
	public void applyRefusesMissingParameterAndBadTime() {
		String tenantCode = register();
		MockHttpServletRequest request = applyRequest(tenantCode, 0L);
		request.removeParameter("SIGN");
		assertError("Token申请失败：参数缺失!", JWTToken.applyToken(request));
		request = applyRequest(tenantCode, 0L);
		request.setParameter("APPLY_TIME", "now");
		assertError("Token申请失败：申请时间不合法!", JWTToken.applyToken(request));
		// An offset of -50000 ms puts APPLY_TIME 50 s in the past and 25000 ms puts it 25 s ahead,
		// and both are expected to be refused.
		assertError("Token申请失败：申请时间不合法!", JWTToken.applyToken(applyRequest(tenantCode, -50000L)));
		assertError("Token申请失败：申请时间不合法!", JWTToken.applyToken(applyRequest(tenantCode, 25000L)));
	}

	@Test
	public void applyRefusesUnknownTenantWrongAppKeyAndWrongSign() {
		assertError("Token申请失败：租户未设置签名密钥", JWTToken.applyToken(applyRequest("T" + UUID.randomUUID(), 0L)));
		String tenantCode = register();
		MockHttpServletRequest request = applyRequest(tenantCode, 0L);
		request.setParameter("APP_KEY", "K2");
		assertError("Token申请失败：AppKey错误!", JWTToken.applyToken(request));
		request = applyRequest(tenantCode, 0L);
		request.setParameter("SIGN", md5("wrong"));
		assertError("Token申请失败：签名错误!", JWTToken.applyToken(request));
		// NONE names no MessageDigest algorithm, so the refusal is expected to start with the
		// prefix followed by that name.
		request.setParameter("SIGN_TYPE", "NONE");
		JWTToken.Result result = JWTToken.applyToken(request);
		assertFalse(result.isSucess());
		assertTrue(result.getMessage(), result.getMessage().startsWith("Token申请失败：NONE"));
	}

	@Test
	public void applyRefusesReplayedSign() {
		MockHttpServletRequest request = applyRequest(register(), 0L);
		assertTrue(JWTToken.applyToken(request).isSucess());
		// Sending the same SIGN a second time counts as a replay.
		assertError("Token申请失败：报文重复!", JWTToken.applyToken(request));
	}

	@Test
	public void applyTakesLifetimeSetting() {
		System.setProperty("jwt.token.expireTimes", "300");
		JWTToken.Result result = JWTToken.applyToken(applyRequest(register(), 0L));
		assertEquals(300L, result.getExpireTimes());
		long ttl = redis.ttl("bcof:token:" + result.getToken());
		assertTrue(ttl > 300L && ttl <= 310L);
		// A lifetime that is not a number fails the apply, with the bad value in the message.
		System.setProperty("jwt.token.expireTimes", "abc");
		result = JWTToken.applyToken(applyRequest(register(), 0L));
		assertFalse(result.isSucess());
		assertTrue(result.getMessage(), result.getMessage().contains("abc"));
	}

	@Test
	public void verifyRefusesMissingUnknownAndOtherTenantsToken() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// Checks run in order: no token, then a blank tenant code, then a token Redis does not
		// hold.
		assertError("Token认证失败：token缺失!", JWTToken.verifyToken(request, "T1"));
		request.addParameter("bcof-token", "unknown");
		assertError("Token认证失败租户编码缺失!", JWTToken.verifyToken(request, ""));
		assertError("Token认证失败：token已失效或不存在!", JWTToken.verifyToken(request, "T1"));
		request.setParameter("bcof-token", JWTToken.applyToken(applyRequest(register(), 0L)).getToken());
		// A valid token checked against a second, newly registered tenant.
		assertError("Token认证失败：token非当前租户申请!", JWTToken.verifyToken(request, register()));
	}

	private static void assertError(String message, JWTToken.Result result) {
		assertFalse(result.isSucess());
		assertEquals(message, result.getMessage());
	}

	private static String register() {
		// A random code stops tests and runs from sharing keys, and nothing deletes the hashes
		// afterwards.
		String tenantCode = "T" + UUID.randomUUID();
		redis.hset("bcof:appSign:" + tenantCode, "appKey", "K1");
		redis.hset("bcof:appSign:" + tenantCode, "secretKey", "S1");
		return tenantCode;
	}

	/**
	 * A request signed with MD5 by hand, its APPLY_TIME offset from now by the given milliseconds.
	 */
	private static MockHttpServletRequest applyRequest(String tenantCode, long offset) {
		// The format has second precision in the JVM's default time zone, so an offset under a
		// second may not change the text.
		String applyTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + offset));
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("TENANT_CODE", tenantCode);
		request.addParameter("APP_KEY", "K1");
		request.addParameter("SIGN_TYPE", "MD5");
		request.addParameter("APPLY_TIME", applyTime);
		// Names appear in TreeMap order, APPLY_TIME before APP_KEY since 'L' sorts before '_',
		// with SIGN itself left out, matching the text Signature.verify builds.
		request.addParameter("SIGN",
				md5("APPLY_TIME=" + applyTime + "&APP_KEY=K1&SIGN_TYPE=MD5&TENANT_CODE=" + tenantCode + "&key=S1"));
		return request;
	}

	private static String md5(String text) {
		// Gives lower-case hex, though Signature.verify ignores case anyway.
		return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
	}
}
