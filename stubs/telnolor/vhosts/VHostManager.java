// Stand-in for the server's virtual hosts manager ("vhost-man"): the vhosts it was given.
package telnolor.vhosts;

import java.util.List;

import telnolor.conf.Configurable;
import telnolor.xmpp.JID;

public class VHostManager implements VHostManagerIfc, Configurable {
	private final List<JID> vhosts;

	public VHostManager(List<JID> vhosts) {
		this.vhosts = vhosts;
	}

	@Override
	public List<JID> getAllVHosts() {
		return vhosts;
	}

	@Override
	public String getName() {
		return "vhost-man";
	}
}
