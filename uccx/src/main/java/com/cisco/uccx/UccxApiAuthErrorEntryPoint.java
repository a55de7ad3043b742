/*
 * Answers unauthenticated requests with 401 and a WWW-Authenticate challenge whose scheme follows
 * the request's Authorization header, Bearer or Basic.
 */
package com.cisco.uccx;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class UccxApiAuthErrorEntryPoint implements AuthenticationEntryPoint
{

	@Override
	public void commence(HttpServletRequest request,
			HttpServletResponse response,
			AuthenticationException authException) throws IOException
	{
		// construct the WWW-Authenticate header according to the Authorization
		// header from the request.
		String authType = ParserUtil.getAuthType(request.getHeader(UccxApiAuthFilter.HEADER_AUTH));

		// Example: a Bearer request gets Bearer realm=" UccxRealm ", with the spaces kept inside
		// the quotes.
		response.addHeader("WWW-Authenticate", authType + " realm=\" UccxRealm \"");
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");

	}
}
