/*
 * Holds two class-wide counts of cluster sync commands, received and sent, which subclasses raise
 * and TrafficStatisticsCmd reports.
 */
package telnolor.cluster.strategy.cmd;

import telnolor.cluster.strategy.OnlineUsersCachingStrategy;

public abstract class TrafficSyncCmdAbstract extends CachingCmdAbstract {
	private static long inSyncTraffic = 0;
	private static long outSyncTraffic = 0;

	/**
	 * Creates a new <code>TrafficSyncCmdAbstract</code> instance.
	 *
	 */
	public TrafficSyncCmdAbstract(final String id, final OnlineUsersCachingStrategy strategy) {
		super(id, strategy);
	}

	/**
	 * Increments lock the class, so concurrent handlers don't lose counts.
	 */
	public static synchronized void incSyncInTraffic() {
		++inSyncTraffic;
	}

	public static synchronized void incSyncOutTraffic() {
		++outSyncTraffic;
	}

	public static long getSyncInTraffic() {
		return inSyncTraffic;
	}

	public static long getSyncOutTraffic() {
		return outSyncTraffic;
	}
}    // TrafficSyncCmdAbstract
