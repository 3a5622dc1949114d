package telnolor.cluster.strategy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import telnolor.cluster.InMemoryClusterController;
import telnolor.server.xmppsession.SessionManager;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.XMPPResourceConnection;

public class ClusterJobsTest {

	private static OnlineUsersCachingStrategy startNode(String host) {
		SessionManager sm = new SessionManager(JID.jidInstanceNS("sess-man@" + host),
				BareJID.bareJIDInstanceNS("example.com"));
		OnlineUsersCachingStrategy strategy = new OnlineUsersCachingStrategy();
		strategy.setClusterController(new InMemoryClusterController(sm.getComponentId()));
		sm.setStrategy(strategy);
		return strategy;
	}

	@Test
	public void nodeJoinCachesPeersBoundSessions() {
		OnlineUsersCachingStrategy node1 = startNode("node1.example.com");
		OnlineUsersCachingStrategy node2 = startNode("node2.example.com");
		XMPPResourceConnection conn = new XMPPResourceConnection(JID.jidInstanceNS("c2s@example.com/1"), "s1");
		conn.authorize(BareJID.bareJIDInstanceNS("bob@example.com"));
		conn.setResource("laptop");
		node2.getSM().getXMPPResourceConnections().put(conn.getConnectionId(), conn);

		node1.nodeConnected(node2.getSM().getComponentId());

		ConnectionRecordExt rec = node1.getConnectionRecord(conn.getJID());
		assertEquals(node2.getSM().getComponentId(), rec.getNode());
		assertEquals(conn.getConnectionId(), rec.getConnectionId());
	}
}
