/*
 * Runs on the receiving node when a peer reports a connected user session. It counts the incoming
 * sync traffic, logs the call at FINEST, rebuilds a connection record from the sender and the data
 * map, and passes it to the strategy's usersConnected.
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

/**
 * Handles a peer's notice that a user session bound its resource on that node.
 */
public class UserConnectedCmd extends TrafficSyncCmdAbstract {
	private static final Logger log = Logger.getLogger(UserConnectedCmd.class.getName());

	public UserConnectedCmd(final String id, final OnlineUsersCachingStrategy strategy) {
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

		// Per commandWithMissingOrMalformedTimesGivesZeroTimes, missing or malformed time entries
		// in data still yield a record, with times 0.
		ConnectionRecordExt crec = getConnectionRecord(fromNode, data);

		getStrategy().usersConnected(crec);
	}
}    // UserConnectedCmd
