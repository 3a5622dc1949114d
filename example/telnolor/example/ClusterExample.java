// The start: plays the XMPP server's part around the clustering strategy on two nodes, and drives
// each of its jobs. Its helpers are the server's steps that the tests take too.
package telnolor.example;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telnolor.cluster.InMemoryClusterController;
import telnolor.cluster.strategy.ClusteringMetadata;
import telnolor.cluster.strategy.ConnectionRecordExt;
import telnolor.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.conf.ConfiguratorAbstract;
import telnolor.licence.LicenceChecker;
import telnolor.server.Packet;
import telnolor.server.XMPPServer;
import telnolor.server.xmppsession.SessionManager;
import telnolor.stats.StatisticsCollector;
import telnolor.stats.StatisticsList;
import telnolor.vhosts.VHostManager;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.XMPPResourceConnection;

/**
 * Static helpers for server-side steps around OnlineUsersCachingStrategy nodes. main runs them in
 * order and prints each result, and ClusterJobsTest and LicenceStatisticsTest import the same
 * helpers.
 */
public class ClusterExample {
	private static int sessions = 0;

	public static SessionManager sessionManager(String host) {
		return new SessionManager(JID.jidInstanceNS("sess-man@" + host), BareJID.bareJIDInstanceNS("example.com"));
	}

	/** The server's components and the router properties naming them, before any strategy loads. */
	public static void registerComponents(SessionManager sm, String... vhosts) {
		List<JID> vhostJids = new ArrayList<JID>();
		for (String vhost : vhosts) {
			vhostJids.add(JID.jidInstanceNS(vhost));
		}
		// Components go into the configurator held by XMPPServer under the same ids that the
		// message-router properties then list as message receivers and registrators.
		ConfiguratorAbstract configurator = XMPPServer.getConfigurator();
		configurator.putComponent("sess-man", sm);
		configurator.putComponent("stats", new StatisticsCollector(sm));
		configurator.putComponent("vhost-man", new VHostManager(vhostJids));
		Map<String, Object> router = new HashMap<String, Object>();
		router.put("components/msg-receivers/id-names", new String[] { "sess-man", "stats" });
		router.put("components/registrators/id-names", new String[] { "vhost-man" });
		configurator.putProperties("message-router", router);
	}

	/** Loads the strategy of the session manager's node, configured and joined to its cluster controller. */
	public static OnlineUsersCachingStrategy startNode(SessionManager sm, String cachePresences) {
		OnlineUsersCachingStrategy strategy = new OnlineUsersCachingStrategy();
		// The strategy's defaults are gathered into a fresh map, then the presence-cache key is
		// overwritten with the caller's string before setProperties applies the whole map.
		Map<String, Object> props = strategy.getDefaults(new HashMap<String, Object>());
		props.put(OnlineUsersCachingStrategy.ONLINE_PRESENCE_CACHE_PROP_KEY, cachePresences);
		strategy.setProperties(props);
		// Each controller registers itself under the node's component id, so a later node with the
		// same id replaces it. setClusterController also registers every command the strategy
		// already added.
		strategy.setClusterController(new InMemoryClusterController(sm.getComponentId()));
		sm.setStrategy(strategy);
		return strategy;
	}

	public static void join(OnlineUsersCachingStrategy node, OnlineUsersCachingStrategy other) {
		// Links both sides. Calling nodeConnected on one side only, as some tests do, links just
		// that side.
		node.nodeConnected(other.getSM().getComponentId());
		other.nodeConnected(node.getSM().getComponentId());
	}

	/** A user logs in on the node and, unless the resource is null, binds it. */
	public static XMPPResourceConnection login(OnlineUsersCachingStrategy node, String user, String resource) {
		int id = ++sessions;
		XMPPResourceConnection conn = new XMPPResourceConnection(JID.jidInstanceNS("c2s@example.com/conn-" + id),
				"sess-" + id);
		conn.authorize(BareJID.bareJIDInstanceNS(user));
		// The connection is kept in the session manager's map under its connection id, and logout
		// removes it by the same key.
		node.getSM().getXMPPResourceConnections().put(conn.getConnectionId(), conn);
		// With a null resource the user is authorized but never bound, and no bind iq reaches the
		// strategy. carol in main is such a user, and nodeJoinCachesPeersBoundSessions expects
		// peers not to cache her.
		if (resource != null) {
			conn.setResource(resource);
			// The bind iq carries only type set and the bind namespace, with no id, no to and no
			// resource child; the resource was already set on the connection.
			Element iq = new Element("iq");
			iq.setAttribute("type", "set");
			Element bind = new Element("bind");
			bind.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-bind");
			iq.addChild(bind);
			node.handleLocalPacket(Packet.packetInstance(iq), conn);
		}
		return conn;
	}

	/** The user's own presence, stored in the session and handed to the strategy. */
	public static Element sendPresence(OnlineUsersCachingStrategy node, XMPPResourceConnection conn) {
		// The presence has only a from attribute with the full JID, no type or to. It is stored on
		// the connection before the strategy handles the packet.
		Element presence = new Element("presence");
		presence.setAttribute("from", conn.getJID().toString());
		conn.setPresence(presence);
		node.handleLocalPacket(Packet.packetInstance(presence), conn);
		return presence;
	}

	public static void logout(OnlineUsersCachingStrategy node, XMPPResourceConnection conn) {
		// The strategy is told first, while the connection is still in the session map, and only
		// then is the connection removed.
		node.handleLocalUserLogout(conn.getBareJID(), conn);
		node.getSM().getXMPPResourceConnections().remove(conn.getConnectionId());
	}

	public static void main(String[] args) {
		SessionManager sm1 = sessionManager("node1.example.com");
		// Only node 1 registers components, with two virtual hosts.
		registerComponents(sm1, "example.com", "chat.example.com");
		OnlineUsersCachingStrategy node1 = startNode(sm1, "true");
		OnlineUsersCachingStrategy node2 = startNode(sessionManager("node2.example.com"), "true");
		System.out.println("1. Loaded on both nodes: " + node1.getInfo());

		// bob binds a resource and carol does not, both on node 2 before the nodes are joined, so
		// anything node 1 caches of them comes through the join.
		XMPPResourceConnection bob = login(node2, "bob@example.com", "laptop");
		login(node2, "carol@example.com", null);
		join(node1, node2);
		System.out.println("2. Node 2 joined; node 1 caches: " + node1.getInternalCacheData());

		XMPPResourceConnection alice = login(node1, "alice@example.com", "phone");
		XMPPResourceConnection aliceTablet = login(node1, "alice@example.com", "tablet");
		System.out.println("3. alice bound two resources on node 1; node 2 caches: " + node2.getInternalCacheData());

		// Sent twice. Per presenceGoesInitialThenUpdateAndIsStoredOnlyWithCachingOn, the first
		// reaches node 2 as initial and the second as update.
		sendPresence(node1, alice);
		sendPresence(node1, alice);
		System.out.println("4. alice's presence as node 2 stores it: "
				+ node2.getConnectionRecord(alice.getJID()).getLastPresence());

		// Steps 8 and 9 run here, ahead of 5, while alice's tablet session and the link between
		// the nodes still exist.
		for (OnlineUsersCachingStrategy node : List.of(node1, node2)) {
			StatisticsList stats = new StatisticsList();
			node.getStatistics(stats);
			System.out.println("8. Statistics of " + node.getSM().getComponentId() + ": " + stats);
		}
		System.out.println("9. One licence update, whose data the licence server refuses:");
		// Per LicenceStatisticsTest, this single update logs a refusal that carries the statistics
		// gathered at that moment.
		LicenceChecker.getLicenceChecker("acs").update();

		logout(node1, aliceTablet);
		System.out.println("5. alice logged out of her tablet; node 2 keeps: " + node2.getConnectionRecords(alice.getBareJID()));

		// Only node 2 drops node 1. Node 1 still lists node 2, and step 7 asks node 1 to route to
		// bob there.
		node2.nodeDisconnected(node1.getSM().getComponentId());
		System.out.println("6. Node 1 left node 2, which now knows of alice on: " + node2.getNodesForJid(alice.getJID()));

		Element message = new Element("message");
		message.setAttribute("to", bob.getJID().toString());
		// visitedNodes is null here. In routingChoosesNodesByPacket, a set already holding node 2
		// makes the same call give null.
		System.out.println("7. A message to bob goes from node 1 to: "
				+ node1.getNodesForPacketForward(node1.getSM().getComponentId(), null, Packet.packetInstance(message))
				+ "; bob's connection ids there: " + Arrays.toString(node1.getConnectionIdsForJid(bob.getBareJID())));

		ClusteringMetadata metadata = new ClusteringMetadata();
		// A standalone metadata object fed the records node 1 holds for bob; the results queue is
		// never read afterwards.
		metadata.usersConnected(new ArrayDeque<Packet>(),
				node1.getConnectionRecords(bob.getBareJID()).toArray(new ConnectionRecordExt[0]));
		System.out.print("10. ClusteringMetadata holds bob on " + metadata.getNodesForJid(bob.getJID()));
		// bob's only record is on node 2, so dropping node 2's records leaves 0 connections.
		metadata.removeAllForNode(node2.getSM().getComponentId());
		System.out.println("; after node 2's records are dropped: " + metadata.connectionsSize() + " connections");
	}
}
