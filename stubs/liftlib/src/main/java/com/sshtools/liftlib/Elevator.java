/* Stand-in for liftlib's Elevator (not served here) */
package com.sshtools.liftlib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/* Sends each command to this same program, started with sudo as --elevate SOCKET */
public final class Elevator {

	private PrintStream out;
	private BufferedReader in;

	private Elevator() {
	}

	public static Elevator elevator() {
		return new Elevator();
	}

	public synchronized int call(String... args) throws IOException {
		if (out == null) {
			var socket = Files.createTempDirectory("elevate").resolve("socket");
			try (var server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
				server.bind(UnixDomainSocketAddress.of(socket));
				new ProcessBuilder("sudo", ProcessHandle.current().info().command().orElseThrow(), "-p",
						System.getProperty("jdk.module.path"), "-m", System.getProperty("jdk.module.main") + "/"
								+ System.getProperty("jdk.module.main.class"), "--elevate", socket.toString()).inheritIO().start();
				var channel = server.accept();
				out = new PrintStream(Channels.newOutputStream(channel), true);
				in = new BufferedReader(Channels.newReader(channel, StandardCharsets.UTF_8));
			}
		}
		out.println(String.join("\0", args));
		return Integer.parseInt(in.readLine());
	}
}
