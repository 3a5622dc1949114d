// Stand-in for the server's base of a cluster command: a name and the command's handler.
package telnolor.cluster.api;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.stats.StatisticsList;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

public abstract class CommandListenerAbstract {
	private final String name;

	public CommandListenerAbstract(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
			Queue<Element> packets);

	public void getStatistics(StatisticsList list) {}
}
