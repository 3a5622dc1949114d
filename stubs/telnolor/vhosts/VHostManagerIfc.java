// Stand-in for the server's interface of the virtual hosts manager.
package telnolor.vhosts;

import java.util.List;

import telnolor.xmpp.JID;

public interface VHostManagerIfc {
	List<JID> getAllVHosts();
}
