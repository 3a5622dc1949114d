// Stand-in for the server's cluster connection layer: one controller per node, all in this JVM.
// A command sent to a node runs at once on that node's listener of the command's name.
package telnolor.cluster;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

public class InMemoryClusterController implements ClusterControllerIfc {
	private static final Map<JID, InMemoryClusterController> nodes =
			new ConcurrentHashMap<JID, InMemoryClusterController>();
	private final Map<String, CommandListenerAbstract> listeners =
			new ConcurrentHashMap<String, CommandListenerAbstract>();

	/** Joins the in-memory cluster as the given node, replacing any earlier controller of it. */
	public InMemoryClusterController(JID node) {
		nodes.put(node, this);
	}

	@Override
	public void setCommandListener(CommandListenerAbstract listener) {
		listeners.put(listener.getName(), listener);
	}

	@Override
	public void sendToNodes(String command, JID fromNode, JID... toNodes) {
		send(command, null, Collections.<Element>emptyList(), fromNode, null, toNodes);
	}

	@Override
	public void sendToNodes(String command, Map<String, String> data, JID fromNode, JID... toNodes) {
		send(command, data, Collections.<Element>emptyList(), fromNode, null, toNodes);
	}

	@Override
	public void sendToNodes(String command, Map<String, String> data, Element packet, JID fromNode,
			Set<JID> visitedNodes, JID... toNodes) {
		send(command, data, Collections.singletonList(packet), fromNode, visitedNodes, toNodes);
	}

	@Override
	public void sendToNodes(String command, List<Element> packets, JID fromNode, Set<JID> visitedNodes,
			JID... toNodes) {
		send(command, null, packets, fromNode, visitedNodes, toNodes);
	}

	private static void send(String command, Map<String, String> data, Collection<Element> packets,
			JID fromNode, Set<JID> visitedNodes, JID[] toNodes) {
		for (JID toNode : toNodes) {
			InMemoryClusterController node = nodes.get(toNode);
			CommandListenerAbstract listener = (node == null) ? null : node.listeners.get(command);
			if (listener != null) {
				Queue<Element> queue = new ArrayDeque<Element>(packets);
				listener.executeCommand(fromNode, visitedNodes, data, queue);
			}
		}
	}
}
