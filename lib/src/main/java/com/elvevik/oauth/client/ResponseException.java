/*
 * Checked exception whose message joins the HTTP status and the response body.
 */
package com.elvevik.oauth.client;

public class ResponseException extends Exception {

	public ResponseException(int status, String body) {
		super("The server answered " + status + " " + body);
	}
}
