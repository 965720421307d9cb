/*
 * Builds TLS contexts around one custom trust manager that first asks the JDK's default trust
 * store. When the JDK refuses a server chain and strict is set, the leaf certificate's key is
 * looked up through the subclass. An unknown key is shown in a prompt, which runs on the
 * subclass's toolkit thread while the checking thread waits for the answer. The subclass stores
 * accepted and rejected keys and draws the prompt.
 */
package com.elvevik.oauth.client;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/* Trusts what the JDK does, else (when strict) accepted keys: a key is a certificate's signature */
public abstract class PromptingCertManager {

	public enum PromptType {
		WARNING
	}

	private final ResourceBundle bundle;
	private final boolean strict;

	protected PromptingCertManager(ResourceBundle bundle, boolean strict) {
		this.bundle = bundle;
		this.strict = strict;
	}

	public abstract void accept(String encodedKey);

	public abstract boolean isAccepted(String encodedKey);

	public abstract boolean promptForCertificate(PromptType alertType, String title, String content, String key,
			String hostname, String message);

	public abstract void reject(String encodedKey);

	public abstract void save(String encodedKey);

	protected abstract boolean isToolkitThread();

	protected abstract void runOnToolkitThread(Runnable r);

	public SSLContext getSSLContext() {
		try {
			var factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the JDK's default trust store.
			factory.init((KeyStore) null);
			var jdk = (X509TrustManager) factory.getTrustManagers()[0];
			var context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					try {
						jdk.checkServerTrusted(chain, authType);
					} catch (CertificateException ce) {
						if (strict) {
							// chain[0] is the server's own certificate. The JDK's exception is
							// passed along, so a refusal rethrows the JDK's reason and the
							// handshake fails with it.
							checkUntrusted(chain[0], ce);
						}
					}
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					jdk.checkClientTrusted(chain, authType);
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return jdk.getAcceptedIssuers();
				}
			} }, null);
			return context;
		} catch (GeneralSecurityException gse) {
			throw new IllegalStateException(gse);
		}
	}

	public SSLParameters getSSLParameters() {
		return getSSLContext().getDefaultSSLParameters();
	}

	private void checkUntrusted(X509Certificate cert, CertificateException ce) throws CertificateException {
		var key = Base64.getEncoder().encodeToString(cert.getSignature());
		if (isAccepted(key)) {
			return;
		}
		var answer = new CompletableFuture<Boolean>();
		Runnable prompt = () -> answer.complete(promptForCertificate(PromptType.WARNING, bundle.getString("certificate.title"),
				bundle.getString("certificate.content"), key, cert.getSubjectX500Principal().getName(), ce.getMessage()));
		// On the toolkit thread itself the prompt runs inline, so join below finds the answer
		// already complete and does not wait for a task queued behind the current one.
		if (isToolkitThread()) {
			prompt.run();
		} else {
			runOnToolkitThread(prompt);
		}
		// If the key is accepted, the method returns normally and the handshake goes on; if it is
		// rejected, the key is recorded and the original exception ends the handshake.
		if (answer.join()) {
			accept(key);
		} else {
			reject(key);
			throw ce;
		}
	}
}
