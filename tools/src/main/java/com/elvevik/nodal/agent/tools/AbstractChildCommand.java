/*
 * Base for subcommands run under the NodalDo parent: call() makes the parent set up logging and
 * the terminal, builds a Configuration for the chosen scope, then hands off to the subclass's
 * doCall. Privileged system commands are created lazily and cached per instance.
 */
package com.elvevik.nodal.agent.tools;

import com.elvevik.nodal.agent.lib.Configuration;
import com.sshtools.jini.config.INISet;
import com.sshtools.liftlib.Elevator;
import com.sshtools.liftlib.commands.ElevatableSystemCommands;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import picocli.CommandLine;

abstract class AbstractChildCommand implements Callable<Integer> {

	@CommandLine.ParentCommand
	protected NodalDo parent;

	@CommandLine.Option(names = { "--output", "-o" }, description = "The type of output to produce.")
	protected NodalDo.Output output = NodalDo.Output.NORMAL;

	private ElevatableSystemCommands systemCommands;

	protected Configuration config;

	/**
	 * Drops the directory from an absolute program path, so "/usr/bin/systemctl enable x" prints
	 * as "systemctl enable x", and prints only when --output is set past NORMAL in enum order.
	 */
	protected final void logCommandLine(String... args) {
		var largs = new ArrayList<>(Arrays.asList(args));
		var path = Paths.get(largs.get(0));
		if (path.isAbsolute()) {
			largs.set(0, path.getFileName().toString());
		}
		if (output.ordinal() > NodalDo.Output.NORMAL.ordinal()) {
			System.out.format("%s%n", String.join(" ", largs));
		}
	}

	@Override
	public final Integer call() throws Exception  {
		/* Any one of the sub-commands, parent will end up getting called at
		   some point, so set up logging etc here */
		parent.initCommand();
		
		// config must be set before doCall, since subclasses read it there.
		config = createConfiguration();
		return doCall();
	}
	
	protected abstract Integer doCall() throws Exception;

	protected final SystemServices systemServices() {
		return new SystemServices(systemCommands());
	}

	public final ElevatableSystemCommands systemCommands() {
		if (systemCommands == null)
			systemCommands = new ElevatableSystemCommands(Elevator.elevator());
		return systemCommands;
	}

	/**
	 * With no --scope the GLOBAL scope is used; subclasses may override this.
	 */
	protected Configuration createConfiguration() {
		return new Configuration(parent.configurationScope.orElse(INISet.Scope.GLOBAL));
	}
}
