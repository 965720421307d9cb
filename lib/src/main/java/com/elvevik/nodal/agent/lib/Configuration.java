/*
 * Opens the "nodal-agent" INI set for a single scope, which is also its write scope, with drop-in
 * directories turned off, and serves its cloud, agent and cluster sections through obtainSection.
 * Every section update writes that scope's file at once, and a failed write leaves the listener as
 * an UncheckedIOException.
 */
package com.elvevik.nodal.agent.lib;

import com.sshtools.jini.INI;
import com.sshtools.jini.config.INISet;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class Configuration {

	private final INI ini;

	public Configuration(INISet.Scope scope) {
		var set = new INISet.Builder("nodal-agent").withApp("nodal-agent").withScopes(scope).withWriteScope(scope)
				.withoutDropInDirectories().build();
		var ref = set.ref(scope);
		ini = set.document();
		/* INISet writes changed values itself, but removed sections only when told */
		ini.onSectionUpdate(e -> {
			try {
				ref.write();
			} catch (IOException ioe) {
				throw new UncheckedIOException(ioe);
			}
		});
	}

	public INI.Section cloud() {
		return ini.obtainSection("cloud");
	}

	public INI.Section agent() {
		return ini.obtainSection("agent");
	}

	public INI.Section cluster() {
		return ini.obtainSection("cluster");
	}

	public String name() {
		return agent().get("name");
	}
}
