/*
 * Drives strategy nodes through the ClusterExample helpers and checks what each node caches,
 * routes and counts after joins, logins, presences, logouts and departures. The in-memory
 * controllers deliver each command at once on the calling thread, so an assertion right after a
 * helper call already sees its effect. The session counter and the controller map are static, so
 * ids keep growing across tests, and each new node replaces the earlier controller registered
 * under the same id.
 */
package telnolor.cluster.strategy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static telnolor.cluster.strategy.OnlineUsersCachingStrategy.ONLINE_PRESENCE_CACHE_PROP_KEY;
import static telnolor.example.ClusterExample.join;
import static telnolor.example.ClusterExample.login;
import static telnolor.example.ClusterExample.logout;
import static telnolor.example.ClusterExample.sendPresence;
import static telnolor.example.ClusterExample.sessionManager;
import static telnolor.example.ClusterExample.startNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.junit.Test;

import telnolor.cluster.strategy.cmd.TrafficSyncCmdAbstract;
import telnolor.cluster.strategy.cmd.UserPresenceCmd;
import telnolor.server.Packet;
import telnolor.stats.StatisticsList;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.XMPPResourceConnection;

public class ClusterJobsTest {
	/**
	 * Rebuilt for every test method, so each test starts with two nodes that know no peers.
	 */
	private final OnlineUsersCachingStrategy node1 = startNode(sessionManager("node1.example.com"), "true");
	private final OnlineUsersCachingStrategy node2 = startNode(sessionManager("node2.example.com"), "true");

	private static JID id(OnlineUsersCachingStrategy node) {
		return node.getSM().getComponentId();
	}

	private static Packet packet(String name, String attName, Object value) {
		Element elem = new Element(name);
		elem.setAttribute(attName, value.toString());
		return Packet.packetInstance(elem);
	}

	@Test
	public void nodeJoinCachesPeersBoundSessions() {
		XMPPResourceConnection bob = login(node2, "bob@example.com", "laptop");
		XMPPResourceConnection carol = login(node2, "carol@example.com", null);

		// Only node 1 learns of node 2. It is expected to cache bob's bound session but not carol,
		// who never bound a resource.
		node1.nodeConnected(id(node2));

		ConnectionRecordExt rec = node1.getConnectionRecord(bob.getJID());
		assertEquals(id(node2), rec.getNode());
		assertEquals(bob.getConnectionId(), rec.getConnectionId());
		assertFalse(node1.containsJid(carol.getBareJID()));
		assertEquals(List.of(id(node2)), node1.getAllNodes());
	}

	@Test
	public void boundResourceIsCachedOnPeer() {
		join(node1, node2);
		XMPPResourceConnection alice = login(node1, "alice@example.com", "phone");

		ConnectionRecordExt rec = node2.getConnectionRecord(alice.getJID());
		assertEquals(id(node1), rec.getNode());
		assertEquals(alice.getConnectionId(), rec.getConnectionId());
		// The session id is read back through toElement, whose session-id attribute is the only
		// way the record exposes it here.
		assertEquals(alice.getSessionId(), rec.toElement().getAttribute("session-id"));
		assertEquals(alice.getCreationTime(), rec.getCreationTime());
		assertEquals(alice.getAuthTime(), rec.getLoginTime());
	}

	@Test
	public void presenceGoesInitialThenUpdateAndIsStoredOnlyWithCachingOn() {
		join(node1, node2);
		List<String> types = new ArrayList<String>();
		// The controller keeps one listener per command name, so this subclass replaces node 2's
		// presence handler. It records each pres-type before handling the command as usual.
		node2.getCluster().setCommandListener(new UserPresenceCmd(OnlineUsersCachingStrategy.USER_PRESENCE_CMD, node2) {
			@Override
			public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
					Queue<Element> packets) {
				types.add(data.get("pres-type"));
				super.executeCommand(fromNode, visitedNodes, data, packets);
			}
		});
		XMPPResourceConnection alice = login(node1, "alice@example.com", "phone");

		Element first = sendPresence(node1, alice);
		assertSame(first, node2.getConnectionRecord(alice.getJID()).getLastPresence());
		// After the cache key is set to off on node 2, the second presence still arrives, as
		// update. The stored presence must stay the first element, compared by identity.
		node2.setProperties(Map.of(ONLINE_PRESENCE_CACHE_PROP_KEY, "off"));
		sendPresence(node1, alice);

		assertSame(first, node2.getConnectionRecord(alice.getJID()).getLastPresence());
		assertEquals(List.of("initial", "update"), types);
	}

	@Test
	public void logoutDropsOnlyThatConnectionOnPeer() {
		join(node1, node2);
		XMPPResourceConnection phone = login(node1, "alice@example.com", "phone");
		XMPPResourceConnection tablet = login(node1, "alice@example.com", "tablet");

		logout(node1, tablet);

		assertNull(node2.getConnectionRecord(tablet.getJID()));
		// Only the phone connection id remains for alice on node 2.
		assertArrayEquals(new JID[] { phone.getConnectionId() }, node2.getConnectionIdsForJid(phone.getBareJID()));
	}

	@Test
	public void nodeLeaveDropsOnlyItsConnections() {
		OnlineUsersCachingStrategy node3 = startNode(sessionManager("node3.example.com"), "true");
		join(node1, node2);
		// Node 1 links with both node 2 and node 3, so alice is known there on two nodes.
		join(node1, node3);
		login(node2, "alice@example.com", "phone");
		XMPPResourceConnection tablet = login(node3, "alice@example.com", "tablet");

		// Only node 1 drops node 2, and both of node 1's views must then name node 3 alone.
		node1.nodeDisconnected(id(node2));

		assertEquals(List.of(id(node3)), node1.getNodesForJid(tablet.getJID()));
		assertEquals(List.of(id(node3)), node1.getAllNodes());
	}

	@Test
	public void routingChoosesNodesByPacket() {
		join(node1, node2);
		XMPPResourceConnection bob = login(node2, "bob@example.com", "laptop");
		Packet toBob = packet("message", "to", bob.getJID());
		Packet selfPresence = packet("presence", "from", "alice@example.com/phone");

		// A visited set already holding node 2, the only node with bob, gives null rather than an
		// empty list.
		assertNull(node1.getNodesForPacketForward(id(node1), Set.of(id(node2)), toBob));
		assertEquals(List.of(id(node2)), node1.getNodesForPacketForward(id(node1), null, toBob));
		// A message with a from but no to gives null, in line with isSuitableForForward requiring
		// an addressee.
		assertNull(node1.getNodesForPacketForward(id(node1), null, packet("message", "from", bob.getJID())));
		// A presence without to still goes to node 2 while presence caching is on. After the key
		// is set to false, the same packet gives null.
		assertEquals(List.of(id(node2)), node1.getNodesForPacketForward(id(node1), null, selfPresence));
		node1.setProperties(Map.of(ONLINE_PRESENCE_CACHE_PROP_KEY, "false"));
		assertNull(node1.getNodesForPacketForward(id(node1), null, selfPresence));
	}

	@Test
	public void lookupsAnswerFromTheCache() {
		join(node1, node2);
		XMPPResourceConnection phone = login(node2, "alice@example.com", "phone");
		XMPPResourceConnection tablet = login(node2, "alice@example.com", "tablet");
		BareJID alice = phone.getBareJID();

		assertTrue(node1.containsJid(alice));
		assertEquals(List.of(id(node2)), node1.getNodesForJid(phone.getJID()));
		// Connection ids come back in login order: phone, then tablet.
		assertArrayEquals(new JID[] { phone.getConnectionId(), tablet.getConnectionId() },
				node1.getConnectionIdsForJid(alice));
		assertEquals(tablet.getConnectionId(), node1.getConnectionRecord(tablet.getJID()).getConnectionId());
		assertEquals(2, node1.getConnectionRecords(alice).size());
		assertTrue(((Map<?, ?>) node1.getInternalCacheData()).containsKey(alice));
		assertFalse(node1.hasCompleteJidsInfo());
		// An unknown bare JID gives null, not an empty array.
		assertNull(node1.getConnectionIdsForJid(BareJID.bareJIDInstanceNS("nobody@example.com")));
	}

	@Test
	public void commandWithMissingOrMalformedTimesGivesZeroTimes() {
		// Sent straight through node 2's controller, from node 2 to node 1, with creation-t set to
		// abc and no login time at all. Node 1 must still build a record, with both times 0.
		node2.getCluster().sendToNodes(OnlineUsersCachingStrategy.USER_CONNECTED_CMD,
				Map.of("userId", "dave@example.com", "resource", "pc", "connId", "c2s@example.com/x", "creation-t", "abc"),
				id(node2), id(node1));

		ConnectionRecordExt rec = node1.getConnectionRecord(JID.jidInstanceNS("dave@example.com/pc"));
		assertEquals(0, rec.getCreationTime());
		assertEquals(0, rec.getLoginTime());
	}

	@Test
	public void syncAnswerLargerThanOneBatchArrivesWhole() {
		for (int i = 0; i < 1500; i++) {
			login(node2, "user" + i + "@example.com", "r");
		}
		// The outgoing counter is static and shared by all nodes and earlier tests, so it is read
		// just before the join.
		long batches = TrafficSyncCmdAbstract.getSyncOutTraffic();

		// One join is expected to send exactly 2 batches for 1500 sessions. A batch therefore
		// holds at least 750 and fewer than 1500.
		node1.nodeConnected(id(node2));

		assertEquals(1500, ((Map<?, ?>) node1.getInternalCacheData()).size());
		assertEquals(batches + 2, TrafficSyncCmdAbstract.getSyncOutTraffic());
	}

	@Test
	public void statisticsCountCachedJidsConnectionsAndSyncTraffic() {
		login(node2, "alice@example.com", "phone");
		login(node2, "alice@example.com", "tablet");
		login(node2, "bob@example.com", "laptop");
		StatisticsList before = new StatisticsList();
		node1.getStatistics(before);

		node1.nodeConnected(id(node2));

		StatisticsList after = new StatisticsList();
		node1.getStatistics(after);
		// 2 cached JIDs are alice and bob; 3 connections are alice's two plus bob's one.
		assertEquals(2, after.getValue("cl-caching-strat/Cached JIDs"));
		assertEquals(3, after.getValue("cl-caching-strat/Cached conns"));
		String traffic = OnlineUsersCachingStrategy.STRATEGY_STATS_CMD + "/Cluster sync ";
		// The join is expected to add 2 to node 1's incoming sync traffic and 1 to its outgoing
		// traffic.
		assertEquals((Long) before.getValue(traffic + "IN traffic") + 2, after.getValue(traffic + "IN traffic"));
		assertEquals((Long) before.getValue(traffic + "OUT traffic") + 1, after.getValue(traffic + "OUT traffic"));
	}

	@Test
	public void concurrentLoginsAndLogoutsOnAPeerKeepCountsExact() throws InterruptedException {
		join(node1, node2);
		String traffic = OnlineUsersCachingStrategy.STRATEGY_STATS_CMD + "/Cluster sync IN traffic";
		StatisticsList before = new StatisticsList();
		node1.getStatistics(before);
		Thread[] users = new Thread[2];
		for (int t = 0; t < users.length; t++) {
			String user = "user" + t + "@example.com";
			// Each thread logs one user in and out 20000 times on node 2, so both threads hit node
			// 1's cache at once.
			users[t] = new Thread(() -> {
				for (int i = 0; i < 20000; i++) {
					logout(node2, login(node2, user, "pc"));
				}
			});
			users[t].start();
		}
		for (Thread user : users) {
			user.join();
		}

		StatisticsList after = new StatisticsList();
		node1.getStatistics(after);
		assertEquals(0, after.getValue("cl-caching-strat/Cached conns"));
		// 80000 = 2 threads × 20000 rounds × 2, one incoming command for each login and one for
		// each logout.
		assertEquals((Long) before.getValue(traffic) + 80000, after.getValue(traffic));
	}
}
