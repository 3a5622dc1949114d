// Stand-in for the server's statistics record that is sent to the licence server.
package telnolor.stats.collector;

import java.util.ArrayList;
import java.util.List;

import telnolor.xmpp.BareJID;

public class StatisticsData {
	private final BareJID defaultVHost;
	private final List<Object> vhosts = new ArrayList<Object>();
	private long uptime;
	private long heapUsed;
	private long heapMax;
	private int clusterNodesCount;
	private long usersOnline;
	private long usersActive;
	private String additionalData;

	public StatisticsData(BareJID defaultVHost) {
		this.defaultVHost = defaultVHost;
	}

	public void addVHosts(List<?> vhosts) {
		this.vhosts.addAll(vhosts);
	}

	public void setUptime(long uptime) {
		this.uptime = uptime;
	}

	public void setHeapUsed(long heapUsed) {
		this.heapUsed = heapUsed;
	}

	public void setHeapMax(long heapMax) {
		this.heapMax = heapMax;
	}

	public void setClusterNodesCount(int clusterNodesCount) {
		this.clusterNodesCount = clusterNodesCount;
	}

	public void setUsersOnline(long usersOnline) {
		this.usersOnline = usersOnline;
	}

	public void setUsersActive(long usersActive) {
		this.usersActive = usersActive;
	}

	public void setAdditionalData(String additionalData) {
		this.additionalData = additionalData;
	}

	@Override
	public String toString() {
		return "defaultVHost=" + defaultVHost + ", vhosts=" + vhosts + ", uptime=" + uptime + ", heapUsed="
				+ heapUsed + ", heapMax=" + heapMax + ", clusterNodes=" + clusterNodesCount + ", usersOnline="
				+ usersOnline + ", usersActive=" + usersActive + ", additionalData=" + additionalData;
	}
}
