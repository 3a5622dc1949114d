/*
 * Handles a peer node's notice that a user connection has ended: it rebuilds the connection record
 * from the command's data map and passes it to the strategy's userDisconnected.
 */
package telnolor.cluster.strategy.cmd;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.strategy.ConnectionRecordExt;
import telnolor.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

public class UserDisconnectedCmd extends TrafficSyncCmdAbstract {
	private static final Logger log = Logger.getLogger(UserDisconnectedCmd.class.getName());

	/**
	 * Creates a new <code>UserDisconnectedCmd</code> instance.
	 *
	 */
	public UserDisconnectedCmd(final String id, final OnlineUsersCachingStrategy strategy) {
		super(id, strategy);
	}

	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
					Queue<Element> packets) {
		// Counted as incoming sync traffic before any processing.
		incSyncInTraffic();

		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Called fromNode: {0}, visitedNodes: {1}, data: {2}, packets: {3}",
							new Object[] { fromNode, visitedNodes, data, packets });
		}

		// The record carries fromNode as its node, and its timestamps are 0 when absent from data.
		ConnectionRecordExt crec = getConnectionRecord(fromNode, data);

		getStrategy().userDisconnected(crec);
	}
}    // UserDisconnectedCmd
