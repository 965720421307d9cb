/* Stand-in for liftlib's Helper (not served here) */
package com.sshtools.liftlib;

import com.sshtools.liftlib.commands.SystemCommands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/* Runs each command (a line, NUL-separated) that an Elevator sends; answers its exit code */
public final class Helper {

	public static void main(String[] args) throws IOException {
		try (var channel = SocketChannel.open(UnixDomainSocketAddress.of(args[0]))) {
			var in = new BufferedReader(Channels.newReader(channel, StandardCharsets.UTF_8));
			var out = new PrintStream(Channels.newOutputStream(channel), true);
			for (var line = in.readLine(); line != null; line = in.readLine()) {
				out.println(new SystemCommands().result(line.split("\0")));
			}
		}
	}
}
