/*
 * Base for cluster command listeners of the online-users caching strategy: it keeps the strategy
 * that subclasses act on and defines the map keys that carry one user connection between nodes.
 * getConnectionRecord rebuilds a connection record from such a map, reading user, resource,
 * session id, connection id and the two timestamps.
 */
package telnolor.cluster.strategy.cmd;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.cluster.strategy.ConnectionRecordExt;
import telnolor.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public abstract class CachingCmdAbstract
				extends CommandListenerAbstract {

	public static final String CONNECTION_ID = "connId";
	public static final String CREATION_TIME = "creation-t";
	public static final String LOGIN_TIME = "login_t";
	public static final String PRESENCE_TYPE_INITIAL = "initial";
	public static final String PRESENCE_TYPE_KEY = "pres-type";
	public static final String RESOURCE = "resource";
	public static final String SM_ID = "smId";
	public static final String USER_ID = "userId";
	public static final String XMPP_SESSION_ID = "xmppSessId";

	private static final Logger log = Logger.getLogger(CachingCmdAbstract.class.getName());

	private final OnlineUsersCachingStrategy strategy;

	public CachingCmdAbstract(final String id, final OnlineUsersCachingStrategy strategy) {
		super(id);
		this.strategy = strategy;
	}

	public OnlineUsersCachingStrategy getStrategy() {
		return strategy;
	}

	protected ConnectionRecordExt getConnectionRecord(JID fromNode, Map<String, String> data) {
		// The user JID is built from the bare userId plus the resource entry.
		JID user_jid = JID.jidInstanceNS(BareJID.bareJIDInstanceNS(data.get(USER_ID)), data.get(RESOURCE));
		String session_id = data.get(XMPP_SESSION_ID);
		JID conn_id = JID.jidInstanceNS(data.get(CONNECTION_ID));

		// A new record comes from the strategy and must be a ConnectionRecordExt for this cast to
		// succeed.
		ConnectionRecordExt crec = (ConnectionRecordExt) getStrategy().getConnectionRecordInstance();
		long creation_time;
		long login_time;

		try {
			// A missing or non-numeric timestamp falls back to 0: with no creation-t entry,
			// parseLong(null) throws NumberFormatException, which is caught, so creation_time is
			// 0.
			creation_time = Long.parseLong(data.get(CREATION_TIME));
		} catch (Exception e) {
			creation_time = 0;
		}

		try {
			login_time = Long.parseLong(data.get(LOGIN_TIME));
		} catch (Exception e) {
			login_time = 0;
		}

		// fromNode is stored as the record's node, so the record names the node that sent the
		// command.
		crec.setRecordFields(fromNode, user_jid, session_id, conn_id, creation_time, login_time);

		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "ConnectionRecord created: {0}", new Object[] { crec });
		}

		return crec;
	}

}
