/*
 * Keeps an in-memory index of user connections across cluster nodes, keyed first by bare JID and
 * then by connection ID, where each ConnectionRecord names the node that holds the session.
 * Writers (usersConnected, userDisconnected, updatePresence, removeAllForNode) and readers share
 * the outer concurrent skip-list map, and each one locks a per-user LinkedHashMap while touching
 * it. Two counters track totals: an atomic count of connection records and a volatile count of
 * per-user maps created. As an OnlineJidsReporter it reports that its JID information is
 * incomplete and that it needs syncing.
 */
package telnolor.cluster.strategy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import telnolor.sys.OnlineJidsReporter;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

import static java.util.logging.Level.FINEST;

public class CacheContener
		implements OnlineJidsReporter {

	private static final Logger log =
			Logger.getLogger(CacheContener.class.getName());
	/**
	 * Counts records across all per-user maps. It goes up only when put adds a new connection ID
	 * and goes down once per removed record, so a replaced record is not counted twice.
	 */
	private final AtomicInteger connectionCount = new AtomicInteger();
	/**
	 * Raised only when a bare JID gets its first map, and only inside the userConnections lock;
	 * the removal methods here leave it unchanged.
	 */
	private volatile int mapCount = 0;
	/**
	 * The outer map is concurrent, so lookups take no lock. The inner maps are plain
	 * LinkedHashMaps, so every access to one is wrapped in synchronized on that map.
	 */
	private Map<BareJID, Map<JID, ConnectionRecord>> userConnections =
	new ConcurrentSkipListMap<BareJID, Map<JID, ConnectionRecord>>();

	private boolean flag = false;

	public CacheContener() {}

	public int connectionsSize() {
		return connectionCount.get();
	}

	public boolean containsJid(BareJID jid) {
		return userConnections.containsKey(jid);
	}

	public int mapSize() {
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
	 * Scans every user's map and drops each record whose node equals the given one. The iterator's
	 * remove lets the map change during iteration, and the counter drops once per removed record.
	 * A per-user map emptied this way stays in the outer map.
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
	 * Stores the presence on the cached record with the same connection ID, not on the object
	 * passed in. If the user or the connection is not cached, the presence is dropped without
	 * notice.
	 */
	public void updatePresence(Element pres,
			ConnectionRecordExt connectionRecord) {
		Map<JID, ConnectionRecord> userMap =
				userConnections.get(connectionRecord.getUserJid().getBareJID());
		if (userMap != null) {
			synchronized (userMap) {
				ConnectionRecordExt connRec = (ConnectionRecordExt)userMap
						.get(connectionRecord.getConnectionId());

				if (connRec != null) {
					connRec.setLastPresence(pres);
					if (log.isLoggable(FINEST)) {
						log.log(FINEST, "Last presence set for: {0}", connRec);
					}
				}
			}
		}
	}

	/**
	 * Removes by connection ID and lowers the count only if a record was present, so a repeated
	 * disconnect for the same connection leaves the count unchanged.
	 */
	public void userDisconnected(ConnectionRecordExt connectionRecord) {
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

	public void usersConnected(ConnectionRecordExt... connectionRecords) {
		for (ConnectionRecordExt connectionRecord : connectionRecords) {
			Map<JID, ConnectionRecord> userMap;
			// The get-or-create runs under the outer map's lock, so two threads adding the first
			// connection for one bare JID share a single inner map and mapCount rises only once.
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
			// put replaces any record with the same connection ID, and a non-null return means the
			// ID was already cached. For example, adding the same connection twice leaves the
			// count at 1.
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
	 * Returns null, not an empty array, when the user is unknown or has no connections. The copy
	 * is made under the lock, so the caller can keep using it afterwards.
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
	 * Scans the user's map linearly for the first record whose full JID, resource included, equals
	 * jid. Returns null if no record matches.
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
	 * Returns a copy in insertion order, or null for an unknown user. A user whose map exists but
	 * is empty gives an empty set.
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
	 * Returns the live outer map itself. Any caller that touches an inner map must synchronize on
	 * it, as the methods here do.
	 */
	public Object getInternalData() {
		return userConnections;
	}

	/**
	 * Collects each distinct node that hosts one of the user's connections, in first-seen order.
	 * For example, connections on nodes A, B, A give [A, B]. Returns null for an unknown user or
	 * an empty map.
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
