/* Stand-in for liftlib's OS (not served here) */
package com.sshtools.liftlib;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class OS {

	public static boolean isLinux() {
		return System.getProperty("os.name").equals("Linux");
	}

	/* Is the effective user id, the second on the Uid: line, 0? */
	public static boolean isAdministrator() {
		try {
			return Files.readString(Path.of("/proc/self/status")).matches("(?s).*\nUid:\\s+\\d+\\s+0\\s.*");
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}
}
