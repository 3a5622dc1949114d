/*
 * Checks ClusteringMetadata on hand-made records, with no nodes or controllers. The first test
 * covers duplicates, repeated disconnects and dropping one node's records. The second has two
 * threads each connect and disconnect a record a million times and expects the count back at zero.
 */
package telnolor.cluster.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import org.junit.Test;

import telnolor.server.Packet;
import telnolor.xmpp.JID;

public class ClusteringMetadataTest {
	private static final JID NODE1 = JID.jidInstanceNS("sess-man@node1.example.com");
	private static final JID NODE2 = JID.jidInstanceNS("sess-man@node2.example.com");

	private static ConnectionRecordExt record(JID node, String userJid, String connectionId) {
		ConnectionRecordExt rec = new ConnectionRecordExt();
		// Every record has session id sess and both times 0.
		rec.setRecordFields(node, JID.jidInstanceNS(userJid), "sess", JID.jidInstanceNS(connectionId), 0, 0);
		return rec;
	}

	@Test
	public void keepsConnectionsAndDropsANodesRecords() {
		ClusteringMetadata metadata = new ClusteringMetadata();
		Queue<Packet> results = new ArrayDeque<Packet>();
		ConnectionRecordExt phone = record(NODE1, "alice@example.com/phone", "c2s@example.com/1");
		ConnectionRecordExt tablet = record(NODE2, "alice@example.com/tablet", "c2s@example.com/2");

		metadata.usersConnected(results, phone, tablet, record(NODE2, "bob@example.com/pc", "c2s@example.com/3"));
		// Connecting phone again leaves 3 connections, so a duplicate is not counted twice.
		// mapSize 2 counts the bare JIDs alice and bob.
		metadata.usersConnected(results, phone);
		assertEquals(3, metadata.connectionsSize());
		assertEquals(2, metadata.mapSize());
		assertEquals(List.of(NODE1, NODE2), metadata.getNodesForJid(phone.getUserJid()));

		metadata.userDisconnected(results, phone);
		// The second disconnect of the same record is expected to change nothing.
		metadata.userDisconnected(results, phone);
		metadata.removeAllForNode(NODE2);

		assertEquals(0, metadata.connectionsSize());
		// mapSize stays 2 with no connections left, so bare JID entries outlive their connections.
		// containsJid still says true for alice while getNodesForJid gives null.
		assertEquals(2, metadata.mapSize());
		assertTrue(metadata.containsJid(tablet.getUserJid().getBareJID()));
		assertNull(metadata.getNodesForJid(tablet.getUserJid()));
	}

	@Test
	public void concurrentConnectsAndDisconnectsOfTwoUsersKeepTheCountExact() throws InterruptedException {
		ClusteringMetadata metadata = new ClusteringMetadata();
		Thread[] users = new Thread[2];
		for (int t = 0; t < users.length; t++) {
			ConnectionRecordExt rec = record(NODE1, "user" + t + "@example.com/pc", "c2s@example.com/" + t);
			users[t] = new Thread(() -> {
				for (int i = 0; i < 1000000; i++) {
					// The results queue is null here, unlike the first test.
					metadata.usersConnected(null, rec);
					metadata.userDisconnected(null, rec);
				}
			});
			users[t].start();
		}
		for (Thread user : users) {
			user.join();
		}

		assertEquals(0, metadata.connectionsSize());
	}
}
