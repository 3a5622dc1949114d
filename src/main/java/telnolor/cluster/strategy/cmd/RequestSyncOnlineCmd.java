/*
 * Answers a peer node's sync request by exporting every local session that has a resource set.
 * Each such connection becomes a ConnectionRecord element tagged with this session manager's
 * component id. The elements go back only to the requesting node as RESPOND_SYNCONLINE_CMD in
 * batches, which RespondSyncOnlineCmd there registers as connected users. The in counter rises
 * once per request and the out counter once per batch sent.
 */
package telnolor.cluster.strategy.cmd;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.strategy.ConnectionRecord;
import telnolor.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.xml.Element;
import telnolor.xmpp.JID;
import telnolor.xmpp.NoConnectionIdException;
import telnolor.xmpp.NotAuthorizedException;
import telnolor.xmpp.XMPPResourceConnection;

public class RequestSyncOnlineCmd extends TrafficSyncCmdAbstract {
	private static final Logger log = Logger.getLogger(RequestSyncOnlineCmd.class.getName());

	/**
	 * Creates a new <code>RequestSyncOnlineCmd</code> instance.
	 *
	 */
	public RequestSyncOnlineCmd(final String id, final OnlineUsersCachingStrategy strategy) {
		super(id, strategy);
	}

	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
					Queue<Element> packets) {
		incSyncInTraffic();

		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Called fromNode: {0}, visitedNodes: {1}, data: {2}, packets: {3}",
							new Object[] { fromNode, visitedNodes, data, packets });
		}

		// A batch is sent once it holds more than limit elements, that is at 1001 records; 2500
		// exported sessions go out as 1001, 1001 and 498.
		int limit = 1000;
		List<Element> respExportItems = new LinkedList<Element>();
		Map<?, XMPPResourceConnection> all = getStrategy().getSM().getXMPPResourceConnections();

		for (XMPPResourceConnection conn : all.values()) {
			try {
				// Sessions without a resource set are left out of the export.
				if (conn.isResourceSet()) {
					ConnectionRecord rec = getStrategy().getConnectionRecordInstance();

					rec.setRecordFields(getStrategy().getSM().getComponentId(), conn.getJID(),
									conn.getSessionId(), conn.getConnectionId());
					respExportItems.add(rec.toElement());

					// Send the records in batches
					if (respExportItems.size() > limit) {
						incSyncOutTraffic();
						getStrategy().getCluster().sendToNodes(OnlineUsersCachingStrategy.RESPOND_SYNCONLINE_CMD, respExportItems,
										getStrategy().getSM().getComponentId(), null, new JID[] { fromNode });
						// Start a new batch after each send.
						respExportItems = new LinkedList<Element>();
					}
				}
			} catch (NotAuthorizedException ex) {}
			catch (NoConnectionIdException ex) {}
		}

		// Send the remainder; with no exportable sessions nothing is sent and the requester gets
		// no reply.
		if (respExportItems.size() > 0) {
			incSyncOutTraffic();
			getStrategy().getCluster().sendToNodes(OnlineUsersCachingStrategy.RESPOND_SYNCONLINE_CMD, respExportItems,
							getStrategy().getSM().getComponentId(), null, new JID[] { fromNode });
		}
	}
}    // RequestSyncOnlineCmd
