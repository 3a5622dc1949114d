// Stand-in for the server's statistics component ("stats"): gathers its components' statistics.
package telnolor.stats;

import telnolor.conf.Configurable;
import telnolor.server.xmppsession.SessionManager;

public class StatisticsCollector implements Configurable {
	private final SessionManager[] components;

	public StatisticsCollector(SessionManager... components) {
		this.components = components;
	}

	/** Asks every component for its statistics at the moment of the call. */
	public StatisticsList getAllStats() {
		StatisticsList list = new StatisticsList();
		for (SessionManager component : components) {
			component.getStatistics(list);
		}
		return list;
	}

	@Override
	public String getName() {
		return "stats";
	}
}
