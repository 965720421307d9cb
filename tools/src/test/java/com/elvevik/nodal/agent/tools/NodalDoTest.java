package com.elvevik.nodal.agent.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* Runs the start script in dir, with the stand-ins */
class NodalDoTest {

	/**
	 * Resolved against the working directory, so the tests must run from tools, where ../nodal-do
	 * and ../stubs are siblings.
	 */
	static final String NODAL_DO = Path.of("../nodal-do").toAbsolutePath().toString();

	@TempDir
	Path dir;

	String run(int code, String input, String... command) throws Exception {
		var builder = new ProcessBuilder(command).redirectErrorStream(true).directory(dir.toFile());
		builder.environment().put("PATH", Path.of("../stubs/systemd").toAbsolutePath() + ":" + System.getenv("PATH"));
		builder.environment().put("SYSTEMCTL_STATE", dir.toString());
		var process = builder.start();
		process.getOutputStream().write(input.getBytes());
		// Closing stdin after the given answers means a prompt that reads further sees end of
		// input instead of waiting forever.
		process.getOutputStream().close();
		// All output is read before waitFor, so a child that fills its pipe cannot block the test.
		var out = new String(process.getInputStream().readAllBytes());
		assertEquals(code, process.waitFor(), out);
		return out;
	}

	String nodalDo(int code, String input, String args) throws Exception {
		// sh -c lets args carry several space-separated words.
		return run(code, input, "sh", "-c", NODAL_DO + " -Duser.home=" + dir + " --scope=USER " + args);
	}

	String file(String name) throws Exception {
		// An absent file reads as "none", which lets the state checks tell a missing file from an
		// empty one.
		return Files.exists(dir.resolve(name)) ? Files.readString(dir.resolve(name)) : "none";
	}

	@Test
	void printsUsageAndRefusesUnprivilegedUsersInGlobalScope() throws Exception {
		assertTrue(run(0, "", NODAL_DO).contains("Usage: nodal-do"));
		// unshare --user runs the launcher in a new user namespace where it is not root, so the
		// default global scope is refused with exit 1, while USER scope is allowed.
		assertTrue(run(1, "", "unshare", "--user", NODAL_DO).contains("This command must be run as root"));
		assertTrue(run(0, "", "unshare", "--user", NODAL_DO, "--scope", "USER").contains("Usage: nodal-do"));
	}

	@Test
	void startsWhenStoppedAndStopsWhenActiveWithTheLevelAndPropertiesGiven() throws Exception {
		assertTrue(nodalDo(0, "", "-L DEBUG start").contains("DEBUG") && Files.isDirectory(dir.resolve(".config")));
		// The empty sum means both state files exist and are empty after the first start, since an
		// absent file would add "none".
		assertEquals("", file("nodal-agent.active") + file("nodal-agent.enabled"));
		for (var command : List.of("start", "restart", "stop", "stop")) {
			assertTrue(!nodalDo(0, "", command).contains("DEBUG"));
		}
		assertEquals("nonenonestart\nrestart\nstop\n", file("nodal-agent.active") + file("nodal-agent.enabled") + file("nodal-agent.log"));
	}

	@Test
	void elevatedHelperRunsEachCommandAndAnswersItsExitCode() throws Exception {
		try (var server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
			server.bind(UnixDomainSocketAddress.of(dir.resolve("socket")));
			// The helper connects to "socket" relative to dir, which is its working directory.
			var helper = new ProcessBuilder(NODAL_DO, "--elevate", "socket").directory(dir.toFile()).start();
			try (var channel = server.accept()) {
				// Sends two commands, each a line of NUL-separated arguments. The second writes to
				// the file and exits 3, and the helper must answer each exit code on its own line.
				new PrintStream(Channels.newOutputStream(channel), true).println("sh\0-c\0echo 0 >ran\nsh\0-c\0echo 3 >>ran; exit 3");
				var in = new BufferedReader(Channels.newReader(channel, "UTF-8"));
				assertEquals(List.of("0", "3"), List.of(in.readLine(), in.readLine()));
			}
			// Closing the channel ends the helper's read loop, so it exits 0.
			assertEquals(0, helper.waitFor());
			assertEquals("0\n3\n", file("ran"));
		}
	}

	/* Registers "other" (key b) and "me" (key given) with the cloud; configures "me" (key a) */
	Path cloud(String key) throws Exception {
		// Both key pairs are made without a passphrase. The INI always holds private key a, so
		// "me" matches the cloud only when key is a.pub.
		for (var name : List.of("a", "b")) {
			run(0, "", "ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", name);
		}
		Files.writeString(dir.resolve("agents"), "other " + file("b.pub") + "me " + file(key));
		var cloud = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", "target/dependency/*",
				"../stubs/cloud/CloudStandIn.java", "0", dir.resolve("agents").toString()).start();
		var url = new Scanner(cloud.getInputStream()).findWithinHorizon("https://localhost:\\d+", 0);
		// The private key sits in a triple-quoted multi-line value, and cluster.one gives the
		// cluster section a child for deauthorize to remove.
		return Files.writeString(Files.createDirectories(dir.resolve(".config/nodal-agent")).resolve("nodal-agent.ini"),
				"[cloud]\nroot-url = " + url + "\ntenant = t\n[agent]\nname = me\nprivate-key = \"\"\"\n" + file("a")
						+ "\"\"\"\n[cluster]\n[cluster.one]\nx = 1\n");
	}

	@Test
	void deauthorizesThisAgentOnlyAndClearsItsConfiguration() throws Exception {
		var ini = cloud("a.pub");
		nodalDo(0, "y\n", "deauthorize");
		assertEquals("other " + file("b.pub"), file("agents"));
		// The cloud section must still come first and hold root-url. The agent section keeps only
		// name, and the cluster section is left empty.
		assertTrue(Files.readString(ini).matches("(?s)\\[cloud]\\s+root-url[^\\[]+\\[agent]\\s+name = me\\s+\\[cluster]\\s*"));
	}

	@Test
	void refusedCertificateOrCallKeepsConfigurationUnlessForced() throws Exception {
		var ini = cloud("b.pub");
		assertTrue(nodalDo(1, "n\n", "deauthorize").contains("Untrusted certificate"));
		assertTrue(nodalDo(1, "s\n", "deauthorize").contains("The server answered 403"));
		// Each lookahead requires its word somewhere in the file, in any order: neither failure
		// cleared the configuration, and the s answer stored host-signatures.
		assertTrue(Files.readString(ini).matches("(?s)(?=.*host-signatures)(?=.*tenant)(?=.*private-key)(?=.*one).*"));
		// With empty input the output must not mention an untrusted certificate, and --force must
		// remove the private key despite the refusal.
		assertTrue(!nodalDo(0, "", "deauthorize --force").contains("Untrusted") && !Files.readString(ini).contains("private-key"));
	}
}
