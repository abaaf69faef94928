/*
 * Issues short-lived access tokens to tenants and later checks them. applyToken validates five
 * request parameters, the apply time, the tenant's stored app key and the signature, and blocks
 * replayed signs. It then stores a random UUID token against the tenant code through
 * AppTokenRepository. verifyToken accepts a token only when that repository maps it to the
 * expected tenant. Both methods report every outcome, including caught exceptions, as a Result
 * instead of throwing.
 */
package com.ai.bmg.bcof.cmpt.request.jwt;

import com.ai.bmg.bcof.cmpt.request.jwt.sign.Signature;
import com.ai.bmg.bcof.engine.context.ContextFactory;
import com.ai.bmg.metadata.redis.repository.AppSignRepository;
import com.ai.bmg.metadata.redis.repository.AppTokenRepository;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JWTToken {
	private static final Logger logger = LoggerFactory.getLogger(JWTToken.class);

	private static final String TOKEN_NAME="bcof-token";
	
	private static AppSignRepository appSignRepository = new AppSignRepository(null);
	
	private static AppTokenRepository appTokenRepository = new AppTokenRepository();
	
	public static Result applyToken(HttpServletRequest request) {
    	String tenantCode = request.getParameter("TENANT_CODE");
    	String appKey = request.getParameter("APP_KEY");
    	String signType = request.getParameter("SIGN_TYPE");
    	String sign = request.getParameter("SIGN");
    	String applyTime = request.getParameter("APPLY_TIME");
    	if(logger.isDebugEnabled()) {
    		logger.debug("token申请参数为："
    				+ "tenantCode=" + tenantCode 
    				+ ",appKey=" + appKey 
    				+ ",signType=" + signType 
    				+ ",sign=" + sign 
    				+ ",applyTime=" + applyTime);
    	}
    	if(StringUtils.isEmpty(tenantCode) 
    			|| StringUtils.isEmpty(appKey) 
    			|| StringUtils.isEmpty(signType) 
    			|| StringUtils.isEmpty(sign) 
    			|| StringUtils.isEmpty(applyTime)) {
    		return Result.error("Token申请失败：参数缺失!");
    	}
    	// A new formatter is built per call because SimpleDateFormat is not thread-safe. The time
    	// is read in the server's default time zone.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    	Date applyDate = null;
    	try {
        	applyDate = sdf.parse(applyTime);
    	}
    	catch(Exception e) {
    		logger.error("Token申请失败：" + e.getMessage(), e);
    		return Result.error("Token申请失败：" + "申请时间不合法!");
    	}
    	// A positive value means the client's apply time is ahead of the server clock. For
    	// example, an apply time 30 s in the past gives -30000 and is accepted, while one 25 s
    	// ahead gives 25000 and is rejected.
    	long intervalTime = applyDate.getTime() - System.currentTimeMillis();
    	//开始时间比当前时间晚20秒或早40秒的是非法请求，服务端不接受
    	if(intervalTime < -40000L || intervalTime > 20000L) {
    		return Result.error("Token申请失败：" + "申请时间不合法!");
    	}
    	try {
    		Map<String, String> appSignInfo = appSignRepository.getAppSignInfo(tenantCode);
    		if(MapUtils.isEmpty(appSignInfo)) {
    			return Result.error("Token申请失败：" + "租户未设置签名密钥");
    		}
    		String secretKey = appSignInfo.get("secretKey");
    		if(StringUtils.isEmpty(secretKey)) {
    			return Result.error("Token申请失败：" + "租户未设置签名密钥");
    		}
    		// appKey is already known to be non-empty, so equals cannot throw here. A missing
    		// stored appKey simply fails the comparison.
    		if(!appKey.equals(appSignInfo.get("appKey"))) {
    			return Result.error("Token申请失败：" + "AppKey错误!");
    		}
    		//验签
    		Map<String, String> signParam = new HashMap<>();
    		signParam.put("TENANT_CODE", tenantCode);
    		signParam.put("APP_KEY", appKey);
    		signParam.put("SIGN_TYPE", signType);
    		signParam.put("APPLY_TIME", applyTime);
    		boolean verifyFlag = Signature.verify(signParam, signType, secretKey, sign);
    		if(!verifyFlag) {
    			return Result.error("Token申请失败：" + "签名错误!");
    		}
    		//发放Token
    		//先检测sign是否在一分以内使用过,如果使用过就返回报文重复
    		String signValue = appTokenRepository.getSignValue(sign);
    		if(StringUtils.isNotEmpty(signValue)) {
    			return Result.error("Token申请失败：" + "报文重复!");
    		}
    		//sign保存1分钟
    		appTokenRepository.saveSignInfo(sign, tenantCode, 60L);
    		String token = UUID.randomUUID().toString();
    		// With no property the lifetime defaults to 600. A non-numeric value makes parseLong
    		// throw, and the catch below turns that into an error Result.
    		String expireTimesStr = ContextFactory.getContext().getProperty("jwt.token.expireTimes");
    		if(StringUtils.isEmpty(expireTimesStr)) {
    			expireTimesStr = "600";
    		}
    		
    		long expireTimes = Long.parseLong(expireTimesStr);
    		//token比预设状态长10秒
    		appTokenRepository.saveAppTokenInfo(token, tenantCode, expireTimes + 10L);
    		return Result.sucess(tenantCode, token, expireTimes);
    	}
    	catch(Exception e) {
    		logger.error("[" + tenantCode + "]Token申请失败：" + e.getMessage());
    		return Result.error("Token申请失败：" + e.getMessage());
    	}
	}
	
	/**
	 * A token in the header takes priority over a request parameter of the same name. On success
	 * expireTimes is -1 because the remaining lifetime is not looked up.
	 */
	public static Result verifyToken(HttpServletRequest request, String tenantCode) {
		String tokenValue = request.getHeader(TOKEN_NAME);
    	if(StringUtils.isEmpty(tokenValue)) {
    		tokenValue = request.getParameter(TOKEN_NAME);
    	}
    	if(StringUtils.isEmpty(tokenValue)) {
    		return Result.error("Token认证失败：token缺失!");
    	}
		if(StringUtils.isEmpty(tenantCode)) {
    		return Result.error("Token认证失败租户编码缺失!");
    	}
		try {
			String tmpTenantCode = appTokenRepository.getAppToken(tokenValue);
			if(StringUtils.isEmpty(tmpTenantCode)) {
				return Result.error("Token认证失败：token已失效或不存在!");
			}
			if(!tenantCode.equals(tmpTenantCode)) {
				return Result.error("Token认证失败：token非当前租户申请!");
			}
			return Result.sucess(tmpTenantCode, tokenValue, -1L);
		}
		catch(Exception e) {
			logger.error("[" + tenantCode + "]Token认证失败：" + e.getMessage());
    		return Result.error("Token认证失败：" + e.getMessage());
		}
	}
	
	/**
	 * Results are built only through the error and sucess factories, and the setters are private,
	 * so callers can only read them.
	 */
	public static class Result {
		private boolean sucess;
		private String tenantCode;
		private String token;
		private long expireTimes;
		private String message;
		
		private Result(boolean sucess) {
			this.sucess = sucess;
		}

		/**
		 * Error results leave token null and expireTimes 0.
		 */
		static Result error(String tenantCode, String message) {
			Result result = instance(false);
			result.setTenantCode(tenantCode);
			result.setMessage(message);
			return result;
		}

		static Result error(String message) {
			return error(null, message);
		}

		static Result sucess(String tenantCode, String token, long expireTimes) {
			Result result = instance(true);
			result.setTenantCode(tenantCode);
			result.setToken(token);
			result.setExpireTimes(expireTimes);
			return result;
		}

		static Result instance(boolean result) {
			return new Result(result);
		}

		public boolean isSucess() {
			return sucess;
		}

		public String getTenantCode() {
			return tenantCode;
		}

		private void setTenantCode(String tenantCode) {
			this.tenantCode = tenantCode;
		}

		public String getToken() {
			return token;
		}

		private void setToken(String token) {
			this.token = token;
		}

		public long getExpireTimes() {
			return expireTimes;
		}

		private void setExpireTimes(long expireTimes) {
			this.expireTimes = expireTimes;
		}

		public String getMessage() {
			return message;
		}

		private void setMessage(String message) {
			this.message = message;
		}
		
	}
}
