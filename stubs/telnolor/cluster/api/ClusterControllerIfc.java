// Stand-in for the server's cluster controller interface: sends commands to nodes, by name.
package telnolor.cluster.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import telnolor.xml.Element;
import telnolor.xmpp.JID;

public interface ClusterControllerIfc {
	void setCommandListener(CommandListenerAbstract listener);

	void sendToNodes(String command, JID fromNode, JID... toNodes);

	void sendToNodes(String command, Map<String, String> data, JID fromNode, JID... toNodes);

	void sendToNodes(String command, Map<String, String> data, Element packet, JID fromNode,
			Set<JID> visitedNodes, JID... toNodes);

	void sendToNodes(String command, List<Element> packets, JID fromNode, Set<JID> visitedNodes,
			JID... toNodes);
}
