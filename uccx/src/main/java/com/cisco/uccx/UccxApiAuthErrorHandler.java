/*
 * Failure handler that answers a rejected login with 401, a WWW-Authenticate challenge naming the
 * configured realm, and an apiErrors body. The body is JSON only when the first Accept entry is
 * application/json, and XML otherwise; ParserUtil marshals it. If marshalling fails or the output
 * stream cannot be opened, a fixed XML body is written instead.
 */
package com.cisco.uccx;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

public class UccxApiAuthErrorHandler implements AuthenticationFailureHandler
{
    private String realmName;

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
	    AuthenticationException authException) throws IOException, ServletException
    {
        // construct the WWW-Authenticate header according to the Authorization
        // header from the request.
        String authType = ParserUtil.getAuthType(request.getHeader(UccxApiAuthFilter.HEADER_AUTH));
        
        // authType already ends in a space, giving for example Basic realm="X"; an unset realmName
        // prints as realm="null".
        response.addHeader("WWW-Authenticate", authType + "realm=\"" + getRealmName() + "\"");
        writeError(request, response, authException);
    }

    private void writeError(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException)
	    throws IOException, ServletException
    {
	MediaType mediaType = getMediaType(request);
	ApiErrors errors = getErrors(authException);
	OutputStream os = null;
	try
	{
	    os = response.getOutputStream();
	    // Status and content type are set before any bytes are written, since they cannot change
	    // once the response is committed.
	    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	    response.setContentType(mediaType.toString());
	    ParserUtil.marshall(os, errors, mediaType);
	}
	catch (JAXBException e)
	{
	    // The output stream is taken, so the writer may not be.
	    PrintWriter writer = new PrintWriter(os);
	    writer.print("<apiErrors><apiError><errorMessage>Unauthorized access</errorMessage><status>401</status></apiError></apiErrors>");
	    writer.flush();
	}
	catch (IOException e)
	{
	    // Reached only when getOutputStream itself throws, the sole IOException source in the try,
	    // so the writer is still available.
	    PrintWriter writer = response.getWriter();
	    writer.print("<apiErrors><apiError><errorMessage>Unauthorized access</errorMessage><status>401</status></apiError></apiErrors>");
	}
    }

    private ApiErrors getErrors(AuthenticationException authException)
    {
	Response.Status status = Response.Status.UNAUTHORIZED;
	ApiErrors errors = new ApiErrors();
	// Example: reason "Unauthorized", "Http Status: 401", and the exception's message, such as
	// "Authentication is required to access this resource".
	errors.addError(new ApiError(status.getReasonPhrase(), "Http Status: " + status.getStatusCode(), authException
		.getMessage()));
	return errors;
    }

    private MediaType getMediaType(HttpServletRequest request)
    {
	// A missing or unparsable Accept header makes ParserUtil fall back to XML.
	String accepts = request.getHeader("Accept");
	return ParserUtil.getMediaType(accepts);
    }

    public String getRealmName()
    {
        return realmName;
    }

    public void setRealmName(String realmName)
    {
        this.realmName = realmName;
    }
    
    
}
