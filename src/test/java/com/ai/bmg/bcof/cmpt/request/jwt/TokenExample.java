package com.ai.bmg.bcof.cmpt.request.jwt;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Calls a job as web code would: {@code apply NAME=VALUE ...} or {@code verify NAME=VALUE ...}. Each
 * pair goes into the request as a parameter, except that verify puts bcof-token into the header.
 */
public class TokenExample {
	public static void main(String[] args) {
		boolean verify = "verify".equals(args[0]);
		MockHttpServletRequest request = new MockHttpServletRequest();
		for(int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			if(verify && "bcof-token".equals(pair[0])) {
				request.addHeader(pair[0], pair[1]);
			}
			else {
				request.addParameter(pair[0], pair[1]);
			}
		}
		JWTToken.Result result = verify
				? JWTToken.verifyToken(request, request.getParameter("TENANT_CODE"))
				: JWTToken.applyToken(request);
		System.out.println("sucess=" + result.isSucess()
				+ " tenantCode=" + result.getTenantCode()
				+ " token=" + result.getToken()
				+ " expireTimes=" + result.getExpireTimes()
				+ " message=" + result.getMessage());
	}
}
