// Stand-in for the server's main class: only its one configurator per JVM is used here.
package telnolor.server;

import telnolor.conf.ConfiguratorAbstract;

public class XMPPServer {
	private static final ConfiguratorAbstract configurator = new ConfiguratorAbstract() {};

	public static ConfiguratorAbstract getConfigurator() {
		return configurator;
	}
}
