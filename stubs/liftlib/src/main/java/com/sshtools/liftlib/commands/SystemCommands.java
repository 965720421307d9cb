/* Stand-in for liftlib's SystemCommands (not served here) */
package com.sshtools.liftlib.commands;

import com.sshtools.liftlib.Elevator;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.slf4j.LoggerFactory;

public class SystemCommands {

	private final Elevator elevator;
	private final boolean logged;

	public SystemCommands() {
		this(null, false);
	}

	SystemCommands(Elevator elevator, boolean logged) {
		this.elevator = elevator;
		this.logged = logged;
	}

	public SystemCommands privileged() {
		return this;
	}

	public SystemCommands logged() {
		return new SystemCommands(elevator, true);
	}

	public void run(String... args) throws IOException {
		var code = result(args);
		if (code != 0) {
			throw new IOException(String.join(" ", args) + " exited with " + code);
		}
	}

	public int result(String... args) throws IOException {
		if (logged) {
			LoggerFactory.getLogger(SystemCommands.class).debug("Running: {}", String.join(" ", args));
		}
		if (elevator != null) {
			return elevator.call(args);
		}
		try {
			return new ProcessBuilder(args).inheritIO().start().waitFor();
		} catch (InterruptedException ie) {
			throw new InterruptedIOException(ie.getMessage());
		}
	}
}
