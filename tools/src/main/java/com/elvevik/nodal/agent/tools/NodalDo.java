/*
 * Top-level picocli command that groups deauthorize, start, stop and restart. main runs the parsed
 * command line and exits with its code. An exception raised during execution prints either its
 * stack trace or only its message, depending on verboseExceptions, and gives exit code 1. Run
 * without a subcommand, it prints usage and returns 0.
 */
package com.elvevik.nodal.agent.tools;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;

@CommandLine.Command(name = "nodal-do", description = "Administer the nodal agent on this machine.", subcommands = {
		Deauthorize.class, ServiceCommands.Start.class, ServiceCommands.Stop.class, ServiceCommands.Restart.class })
public final class NodalDo extends AbstractCommand {

	public static final ResourceBundle BUNDLE = ResourceBundle.getBundle(NodalDo.class.getName());

	public enum Output {
		NORMAL, VERBOSE
	}

	interface Logs {
		Logger log = LoggerFactory.getLogger(NodalDo.class);
	}

	public static void main(String[] args) {
		var nodalDo = new NodalDo();
		var cmd = new CommandLine(nodalDo).setExecutionExceptionHandler((ex, commandLine, parseResult) -> {
			if (nodalDo.verboseExceptions()) {
				ex.printStackTrace();
			} else {
				System.err.println(ex.getMessage());
			}
			return 1;
		});
		System.exit(cmd.execute(args));
	}

	@Override
	protected Integer onCall() {
		spec.commandLine().usage(System.out);
		return 0;
	}

	static String repeat(int times, char ch) {
		return String.valueOf(ch).repeat(times);
	}

	// titleUnderline(5) gives "=====", an underline as long as the title.
	static String titleUnderline(int length) {
		return repeat(length, '=');
	}
}
