/*
 * Holds the name/value pair record used for headers and form fields.
 */
package com.elvevik.oauth.client;

public final class OAuth2Objects {

	public record NameValuePair(String name, String value) {
	}
}
