/**
 * Exports both packages, and passes the INI configuration and HTTP client modules on to every
 * module that reads this one.
 */
module com.elvevik.nodal.agent.lib {
	requires transitive com.sshtools.jini.config;
	requires transitive java.net.http;

	exports com.elvevik.nodal.agent.lib;
	exports com.elvevik.oauth.client;
}
