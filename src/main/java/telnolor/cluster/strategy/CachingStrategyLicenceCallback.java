/*
 * Collects a snapshot of this node's state and hands it to the licence checker held statically by
 * OnlineUsersCachingStrategy. The constructor looks up the session manager, statistics collector
 * and vhost manager from the server configurator once, so the callback must be created after those
 * components are registered. Each updateData call builds a new StatisticsData keyed by the default
 * host. It fills in the bare vhost list, runtime uptime and heap figures, the cluster node count,
 * two counters read from the statistics collector and an XML list of component infos, then
 * replaces the checker's data with it.
 */
package telnolor.cluster.strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.conf.Configurable;
import telnolor.conf.ConfigurationException;
import telnolor.conf.ConfiguratorAbstract;
import telnolor.licence.LicenceCheckerUpdateCallback;
import telnolor.server.XMPPServer;
import telnolor.server.xmppsession.SessionManager;
import telnolor.stats.StatisticsCollector;
import telnolor.stats.collector.StatisticsData;
import telnolor.sys.TelnolorRuntime;
import telnolor.util.TelnolorStringprepException;
import telnolor.vhosts.VHostManager;
import telnolor.vhosts.VHostManagerIfc;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

/**
 * Class is responsible for gathering server statistics and passing them to the licence checker.
 *
 */
class CachingStrategyLicenceCallback implements LicenceCheckerUpdateCallback {

	private static final Logger log = Logger.getLogger(CachingStrategyLicenceCallback.class.getName());
	/**
	 * Component references are set only in the constructor and are not looked up again, so later
	 * changes in the configurator are not seen here.
	 */
	private ConfiguratorAbstract configurator;
	private SessionManager sessionManager;
	private StatisticsCollector statisticsCollector;
	private VHostManagerIfc vhostManager;
	/**
	 * Source of the cluster node list; the size of getAllNodes is reported as the node count.
	 */
	private OnlineUsersCachingStrategy strategy;

	/**
	 * Initialize new CachingStrategyLicenceCallback instance.
	 * @param cachingStrategy the cachingStrategy providing cluster nodes information.
	 */
	public CachingStrategyLicenceCallback(OnlineUsersCachingStrategy cachingStrategy) {
		strategy = cachingStrategy;
		this.configurator = XMPPServer.getConfigurator();
		this.sessionManager = (SessionManager) configurator.getComponent("sess-man");
		this.statisticsCollector = (StatisticsCollector) configurator.getComponent("stats");
		// The vhost manager is cast to the concrete VHostManager, so a vhost-man component of any
		// other VHostManagerIfc type makes the constructor throw ClassCastException.
		this.vhostManager = (VHostManager) configurator.getComponent("vhost-man");
	}

	@Override
	public void updateData() {
		log.finest("updating statistics data");
		// The key JID is null when defaultBareJid hit a stringprep error.
		StatisticsData data = new StatisticsData(defaultBareJid());
		data.addVHosts(allVHosts());
		data.setUptime(TelnolorRuntime.getTelnolorRuntime().getUptime());
		data.setHeapUsed(TelnolorRuntime.getTelnolorRuntime().getHeapMemUsed());
		data.setHeapMax(TelnolorRuntime.getTelnolorRuntime().getHeapMemMax());
		data.setClusterNodesCount(this.strategy.getAllNodes().size());
		// Both user counts are read by statistic path from the collector's full list and parsed
		// through their string form, so each update gathers all statistics twice; the paths must
		// match what sess-man and cl-caching-strat publish.
		data.setUsersOnline(Long.valueOf(statisticsCollector.getAllStats().getValue("sess-man/Open user connections").toString()));
		data.setUsersActive(Long.valueOf(statisticsCollector.getAllStats().getValue("cl-caching-strat/Cached conns").toString()));
		data.setAdditionalData(componentsInfo().toString());
		// The checker's data is replaced, not merged, so nothing carries over between calls.
		OnlineUsersCachingStrategy.licenceChecker.setData(data);
	}

	@Override
	public String getMissingLicenseWarning() {
		// Fixed multi-line notice, the same text on every call.
		return "\n" + "This installation contains Telnolor ACS package, not an open source software.\n"
				+ "The Telnolor ACS is only available under a commercial license.\n"
				+ "The full text of the commercial license agreement is available upon request.\n" + "\n"
				+ "The Telnolor ACS component is provided free of charge for testing and\n"
				+ "development purposes only. Any use of the component on production systems,\n"
				+ "either commercial or not-for-profit, requires the purchase of a license.\n" + "\n"
				+ "If the Telnolor ACS component is activated without a valid license, it will\n"
				+ "continue to work, including its full set of features, but it will send\n"
				+ "certain statistical information to Telnolor's servers on a regular basis.\n"
				+ "If the Telnolor ACS component cannot access our servers to send information,\n"
				+ "it will stop working. Once a valid license is installed, the Telnolor ACS\n"
				+ "component will stop sending statistical information to Telnolor's servers.\n" + "\n"
				+ "By activating the Telnolor ACS component without a valid license you agree\n"
				+ "and accept that the component will send certain statistical information\n"
				+ "(such as DNS domain names, vhost names, number of online users, number of\n"
				+ "cluster nodes, etc.) which may be considered confidential and proprietary\n"
				+ "by the user. You accept and confirm that such information, which may be\n"
				+ "considered confidential or proprietary, will be transferred to Telnolor's\n"
				+ "servers and that you will not pursue any remedy at law as a result of the\n"
				+ "information transfer.\n"
				+ "If the Telnolor ACS component is installed but not activated, no statistical\n"
				+ "information will be sent to Telnolor's servers.";
	}

	@SuppressWarnings("unchecked")
	private static Element componentsInfo() {
		// This root is returned even when lookup fails, so the caller always gets a components
		// element, possibly with no children.
		Element items = new Element("components");

		try {
			ConfiguratorAbstract config = XMPPServer.getConfigurator();
			Map<String, Object> mr = config.getProperties("message-router");
			List<String> comp_names = new LinkedList<String>();
			// Names come from two message-router properties, receivers first and then
			// registrators; an absent property is skipped, and a name listed in both is visited
			// twice.
			String[] compn = (String[]) mr.get("components/msg-receivers/id-names");
			if (compn != null) {
				comp_names.addAll(Arrays.asList(compn));
			}
			compn = (String[]) mr.get("components/registrators/id-names");
			if (compn != null) {
				comp_names.addAll(Arrays.asList(compn));
			}

			for (String compName : comp_names) {
				Object comp = config.getComponent(compName);

				// Names without a registered component are skipped; every found component is cast
				// to Configurable and adds its component info as a child element.
				if (comp != null) {
					items.addChild(((Configurable) comp).getComponentInfo().toElement());
				}
			}
		} catch (ConfigurationException ex) {
			// A configuration error is logged and the elements added so far are kept.
			log.log(Level.SEVERE, "Problem obtaining Configurator", ex);
		}

		return items;
	}

	/**
	 * @return default vhost bare jid.
	 */
	private BareJID defaultBareJid() {
		BareJID result = null;

		try {
			// On a stringprep failure the error is logged and null is returned instead of a JID.
			result = BareJID.bareJIDInstance(sessionManager.getDefHostName().toString());
		} catch (TelnolorStringprepException e) {
			log.log(Level.SEVERE, "Wrong hostname", e);
		}

		return result;
	}

	/**
	 * @return all vhosts handled on node.
	 */
	private List allVHosts() {
		List vHostsJid = new ArrayList();
		List<JID> allVHosts = vhostManager.getAllVHosts();

		// Each vhost JID is reduced to its bare form, kept in the order the manager returns them.
		for (JID jid : allVHosts) {
			vHostsJid.add(jid.getBareJID());
		}

		return vHostsJid;
	}
}
