/* Stand-in for liftlib's ElevatableSystemCommands (not served here) */
package com.sshtools.liftlib.commands;

import com.sshtools.liftlib.Elevator;
import com.sshtools.liftlib.OS;

public class ElevatableSystemCommands extends SystemCommands {

	private final Elevator elevator;

	public ElevatableSystemCommands(Elevator elevator) {
		this.elevator = elevator;
	}

	@Override
	public SystemCommands privileged() {
		return OS.isAdministrator() ? this : new SystemCommands(elevator, false);
	}
}
