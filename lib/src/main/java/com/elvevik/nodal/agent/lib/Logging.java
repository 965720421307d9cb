package com.elvevik.nodal.agent.lib;

import java.nio.file.Path;
import java.util.Optional;

public final class Logging {

	public enum Level {
		TRACE, DEBUG, INFO, WARN, ERROR
	}

	/* SLF4J's simple provider reads the level when the first logger is made; no caller gives a file yet */
	public static void init(Optional<Level> level, Optional<Path> file) {
		level.ifPresent(l -> System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", l.name().toLowerCase()));
	}
}
