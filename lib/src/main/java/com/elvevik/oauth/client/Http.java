/*
 * Posts a string body to a path resolved against a base URI, using a client taken from the
 * supplier on every call, and throws ResponseException for any status outside 200 to 299. Builder
 * fills one Http instance in place and build returns that same instance, so withUri and withClient
 * must both be called before post.
 */
package com.elvevik.oauth.client;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public final class Http {

	public static final class Builder {
		private final Http http = new Http();

		public Builder withClient(Supplier<HttpClient> client) {
			http.client = client;
			return this;
		}

		public Builder withUri(String uri) {
			http.uri = URI.create(uri);
			return this;
		}

		public Http build() {
			return http;
		}
	}

	private Supplier<HttpClient> client;
	private URI uri;

	public void post(String uri, OAuth2Objects.NameValuePair[] headers, String contentType, String body)
			throws IOException, InterruptedException, ResponseException {
		var request = HttpRequest.newBuilder(this.uri.resolve(uri)).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(body));
		for (var header : headers) {
			request.header(header.name(), header.value());
		}
		var response = client.get().send(request.build(), HttpResponse.BodyHandlers.ofString());
		// Integer division keeps only the hundreds digit: 204 gives 2 and passes, while 302 gives
		// 3 and throws.
		if (response.statusCode() / 100 != 2) {
			throw new ResponseException(response.statusCode(), response.body());
		}
	}

	public static String ofNameValuePairs(OAuth2Objects.NameValuePair... pairs) {
		// Each name and value is percent-encoded as UTF-8 form data, so ("a b", "x&y") becomes
		// a+b=x%26y, and the pairs are joined with &.
		return Arrays.stream(pairs).map(p -> URLEncoder.encode(p.name(), StandardCharsets.UTF_8) + "="
				+ URLEncoder.encode(p.value(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
	}
}
