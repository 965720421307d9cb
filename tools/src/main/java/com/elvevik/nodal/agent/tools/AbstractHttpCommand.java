/*
 * Base for subcommands that talk to the cloud service over HTTP. doCall reads the cloud, agent and
 * cluster sections, normalises the root URL, lets beforeHttpCall finish early, then builds a
 * prompting certificate manager and an Http client whose TLS comes from it before calling
 * doHttpCall. Commands are sent as signed form posts made with the agent's private key, and deauth
 * clears the stored credentials and cluster sections afterwards.
 */
package com.elvevik.nodal.agent.tools;

import com.elvevik.oauth.client.Http;
import com.elvevik.oauth.client.OAuth2Objects;
import com.elvevik.oauth.client.PromptingCertManager;
import com.elvevik.oauth.client.ResponseException;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.jini.INI;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.terminal.Terminal;
import org.jline.utils.AttributedStringBuilder;

import picocli.CommandLine;

abstract class AbstractHttpCommand extends AbstractChildCommand {

	@CommandLine.Option(names = "--ignore-ssl-trust", description = "When this option is present, SSL certificate trust issues will be ignored.")
	private boolean ignoreSslTrust;

	private String rootUrl;

	protected PromptingCertManager certManager;
	protected INI.Section cloudConfig;
	protected INI.Section agentConfig;
	protected INI.Section clusterConfig;
	protected Http http;
	private Optional<String> tenantUrl;

	protected Optional<String> overrideTenantUrl() {
		return Optional.empty();
	}

	@Override
	protected final Integer doCall() throws Exception {
		if (ignoreSslTrust) {
			// This JDK property only switches off hostname verification; the flag is also passed,
			// negated, to the certificate manager below.
			System.setProperty("jdk.internal.httpclient.disableHostnameVerification", "true");
		}
		cloudConfig = config.cloud();
		agentConfig = config.agent();
		clusterConfig = config.cluster();
		rootUrl = cloudConfig.get("root-url");
		while (rootUrl.endsWith("/")) {
			rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
		}
		var earlyResult = beforeHttpCall();
		// An early result skips building certManager and http, so overrides of beforeHttpCall must
		// not use them.
		if (earlyResult != null) {
			return earlyResult;
		}
		tenantUrl = overrideTenantUrl().or(() -> cloudConfig.getOr("url"));
		certManager = new PromptingCertManager(NodalDo.BUNDLE, !ignoreSslTrust) {

			// Keys accepted only for this run; persisted keys live in the host-signatures list of
			// cloudConfig.
			private Set<String> accepted = new HashSet<>();

			@Override
			public void accept(String encodedKey) {
				accepted.add(encodedKey);
			}

			@Override
			public boolean isAccepted(String encodedKey) {
				return accepted.contains(encodedKey)
						|| Arrays.asList(cloudConfig.getAllElse("host-signatures", new String[0])).contains(encodedKey);
			}

			@Override
			public boolean promptForCertificate(PromptingCertManager.PromptType alertType, String title, String content, final String key,
					String hostname, String message) {

				final var out = parent.terminal.writer();
				out.println(alertType.name());
				out.println(NodalDo.repeat(alertType.name().length(), '-'));
				out.println();
				if (title != null && title.length() > 0) {
					out.println(title);
					out.println(NodalDo.titleUnderline(title.length()));
					out.println();
				}
				out.println(MessageFormat.format(content, hostname, message));
				out.println();
				var yesAbbrev = NodalDo.BUNDLE.getString("certificate.yes");
				var noAbbrev = NodalDo.BUNDLE.getString("certificate.no");
				var saveAbbrev = NodalDo.BUNDLE.getString("certificate.save");
				// Reply matching ignores case; the save answer persists the key and accepts it,
				// the yes answer accepts without saving, and anything else, including an empty
				// line, declines.
				var reply = reader().readLine(
						MessageFormat.format(NodalDo.BUNDLE.getString("certificate.prompt"), yesAbbrev, "(" + noAbbrev + ")", saveAbbrev));
				if (reply == null)
					throw new IllegalStateException("Aborted.");
				if (saveAbbrev.equalsIgnoreCase(reply)) {
					save(key);
					return true;
				} else if (yesAbbrev.equalsIgnoreCase(reply)) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void reject(String encodedKey) {
				accepted.remove(encodedKey);
				// Round-tripping through a HashSet drops duplicates and does not keep the stored
				// order of host-signatures.
				var current = new HashSet<>(Arrays.asList(cloudConfig.getAllElse("host-signatures", new String[0])));
				current.remove(encodedKey);
				cloudConfig.putAll("host-signatures", current.toArray(new String[0]));
			}

			@Override
			public void save(String encodedKey) {
				var current = new HashSet<>(Arrays.asList(cloudConfig.getAllElse("host-signatures", new String[0])));
				current.add(encodedKey);
				cloudConfig.putAll("host-signatures", current.toArray(new String[0]));
			}

			@Override
			protected boolean isToolkitThread() {
				return true;
			}

			@Override
			protected void runOnToolkitThread(Runnable r) {
				r.run();
			}
		};
		// The client supplier reads certManager, so certManager must be built before http.
		http = new Http.Builder().withClient(this::getHttpClient).withUri(rootUrl).build();
		return doHttpCall();
	}

	protected Integer beforeHttpCall() throws Exception {
		return null;
	}

	protected abstract Integer doHttpCall() throws Exception;

	protected LineReader reader() {
		return LineReaderBuilder.builder().terminal(parent.terminal).build();
	}

	/**
	 * With force, a failed remote de-authorisation is logged (unless silent) and local config is
	 * still cleared; without force the exception propagates and nothing is cleared.
	 */
	protected void deauth(String rootUrl, boolean force, boolean silent) throws Exception {
		try {
			command(rootUrl, "deauthorize");
		} catch (Exception e) {
			if (!force) {
				throw e;
			} else if (!silent) {
				NodalDo.Logs.log.warn("Failed to remotely de-authorize, but continuing anyway. Device must be "
						+ "manually removed using the VPN Cloud administration interface.");
			}
		}

		/* Clear the local configuration. */
		clearConfig();
	}

	protected Optional<String> tenantUrl() {
		return tenantUrl;
	}

	protected String rootUrl() {
		return rootUrl;
	}

	/**
	 * The signed payload is the agent's OpenSSH public key, the configured name and a random
	 * 64-bit nonce, written in that order; the same bytes are signed, and both are Base64 encoded
	 * and sent after the name and before any extra params.
	 */
	protected void command(String rootUrl, String cmd, OAuth2Objects.NameValuePair... params)
			throws IOException, InvalidPassphraseException, URISyntaxException, InterruptedException, ResponseException {

		var agentPrivateKey = agentConfig.get("private-key");
		var pair = SshKeyUtils.getPrivateKey(agentPrivateKey, "");
		long nonce = new SecureRandom().nextLong();
		var enc = new ByteArrayWriter();
		enc.writeString(SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey()));
		enc.writeString(config.name());
		enc.writeUINT64(nonce);
		var payload = Base64.getEncoder().encodeToString(enc.toByteArray());
		var signature = Base64.getEncoder().encodeToString(pair.getPrivateKey().sign(enc.toByteArray()));

		/* Send command */
		var allParams = new ArrayList<OAuth2Objects.NameValuePair>(Arrays.asList(new OAuth2Objects.NameValuePair("name", config.name()),
				new OAuth2Objects.NameValuePair("payload", payload), new OAuth2Objects.NameValuePair("signature", signature)));
		allParams.addAll(Arrays.asList(params));

		http.post(rootUrl + "/nodal-agent/" + cmd, new OAuth2Objects.NameValuePair[0], "application/x-www-form-urlencoded",
				Http.ofNameValuePairs(allParams.toArray(new OAuth2Objects.NameValuePair[0])));

	}

	protected void clearConfig() {
		agentConfig.remove("private-key");
		agentConfig.remove("private-key-passphrase");
		cloudConfig.remove("username");
		cloudConfig.remove("tenant");
		// Removes every subsection under each name in clusterConfig, not just the first of each
		// name.
		clusterConfig.sections().values().forEach(sections -> Arrays.asList(sections).forEach(INI.Section::remove));
	}

	/*
	 * Protected methods
	 */

	protected HttpClient getHttpClient() {
		// Forces HTTP/1.1, takes TLS context and parameters from certManager, times out connects
		// after 15 seconds and follows redirects except from HTTPS to HTTP.
		var bldr = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
		bldr.sslContext(certManager.getSSLContext()).sslParameters(certManager.getSSLParameters());
		return bldr.connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NORMAL).build();
	}

	protected String link(String url, String text) {
		return link(parent.terminal, url, text); 
	}

	protected static String link(Terminal terminal, String url, String text) {
		// Only xterm-type terminals get an OSC 8 hyperlink escape wrapping text with url; others
		// get the plain text.
		if (terminal.getType().startsWith("xterm")) {
			var astr = new AttributedStringBuilder();
			astr.appendAnsi("\033]8;;");
			astr.append(url);
			astr.appendAnsi("\033\\");
			astr.append(text);
			astr.appendAnsi("\033]8;;\033\\");
			return astr.toAnsi(terminal);
		} else {
			return text;
		}
	}
}
