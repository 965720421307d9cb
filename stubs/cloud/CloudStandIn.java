/*
 * Stand-in for the cloud's agent endpoint (not to be had here): HTTPS on localhost with a certificate made at
 * start, for the agents in AGENTS_FILE (a line each: name, OpenSSH public key). Start it with:
 *   java -cp "tools/target/dependency/*" stubs/cloud/CloudStandIn.java PORT AGENTS_FILE
 */
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.util.ByteArrayReader;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn {

	public static void main(String[] args) throws Exception {
		var agents = Path.of(args[1]);
		var keystore = Files.createTempDirectory("cloud").resolve("localhost.p12").toString();
		new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg",
				"EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-keystore", keystore, "-storepass", "stand-in")
				.inheritIO().start().waitFor();
		var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(Path.of(keystore).toFile(), "stand-in".toCharArray()), "stand-in".toCharArray());
		var tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		var server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/nodal-agent/deauthorize", exchange -> {
			int status;
			try {
				status = deauthorize(new String(exchange.getRequestBody().readAllBytes()), agents);
			} catch (Exception e) {
				status = 400;
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Listening on https://localhost:" + server.getAddress().getPort());
	}

	private static int deauthorize(String body, Path agents) throws Exception {
		var form = new HashMap<String, String>();
		for (var field : body.split("&")) {
			var nameValue = field.split("=", 2);
			form.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
		}
		var payload = Base64.getDecoder().decode(form.get("payload"));
		var reader = new ByteArrayReader(payload);
		var key = SshKeyUtils.getPublicKey(reader.readString());
		var name = reader.readString();
		if (!name.equals(form.get("name")) || !key.verifySignature(Base64.getDecoder().decode(form.get("signature")), payload)) {
			return 403;
		}
		var lines = Files.readAllLines(agents);
		for (var line : lines) {
			var registered = line.split(" ", 2);
			if (registered[0].equals(name)) {
				if (!SshKeyUtils.getPublicKey(registered[1]).equals(key)) {
					return 403;
				}
				lines.remove(line);
				Files.write(agents, lines);
				return 200;
			}
		}
		return 404;
	}
}
