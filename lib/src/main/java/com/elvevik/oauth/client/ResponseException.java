package com.elvevik.oauth.client;

@SuppressWarnings("serial")
public class ResponseException extends Exception {

	public ResponseException(int status, String body) {
		super("The server answered " + status + " " + body);
	}
}
