/*
 * Three picocli subcommands that act on the nodal-agent unit through the inherited
 * systemServices(). start enables the unit and then starts it, stop stops it and then disables it,
 * and restart restarts it. Each returns 0 once its call returns, so any failure has to arrive as
 * an exception.
 */
package com.elvevik.nodal.agent.tools;

import picocli.CommandLine;

final class ServiceCommands {

	static final String UNIT = "nodal-agent";

	@CommandLine.Command(name = "start", description = "Enable and start the agent's service.")
	static final class Start extends AbstractChildCommand {
		@Override
		protected Integer doCall() {
			systemServices().enableAndStart(UNIT);
			return 0;
		}
	}

	@CommandLine.Command(name = "stop", description = "Stop and disable the agent's service.")
	static final class Stop extends AbstractChildCommand {
		@Override
		protected Integer doCall() {
			systemServices().stopAndDisable(UNIT);
			return 0;
		}
	}

	@CommandLine.Command(name = "restart", description = "Restart the agent's service.")
	static final class Restart extends AbstractChildCommand {
		@Override
		protected Integer doCall() {
			systemServices().restart(UNIT);
			return 0;
		}
	}
}
