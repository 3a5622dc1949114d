// Stand-in for the server's interface of a clustered session manager, as the strategy sees it.
package telnolor.cluster.api;

import java.util.Map;

import telnolor.xmpp.JID;
import telnolor.xmpp.XMPPResourceConnection;

public interface SessionManagerClusteredIfc {
	JID getComponentId();

	Map<JID, XMPPResourceConnection> getXMPPResourceConnections();
}
