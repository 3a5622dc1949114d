/*
 * A clustering strategy that keeps a cache of which node holds each user's connections and uses it
 * to choose target nodes for packets. The constructor registers command listeners for sync
 * requests and responses, user connect, disconnect, presence and statistics, each given this
 * strategy, whose usersConnected, userDisconnected and presenceUpdate methods write to the
 * CacheContener. Local events go outward: a resource bind sends a connect command to all nodes, a
 * logout sends a disconnect command, and a presence sends a presence command. A node that joins is
 * asked for a sync, and a node that leaves has its cached entries purged.
 */
package telnolor.cluster.strategy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.SessionManagerClusteredIfc;
import telnolor.cluster.strategy.cmd.CachingCmdAbstract;
import telnolor.cluster.strategy.cmd.RequestSyncOnlineCmd;
import telnolor.cluster.strategy.cmd.RespondSyncOnlineCmd;
import telnolor.cluster.strategy.cmd.TrafficStatisticsCmd;
import telnolor.cluster.strategy.cmd.UserConnectedCmd;
import telnolor.cluster.strategy.cmd.UserDisconnectedCmd;
import telnolor.cluster.strategy.cmd.UserPresenceCmd;
import telnolor.licence.LicenceChecker;
import telnolor.server.Iq;
import telnolor.server.Packet;
import telnolor.stats.StatisticsList;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.NoConnectionIdException;
import telnolor.xmpp.NotAuthorizedException;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.XMPPResourceConnection;

public class OnlineUsersCachingStrategy
		extends DefaultClusteringStrategy {

	/**
	 * Read in setProperties. When true, presences are stored in the cache and a user's own
	 * presence is sent to every node.
	 */
	public static final String ONLINE_PRESENCE_CACHE_PROP_KEY =
			"cluster-strategy-presence-cache";
	/**
	 * The constructor registers its listeners under these same names that the sending methods use,
	 * so an incoming command reaches its handler only if the strings match.
	 */
	public static final String REQUEST_SYNCONLINE_CMD =
			"req-sync-online-sm-cmd";
	public static final String RESPOND_SYNCONLINE_CMD =
			"resp-sync-online-sm-cmd";
	public static final String STRATEGY_STATS_CMD =
			"strategy-statistics";
	public static final String USER_CONNECTED_CMD = "user-connected-sm-cmd";
	public static final String USER_DISCONNECTED_CMD =
			"user-disconnected-sm-cmd";
	public static final String USER_PRESENCE_CMD =
			"user-presence-sm-cmd";
	private static final Logger log =
			Logger.getLogger(OnlineUsersCachingStrategy.class.getName());
	/**
	 * False unless setProperties reads a value for the presence-cache key.
	 */
	private boolean cachePresences = false;
	private CacheContener cache = new CacheContener();
	/**
	 * Static, so every instance shares one checker, created by the first instance constructed.
	 */
	protected static LicenceChecker licenceChecker;

	public OnlineUsersCachingStrategy() {
		this.addCommandListener(new RequestSyncOnlineCmd(REQUEST_SYNCONLINE_CMD,
				this));
		this.addCommandListener(new RespondSyncOnlineCmd(
				RESPOND_SYNCONLINE_CMD, this));
		this.addCommandListener(
				new UserConnectedCmd(USER_CONNECTED_CMD, this));
		this.addCommandListener(new UserDisconnectedCmd(
				USER_DISCONNECTED_CMD, this));
		this.addCommandListener(new UserPresenceCmd(USER_PRESENCE_CMD, this));
		this.addCommandListener(
				new TrafficStatisticsCmd(STRATEGY_STATS_CMD, this));
		CachingStrategyLicenceCallback licenceCallback = new CachingStrategyLicenceCallback(this);
		if (licenceChecker == null) {
			licenceChecker = new LicenceChecker("acs",
					licenceCallback);
		}
	}

	@Override
	public boolean containsJid(BareJID jid) {
		return cache.containsJid(jid);
	}

	@Override
	public void handleLocalPacket(Packet packet,
			XMPPResourceConnection conn) {
		// The first presence of a session is tagged initial, and a marker is stored in session
		// data so that later presences are tagged update. The target nodes come from
		// getNodesForPacketForward with a null visited set, so its early null return does not
		// apply.
		if (packet.getElemName() == "presence") {
			try {
				boolean init = (conn.getSessionData(
						"cluster-initial-presence") == null);
				Map<String, String> params = prepareConnectionParams(conn);
				if (init) {
					conn.putSessionData("cluster-initial-presence",
							"cluster-initial-presence");
					params.put(CachingCmdAbstract.PRESENCE_TYPE_KEY, CachingCmdAbstract.PRESENCE_TYPE_INITIAL);
				} else {
					params.put(CachingCmdAbstract.PRESENCE_TYPE_KEY, "update");
				}
				Element pres_el = conn.getPresence();
				List<JID> nodes = getNodesForPacketForward(sm.getComponentId(),
						null, Packet.packetInstance(pres_el));
				// Sends nothing when no node is selected, which includes the null result for an
				// unknown JID.
				if ((nodes != null) && (nodes.size() > 0)) {
					cluster.sendToNodes(USER_PRESENCE_CMD, params, pres_el,
							sm.getComponentId(), null, nodes.toArray(
									new JID[nodes.size()]));
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "Problem with broadcast user presence for: " +
						conn, e
				);
			}
		}
		// A resource bind completes the connection, so its parameters go to the nodes from
		// getNodesForUserConnect, which returns all nodes.
		if (packet.isXMLNSStaticStr(Iq.IQ_BIND_RESOURCE_PATH,
				"urn:ietf:params:xml:ns:xmpp-bind")) {
			try {
				Map<String, String> params = prepareConnectionParams(conn);
				List<JID> nodes = getNodesForUserConnect(conn.getJID());
				cluster.sendToNodes(USER_CONNECTED_CMD, params,
						sm.getComponentId(),
						nodes.toArray(new JID[nodes.size()]));
			} catch (Exception e) {
				log.log(Level.WARNING, "Problem with broadcast user presence for: " +
						conn, e
				);
			}
		}
	}

	/**
	 * Tells all nodes to drop this connection. The two exceptions are logged at INFO and not
	 * rethrown, so logout continues either way.
	 */
	@Override
	public void handleLocalUserLogout(BareJID userId,
			XMPPResourceConnection conn) {
		try {
			Map<String, String> params = prepareConnectionParams(conn);
			List<JID> nodes = getNodesForUserDisconnect(conn.getJID());
			cluster.sendToNodes(USER_DISCONNECTED_CMD, params,
					sm.getComponentId(), nodes.toArray(new JID[nodes.size()])
			);
		} catch (NotAuthorizedException ex) {
			log.log(Level.INFO,
					"NotAuthorizedException: This should really not happen as it is called for " +
							"authenticated users, maybe the session was removed in the meantime. BareJID: " +
							"{0}, conn: {1}", new Object[] { userId, conn });
		} catch (NoConnectionIdException ex) {
			log.log(Level.INFO,
					"NoConnectionIdException: This really should not happen. BareJID: {0}, conn: {1}",
					new Object[] { userId, conn });
		}
	}

	/**
	 * Asks the newly joined node for its online users so that this cache can learn its
	 * connections.
	 */
	@Override
	public void nodeConnected(JID node) {
		super.nodeConnected(node);
		requestSync(node);
	}

	/**
	 * Purges every cached connection hosted on the departed node.
	 */
	@Override
	public void nodeDisconnected(JID node) {
		super.nodeDisconnected(node);
		cache.removeAllForNode(node);
	}

	/**
	 * Does nothing unless presence caching is on.
	 */
	public void presenceUpdate(Element presence,
			ConnectionRecordExt connectionRecord) {
		if (cachePresences) {
			cache.updatePresence(presence, connectionRecord);
		}
	}

	public void userDisconnected(ConnectionRecordExt connectionRecord) {
		cache.userDisconnected(connectionRecord);
	}

	public void usersConnected(ConnectionRecordExt... connectionRecords) {
		cache.usersConnected(connectionRecords);
	}

	@Override
	public List<JID> getAllNodes() {
		return super.getAllNodes();
	}

	public ClusterControllerIfc getCluster() {
		return cluster;
	}

	public JID[] getConnectionIdsForJid(BareJID jid) {
		return cache.getConnectionIdsForJid(jid);
	}

	@Override
	public ConnectionRecordExt getConnectionRecord(JID jid) {
		return cache.getConnectionRecord(jid);
	}

	public Set<ConnectionRecordExt> getConnectionRecords(BareJID userJid) {
		return cache.getConnectionRecords(userJid);
	}

	@Override
	public Map<String, Object> getDefaults(
			Map<String, Object> defs) {
		return super.getDefaults(defs);
	}

	@Override
	public String getInfo() {
		return "acs-online-cache strategy";
	}

	public Object getInternalCacheData() {
		return cache.getInternalData();
	}

	@Override
	public List<JID> getNodesForJid(JID jid) {
		return cache.getNodesForJid(jid);
	}

	/**
	 * Returns null once a packet carries a visited set. A self-presence (non-error presence with a
	 * sender and no addressee) is routed by its sender. With caching on it goes to all nodes, and
	 * otherwise to the cached nodes of the sender. Other packets go only if isSuitableForForward
	 * accepts them, to the nodes the cache lists for the addressee's bare JID. For example, a
	 * message to user@host/res goes to the nodes holding user@host, or nowhere (null) if it is not
	 * cached.
	 */
	@Override
	public List<JID> getNodesForPacketForward(JID compId,
			Set<JID> visitedNodes,
					Packet packet) {
		if (visitedNodes != null) {
			// Packet has already been forwarded between nodes, do not forward it again
			return null;
		}
		List<JID> nodes = null;
		JID jid = packet.getStanzaTo();
		boolean selfPresence = false;
		if ((packet.getElemName() == "presence") && (packet.getType() != StanzaType.error)
				&& (packet.getStanzaFrom() != null) && (packet.getStanzaTo() == null)) {
			jid = packet.getStanzaFrom();
			selfPresence = true;
		}
		if ((selfPresence) || (isSuitableForForward(packet))) {
			if ((selfPresence) && (cachePresences)) {
				nodes = getAllNodes();
				if (log.isLoggable(Level.FINEST)) {
					log.log(Level.FINEST, "Presence update and cachePresences on, " +
							"selecting all nodes: {0}, for packet: {1}", new Object[] { nodes, packet });
				}
			} else {
				nodes = cache.getNodesForJid(jid);
				if (log.isLoggable(Level.FINEST)) {
					log.log(Level.FINEST, "Selected nodes: {0}, for packet: {1}",
							new Object[] { nodes, packet });
				}
			}
		} else if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Packet not suitable for forwarding: {0}",
					new Object[] { packet });
		}
		return nodes;
	}

	@Override
	public List<JID> getNodesForUserConnect(JID userJid) {
		return getAllNodes();
	}

	@Override
	public List<JID> getNodesForUserDisconnect(JID userJid) {
		return getAllNodes();
	}

	@Override
	public SessionManagerClusteredIfc getSM() {
		return sm;
	}

	/**
	 * Adds two cache figures to the inherited statistics: per-user maps created and connection
	 * records currently cached.
	 */
	@Override
	public void getStatistics(StatisticsList list) {
		super.getStatistics(list);
		list.add("cl-caching-strat", "Cached JIDs", cache.mapSize(),
						 Level.INFO);
		list.add("cl-caching-strat", "Cached conns", cache.connectionsSize(), Level.INFO);
	}
	
	@Override
	public boolean hasCompleteJidsInfo() {
		return cache.hasCompleteJidsInfo();
	}

	/**
	 * Boolean.parseBoolean yields true only for "true", ignoring case. A missing key keeps the
	 * current setting.
	 */
	@Override
	public void setProperties(Map<String, Object> props) {
		super.setProperties(props);
		String tmp = (String)props.get(ONLINE_PRESENCE_CACHE_PROP_KEY);
		if (tmp != null) {
			cachePresences = Boolean.parseBoolean(tmp);
		}
		log.log(Level.CONFIG, "Presence caching is set to: {0}", cachePresences);
	}

	/**
	 * Builds the string parameters sent with the connect, disconnect and presence commands, in
	 * insertion order. The login-time entry is filled from the auth time, the same value as the
	 * auth-time entry.
	 */
	protected Map<String, String> prepareConnectionParams(
			XMPPResourceConnection conn) {
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put(CachingCmdAbstract.USER_ID, conn.getBareJID().toString());
		data.put(CachingCmdAbstract.RESOURCE, conn.getResource());
		data.put(CachingCmdAbstract.CONNECTION_ID, conn.getConnectionId().toString());
		data.put(CachingCmdAbstract.XMPP_SESSION_ID, conn.getSessionId());
		data.put("auth-time", "" + conn.getAuthTime());
		data.put(CachingCmdAbstract.CREATION_TIME, "" + conn.getCreationTime());
		data.put(CachingCmdAbstract.LOGIN_TIME, "" + conn.getAuthTime());
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Called for conn: {0}, result: ",
							new Object[] { conn, data });
		}
		return data;
	}

	/**
	 * Applies the same test that getNodesForPacketForward uses for self-presence: a non-error
	 * presence that has a sender and no addressee.
	 */
	protected boolean presenceStatusUpdate(Packet packet) {
		return (packet.getElemName() == "presence") && (packet
				.getType() != StanzaType.error) && (
				packet.getStanzaFrom() != null) && (packet.getStanzaTo() == null);
	}

	/**
	 * Sends the sync request, without parameters, to only the one given node.
	 */
	protected void requestSync(JID toNode) {
		cluster.sendToNodes(REQUEST_SYNCONLINE_CMD, sm.getComponentId(),
												new JID[] { toNode });
	}
}
