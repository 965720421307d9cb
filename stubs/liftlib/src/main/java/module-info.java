/* Stand-in for liftlib (not served here) */
module com.sshtools.liftlib {
	requires org.slf4j;

	exports com.sshtools.liftlib;
	exports com.sshtools.liftlib.commands;
}
