package telnolor.cluster.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.cluster.api.SessionManagerClusteredIfc;
import telnolor.server.Packet;
import telnolor.stats.StatisticsList;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.XMPPResourceConnection;

/**
 * Base of the clustering strategies: holds the cluster controller and the session manager that the
 * host hands in, registers the strategy's commands with the controller and keeps the list of
 * connected peer nodes.
 */
public abstract class DefaultClusteringStrategy {
	protected ClusterControllerIfc cluster;
	protected SessionManagerClusteredIfc sm;
	private final List<CommandListenerAbstract> commands = new CopyOnWriteArrayList<CommandListenerAbstract>();
	private final CopyOnWriteArrayList<JID> nodes = new CopyOnWriteArrayList<JID>();

	/**
	 * The command is registered with the cluster controller now if there is one, else when it is set.
	 */
	public void addCommandListener(CommandListenerAbstract cmd) {
		commands.add(cmd);
		if (cluster != null) {
			cluster.setCommandListener(cmd);
		}
	}

	public void setClusterController(ClusterControllerIfc cluster) {
		this.cluster = cluster;
		for (CommandListenerAbstract cmd : commands) {
			cluster.setCommandListener(cmd);
		}
	}

	public void setSessionManagerHandler(SessionManagerClusteredIfc sm) {
		this.sm = sm;
	}

	public void nodeConnected(JID node) {
		nodes.addIfAbsent(node);
	}

	public void nodeDisconnected(JID node) {
		nodes.remove(node);
	}

	/**
	 * A copy of the connected peers, so callers may change it.
	 */
	public List<JID> getAllNodes() {
		return new ArrayList<JID>(nodes);
	}

	public ConnectionRecord getConnectionRecordInstance() {
		return new ConnectionRecordExt();
	}

	public Map<String, Object> getDefaults(Map<String, Object> defs) {
		return defs;
	}

	public void setProperties(Map<String, Object> props) {}

	/**
	 * Each command adds its own statistics.
	 */
	public void getStatistics(StatisticsList list) {
		for (CommandListenerAbstract cmd : commands) {
			cmd.getStatistics(list);
		}
	}

	/**
	 * Only a packet with an addressee can be forwarded.
	 */
	public boolean isSuitableForForward(Packet packet) {
		return packet.getStanzaTo() != null;
	}

	public abstract boolean containsJid(BareJID jid);

	public abstract ConnectionRecord getConnectionRecord(JID jid);

	public abstract String getInfo();

	public abstract List<JID> getNodesForJid(JID jid);

	public abstract List<JID> getNodesForPacketForward(JID compId, Set<JID> visitedNodes, Packet packet);

	public abstract List<JID> getNodesForUserConnect(JID userJid);

	public abstract List<JID> getNodesForUserDisconnect(JID userJid);

	public abstract SessionManagerClusteredIfc getSM();

	public abstract void handleLocalPacket(Packet packet, XMPPResourceConnection conn);

	public abstract void handleLocalUserLogout(BareJID userId, XMPPResourceConnection conn);

	public abstract boolean hasCompleteJidsInfo();
}
