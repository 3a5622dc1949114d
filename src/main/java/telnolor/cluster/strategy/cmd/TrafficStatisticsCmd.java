/*
 * Reports the shared sync traffic counters as statistics; receiving this command changes nothing.
 */
package telnolor.cluster.strategy.cmd;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import telnolor.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.stats.StatisticsList;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

public class TrafficStatisticsCmd extends TrafficSyncCmdAbstract {
	public TrafficStatisticsCmd(final String id, final OnlineUsersCachingStrategy strategy) {
		super(id, strategy);
	}

	@Override
	public void executeCommand(final JID fromNode, final Set<JID> visitedNodes,
					final Map<String, String> data, final Queue<Element> packets) {
		// At this moment the traffic event has no effect.
	}

	@Override
	public void getStatistics(StatisticsList list) {
		// Both values are class-wide counters, so they total the traffic of all sync commands, not
		// just this one.
		list.add(getName(), "Cluster sync IN traffic", getSyncInTraffic(), Level.FINE);
		list.add(getName(), "Cluster sync OUT traffic", getSyncOutTraffic(), Level.FINE);
	}
}
