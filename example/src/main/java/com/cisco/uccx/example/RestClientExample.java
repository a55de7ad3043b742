package com.cisco.uccx.example;

import com.cisco.uccx.rest.client.CommonRestClient;
import com.sun.jersey.api.client.ClientResponse;

/**
 * Makes one GET through CommonRestClient and prints the status and the body. Certificates are
 * not checked (validateCerts off), so the example server's self-signed one is taken.
 * <p>
 * Arguments: URL, user name, password.
 */
public class RestClientExample {

	public static void main(String[] args) {
		CommonRestClient client = new CommonRestClient(false, false, args[0], args[1], args[2]);
		ClientResponse response = client.getWebResource().get(ClientResponse.class);
		try {
			System.out.println("Status: " + response.getStatus());
			System.out.println(client.convertResponseToString(response));
		} finally {
			CommonRestClient.closeResponse(response);
		}
	}
}
