/* Stand-in for slf4j-tty (not served here) */
module com.sshtools.slf4jtty {
	requires transitive org.jline.style;

	exports com.sshtools.slf4jtty;
}
