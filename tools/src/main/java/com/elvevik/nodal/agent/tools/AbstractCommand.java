/*
 * Root command base that checks privileges, applies -D properties, starts logging and the
 * terminal, then runs onCall; child commands reach the same setup by calling initCommand on their
 * parent. With the hidden --elevate option the process instead serves as a liftlib elevated helper
 * on the given socket and then exits.
 */
package com.elvevik.nodal.agent.tools;

import com.elvevik.nodal.agent.lib.Logging;
import com.sshtools.jini.config.INISet;
import com.sshtools.liftlib.Helper;
import com.sshtools.liftlib.OS;
import com.sshtools.slf4jtty.RecursiveStyleExpression;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jline.utils.AttributedStringBuilder;
import org.slf4j.bridge.SLF4JBridgeHandler;

import picocli.CommandLine;

public abstract class AbstractCommand implements Callable<Integer> {

	@CommandLine.Option(names = { "-L", "--log-level" }, paramLabel = "LEVEL", description = "Logging level for trouble-shooting.")
	private Optional<Logging.Level> level;
	@CommandLine.Option(names = "--elevate", hidden = true, paramLabel = "SOCKET_PATH", description = "Run this as an elevated helper")
	private Optional<String> socketPath;

	@CommandLine.Option(names = { "-X", "--verbose-exceptions" }, description = "Show verbose exception traces on errors.")
	private boolean verboseExceptions;
	
	@CommandLine.Option(names = { "-D", "--sysprop" }, description = "Set a system property.")
	private List<String> systemProperties;

	@CommandLine.Option(names = "--scope", paramLabel = "SCOPE", description = "Scope of configuration. Ordinarily, this would be SYSTEM "
			+ "as the agent itself will be running with administrative privileges.")
	protected Optional<INISet.Scope> configurationScope;

	@CommandLine.Spec
	CommandLine.Model.CommandSpec spec;

	protected Terminal terminal;

	@Override
	public Integer call() throws Exception {
		// GLOBAL is also the default when --scope is absent, so plain invocations require
		// administrator rights.
		if (configurationScope.orElse(INISet.Scope.GLOBAL) == INISet.Scope.GLOBAL && !OS.isAdministrator())
			throw new Exception("This command must be run as root. Try `sudo "
					+ ProcessHandle.current().info().command().orElse("<this-command>") + " .....`");
		initCommand();
		return onCall();
	}

	public final void initCommand() throws Exception {
		if (systemProperties != null) {
			for (var str : systemProperties) {
				// Splits at the first '=', so "a=b=c" sets a to "b=c", and a bare "debug" sets
				// debug to "true".
				var idx = str.indexOf('=');
				if(idx == -1)
					System.setProperty(str, "true");
				else
					System.setProperty(str.substring(0, idx), str.substring(idx + 1));
			}
		}
		Logging.init(this.level, Optional.empty());
		// Removing the root JUL handlers before installing the bridge stops java.util.logging
		// records from also printing through the default console handler.
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();
		
		// terminal must be set here before styled or any prompt uses it.
		terminal = TerminalBuilder.terminal();

		if (socketPath.isPresent()) {
			Helper.main(new String[] { socketPath.get() });
			// Exits so onCall and the rest of the command never run in helper mode.
			System.exit(0);
		}
	}

	protected abstract Integer onCall() throws Exception;

	protected String styled(String text) {
		var astr = new AttributedStringBuilder();
		var expression = new RecursiveStyleExpression();

		expression.evaluate(astr, text);

		return astr.toAnsi(terminal);
	}

	boolean verboseExceptions() {
		return verboseExceptions;
	}
}
