// Stand-in for the server's clustered session manager ("sess-man"): its component id, default
// host, live map of client sessions and statistics, with its clustering strategy's own.
package telnolor.server.xmppsession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import telnolor.cluster.api.SessionManagerClusteredIfc;
import telnolor.cluster.strategy.DefaultClusteringStrategy;
import telnolor.conf.Configurable;
import telnolor.stats.StatisticsList;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.XMPPResourceConnection;

public class SessionManager implements SessionManagerClusteredIfc, Configurable {
	private final JID componentId;
	private final BareJID defHostName;
	private final Map<JID, XMPPResourceConnection> connections =
			new ConcurrentHashMap<JID, XMPPResourceConnection>();
	private DefaultClusteringStrategy strategy;

	public SessionManager(JID componentId, BareJID defHostName) {
		this.componentId = componentId;
		this.defHostName = defHostName;
	}

	/** Takes the strategy and hands it this session manager, as the clustered one does. */
	public void setStrategy(DefaultClusteringStrategy strategy) {
		this.strategy = strategy;
		strategy.setSessionManagerHandler(this);
	}

	@Override
	public JID getComponentId() {
		return componentId;
	}

	public BareJID getDefHostName() {
		return defHostName;
	}

	@Override
	public Map<JID, XMPPResourceConnection> getXMPPResourceConnections() {
		return connections;
	}

	public void getStatistics(StatisticsList list) {
		list.add(getName(), "Open user connections", connections.size(), Level.INFO);
		if (strategy != null) {
			strategy.getStatistics(list);
		}
	}

	@Override
	public String getName() {
		return "sess-man";
	}
}
