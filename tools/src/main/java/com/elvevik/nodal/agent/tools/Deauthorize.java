/*
 * Picocli subcommand that passes the cloud root URL and the --force flag to the inherited deauth
 * call, and exits 0 once that call returns.
 */
package com.elvevik.nodal.agent.tools;

import picocli.CommandLine;

@CommandLine.Command(name = "deauthorize", description = "De-authorize this agent with the cloud and clear its local configuration.")
final class Deauthorize extends AbstractHttpCommand {

	@CommandLine.Option(names = "--force", description = "Clear the local configuration even if the cloud refuses or cannot be reached.")
	private boolean force;

	@Override
	protected Integer doHttpCall() throws Exception {
		deauth(rootUrl(), force, false);
		return 0;
	}
}
