/*
 * Holds a per-user connection index: a concurrent map from bare JID to a LinkedHashMap of
 * connection ID to ConnectionRecord, locked per user, plus an atomic connection count and a
 * volatile map count. Counts are returned as long, and the index field is protected and final, so
 * subclasses can reach it but cannot replace it. The connect and disconnect methods accept a
 * packet queue that they neither read nor fill. It reports to the OnlineJidsReporter interface
 * that its data is incomplete and needs syncing.
 */
package telnolor.cluster.strategy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import telnolor.server.Packet;
import telnolor.sys.OnlineJidsReporter;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

import static java.util.logging.Level.FINEST;

public class ClusteringMetadata implements OnlineJidsReporter {

	private static final Logger log =
			Logger.getLogger(ClusteringMetadata.class.getName());
	/**
	 * Goes up only when a new connection ID is put and goes down once per record actually removed.
	 */
	private final AtomicInteger connectionCount = new AtomicInteger();
	/**
	 * Only ever raised, inside the userConnections lock, when a bare JID gets its first map.
	 */
	private volatile int mapCount = 0;
	/**
	 * Lookups in the outer map take no lock. Each inner LinkedHashMap is guarded by synchronizing
	 * on itself.
	 */
	protected final Map<BareJID, Map<JID, ConnectionRecord>> userConnections =
	new ConcurrentSkipListMap<BareJID, Map<JID, ConnectionRecord>>();

	private boolean flag = false;

	public ClusteringMetadata() {
	}

	/**
	 * The int from the atomic counter is widened to long.
	 */
	public long connectionsSize() {
		return connectionCount.get();
	}

	public boolean containsJid(BareJID jid) {
		return userConnections.containsKey(jid);
	}

	public long mapSize() {
		return mapCount;
	}

	@Override
	public boolean hasCompleteJidsInfo() {
		return false;
	}

	@Override
	public boolean needsSync() {
		return true;
	}

	/**
	 * Drops every record hosted on the given node, using the iterator's remove so the map can
	 * change during the scan. Each removal lowers the counter once, and emptied per-user maps are
	 * kept.
	 */
	public void removeAllForNode(JID node) {
		if (log.isLoggable(FINEST)) {
			log.log(FINEST, "Removing connections from cache for node: {0}",
							node);
		}
		for (Map<JID, ConnectionRecord> userMap : userConnections.values()) {
			synchronized (userMap) {
				for (Iterator<Entry<JID, ConnectionRecord>> it =
						userMap.entrySet().iterator(); it.hasNext();) {
					Entry<JID, ConnectionRecord> connectionRecord = it.next();
					if (node.equals(connectionRecord.getValue().getNode())) {
						it.remove();
						connectionCount.decrementAndGet();
						if (log.isLoggable(FINEST)) {
							log.log(FINEST, "Removed connection: {0}",
									connectionRecord.getValue());
						}
					} else {
						if (log.isLoggable(FINEST)) {
							log.log(FINEST, "Different node: {0}",
									connectionRecord.getValue());
						}
					}
				}
			}
		}
	}

	/**
	 * A missing user or connection is a no-op, and the count falls only when a record was really
	 * removed.
	 */
	public void userDisconnected(Queue<Packet> results,
			ConnectionRecordExt connectionRecord) {
		Map<JID, ConnectionRecord> userMap =
				userConnections.get(connectionRecord.getUserJid().getBareJID());
		if (userMap != null) {
			synchronized (userMap) {
				ConnectionRecord rec =
						userMap.remove(connectionRecord.getConnectionId());
				if (rec != null) {
					connectionCount.decrementAndGet();
				}
			}
		}
	}

	public void usersConnected(Queue<Packet> results,
			ConnectionRecordExt... connectionRecords) {
		for (ConnectionRecordExt connectionRecord : connectionRecords) {
			Map<JID, ConnectionRecord> userMap;
			// Creating the inner map under the outer lock makes concurrent first connections for
			// one bare JID share a single map and raise mapCount once.
			synchronized (userConnections) {
				userMap = userConnections
						.get(connectionRecord.getUserJid().getBareJID());
				if (userMap == null) {
					userMap = new LinkedHashMap<JID, ConnectionRecord>(2);
					userConnections
							.put(connectionRecord.getUserJid().getBareJID(),
									userMap);
					mapCount++;
				}
			}
			// A non-null result means the connection ID was already present and its record was
			// replaced, so the count stays the same.
			synchronized (userMap) {
				ConnectionRecord rec = userMap.put(
						connectionRecord.getConnectionId(),
						connectionRecord);
				if (rec == null) {
					connectionCount.incrementAndGet();
				}
			}
		}
	}

	/**
	 * Returns null rather than an empty array for an unknown user or an empty map. The copy is
	 * taken under the lock.
	 */
	public JID[] getConnectionIdsForJid(BareJID jid) {
		JID[] result = null;
		Map<JID, ConnectionRecord> userMap = userConnections.get(jid);
		if (userMap != null) {
			synchronized (userMap) {
				int size = userMap.size();
				if (size > 0) {
					result = userMap.keySet().toArray(new JID[size]);
				}
			}
		}
		return result;
	}

	/**
	 * Finds, by linear scan, the first record whose full JID equals jid, or returns null.
	 */
	public ConnectionRecordExt getConnectionRecord(JID jid) {
		ConnectionRecordExt result = null;
		Map<JID, ConnectionRecord> userMap =
				userConnections.get(jid.getBareJID());
		if (userMap != null) {
			synchronized (userMap) {
				for (ConnectionRecord connectionRecord : userMap.values()) {
					if (jid.equals(connectionRecord.getUserJid())) {
						result = (ConnectionRecordExt)connectionRecord;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns an insertion-ordered copy of the user's records, or null if the user is not indexed.
	 */
	public Set<ConnectionRecordExt> getConnectionRecords(BareJID userJid) {
		Set<ConnectionRecordExt> result = null;
		Map<JID, ConnectionRecord> userMap = userConnections.get(userJid);
		if (userMap != null) {
			synchronized (userMap) {
				result = new LinkedHashSet(userMap.values());
			}
		}
		return result;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Object getInternalData() {
		return userConnections;
	}

	/**
	 * Lists each node once, in the order it is first seen among the user's records. For example,
	 * records on A, A, B give [A, B].
	 */
	public List<JID> getNodesForJid(JID jid) {
		List<JID> result = null;
		Map<JID, ConnectionRecord> userMap =
				userConnections.get(jid.getBareJID());
		if (userMap != null) {
			synchronized (userMap) {
				int size = userMap.size();
				if (size > 0) {
					result = new ArrayList<JID>(size);
					for (ConnectionRecord connectionRecord : userMap.values()) {
						if (!result.contains(connectionRecord.getNode())) {
							result.add(connectionRecord.getNode());
						}
					}
				}
			}
		}
		return result;
	}
}
