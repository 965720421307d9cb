/*
 * Runs systemctl through privileged, logged system commands to enable, start, restart, stop and
 * disable units, throwing UnsupportedOperationException off Linux and rethrowing IOException
 * unchecked.
 */
package com.elvevik.nodal.agent.tools;

import com.sshtools.liftlib.OS;
import com.sshtools.liftlib.commands.SystemCommands;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Interacts with various system services. Only `systemd` is supported.
 */
public class SystemServices {

	private final SystemCommands cmds;

	public SystemServices(SystemCommands cmds) {
		this.cmds = cmds;
	}

	public void enableAndStart(String name) {
		try {
			if (!OS.isLinux()) {
				throw new UnsupportedOperationException();
			} else {
				var priv = cmds.privileged().logged();
				priv.run("systemctl", "enable", "--quiet", name);
				// is-active --quiet exits 0 for a running unit, so start runs only when it is not
				// already active.
				int res = priv.result("systemctl", "is-active", "--quiet", name);
				if (res != 0) {
					priv.run("systemctl", "start", "--quiet", name);
				}
			}
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}
	
	public void restart(String name) {
		try {
			if (!OS.isLinux()) {
				throw new UnsupportedOperationException();
			} else {
				var priv = cmds.privileged().logged();
				priv.run("systemctl", "restart", "--quiet", name);
			}
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	public void stopAndDisable(String name) {
		try {
			if (!OS.isLinux()) {
				throw new UnsupportedOperationException();
			} else {
				var  priv = cmds.privileged().logged();
				// Stops only an active unit, but disables it either way, so calling this on a
				// stopped unit still disables it.
				int res = priv.result("systemctl", "is-active", "--quiet", name);
				if (res == 0) {
					priv.run("systemctl", "stop", "--quiet", name);
				}
				priv.run("systemctl", "disable", "--quiet", name);
			}
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}
}
