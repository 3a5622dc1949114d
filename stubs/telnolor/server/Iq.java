// Stand-in for the server's IQ packet class: only its resource bind path is used here.
package telnolor.server;

public class Iq {
	public static final String[] IQ_BIND_RESOURCE_PATH = { "iq", "bind" };
}
