/**
 * Declares the command-line tool module. It reads the lib module and passes it on, and being open
 * lets every package be reflected on at run time, as picocli does when it fills option fields.
 */
open module com.elvevik.nodal.agent.tools {
	
	requires transitive com.elvevik.nodal.agent.lib;

	requires info.picocli;
	requires static uk.co.bithatch.nativeimage.annotations;

	// Elevator API
	requires com.sshtools.liftlib;

	requires transitive org.jline.terminal.ffm;
	requires transitive org.jline.terminal.jni;
	requires transitive org.jline.terminal;
	requires transitive org.jline.reader;
	
	requires jakarta.json;
	
	requires transitive jul.to.slf4j;
	requires com.sshtools.slf4jtty;
	requires java.logging;
	requires org.slf4j;
	requires java.net.http;
	requires com.sshtools.maverick.base;

	requires org.jline.style;
	requires org.freedesktop.dbus;
	requires org.freedesktop.dbus.transport.jre;
}
