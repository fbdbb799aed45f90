/*
 * Builds an Apache HttpClient request that goes out with the DELETE verb but, unlike the library's
 * own delete request, can carry an entity.
 */
package com.valtaren.primadeskclient;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * An HTTP DELETE that carries a body, which HttpDelete cannot.
 */
class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

	HttpDeleteWithBody(String uri) {
		setURI(URI.create(uri));
	}

	@Override
	public String getMethod() {
		return "DELETE";
	}
}
