/*
 * Receives a batch of exported session records from a peer and registers them in the local
 * strategy as connected users. Each packet element is loaded into a new record through setElement,
 * and the whole batch goes to usersConnected in one call.
 */
package telnolor.cluster.strategy.cmd;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.strategy.ConnectionRecord;
import telnolor.cluster.strategy.ConnectionRecordExt;
import telnolor.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

public class RespondSyncOnlineCmd extends TrafficSyncCmdAbstract {
	private static final Logger log = Logger.getLogger(RespondSyncOnlineCmd.class.getName());

	/**
	 * Creates a new <code>RespondSyncOnlineCmd</code> instance.
	 *
	 */
	public RespondSyncOnlineCmd(final String id, final OnlineUsersCachingStrategy strategy) {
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

		// Sized to the packet count, one record per element.
		List<ConnectionRecord> records = new ArrayList<ConnectionRecord>(packets.size());

		for (Element element : packets) {
			ConnectionRecord record = getStrategy().getConnectionRecordInstance();

			record.setElement(element);
			records.add(record);
		}

		// Records must be ConnectionRecordExt instances for toArray to store them here; an empty
		// packet queue yields an empty array that is still passed on.
		ConnectionRecordExt[] recArray = new ConnectionRecordExt[records.size()];

		recArray = records.toArray(recArray);
		getStrategy().usersConnected(recArray);
	}
}    // RespondSyncOnlineCmd
