package com.cisco.uccx;

import com.sun.jersey.api.json.JSONJAXBContext;
import com.sun.jersey.api.json.JSONMarshaller;

import java.io.OutputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.springframework.http.MediaType;

public class ParserUtil
{
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "Saftey net for corrupt media type")
	public static MediaType getMediaType(String accepts)
	{
		// Only the first entry of the Accept header counts, and only application/json gives JSON;
		// everything else gives XML.
		MediaType mediaType = null; 
		try
		{
			// An absent, empty or unparsable header ends in the catch, so the result is never
			// null.
			List<MediaType> mediaTypes = MediaType.parseMediaTypes(accepts);
			// "application/json, text/xml" gives JSON, but "text/xml, application/json" gives XML.
			mediaType = mediaTypes.get(0);
			if (!MediaType.APPLICATION_JSON.equals(mediaType))
			{
				mediaType = MediaType.APPLICATION_XML;
			}
		}
		catch (Exception e)
		{
			mediaType = MediaType.APPLICATION_XML;
		}
		return mediaType;
	}

	/**
	 * Marshal the ApiErrors into apiErrors to the output stream Supports both
	 * XML and JSON
	 * 
	 * @param os
	 * @param errors
	 *            ApiErrors
	 * @param mediaType
	 *            MedaType for XML or JSON
	 * @throws JAXBException
	 *             JAXB Exception
	 */
	public static void marshall(OutputStream os, ApiErrors errors,
			MediaType mediaType) throws JAXBException
	{
		// A new context is built on every call from the runtime class.
		JAXBContext context = JAXBContext.newInstance(errors.getClass());
		Marshaller marshaller = context.createMarshaller();
		// Set before the JSON wrapper is created, so formatting applies to both branches.
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		if (MediaType.APPLICATION_JSON.equals(mediaType))
		{
			JSONMarshaller jsonMarshaller = JSONJAXBContext
					.getJSONMarshaller(marshaller, context);
			jsonMarshaller.marshallToJSON(errors, os);
		}
		else
		{
			marshaller.marshal(errors, os);
		}
	}

	/**
	 * @param authHeader the Authorization header value
	 * @return "Bearer " for bearer headers, otherwise "Basic "
	 */
	public static String getAuthType(String authHeader)
	{
		 // Case-sensitive prefix test: "bearer x", a null header or any other scheme gives BASIC.
		 // Both results end in a space.
		 return (authHeader != null && authHeader.startsWith(UccxApiAuthFilter.BEARER)) ? UccxApiAuthFilter.BEARER : UccxApiAuthFilter.BASIC;
	}
}
