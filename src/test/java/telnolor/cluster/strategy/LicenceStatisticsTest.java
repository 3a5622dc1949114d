/*
 * Builds the same two-node cluster as ClusterExample.main, with one session on node 1 and two for
 * bob on node 2. It collects every message LicenceChecker's logger publishes and runs one licence
 * update. It then expects exactly two messages: a notice about running without a valid licence,
 * then a refusal whose text carries the statistics gathered at that moment.
 */
package telnolor.cluster.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static telnolor.example.ClusterExample.join;
import static telnolor.example.ClusterExample.login;
import static telnolor.example.ClusterExample.registerComponents;
import static telnolor.example.ClusterExample.sessionManager;
import static telnolor.example.ClusterExample.startNode;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import telnolor.licence.LicenceChecker;
import telnolor.server.xmppsession.SessionManager;

public class LicenceStatisticsTest {

	@Test
	public void licenceUpdateHandsLiveStatisticsToTheRefusingChecker() {
		List<String> logged = new ArrayList<String>();
		Logger log = Logger.getLogger(LicenceChecker.class.getName());
		// The handler is added to the JVM-wide logger, so it also receives any records logged
		// there by other code during the test.
		log.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {}

			@Override
			public void close() {}
		});
		SessionManager sm1 = sessionManager("node1.example.com");
		// These two virtual hosts are the ones the refusal text is expected to list, in this
		// order.
		registerComponents(sm1, "example.com", "chat.example.com");
		OnlineUsersCachingStrategy node1 = startNode(sm1, "true");
		OnlineUsersCachingStrategy node2 = startNode(sessionManager("node2.example.com"), "true");
		join(node1, node2);
		login(node1, "alice@example.com", "phone");
		login(node2, "bob@example.com", "laptop");
		login(node2, "bob@example.com", "tablet");

		LicenceChecker.getLicenceChecker("acs").update();

		assertEquals(2, logged.size());
		assertTrue(logged.get(0).contains("activated without a valid license"));
		String refused = logged.get(1);
		assertTrue(refused, refused.contains("defaultVHost=example.com, vhosts=[example.com, chat.example.com]"));
		// clusterNodes=1 matches node 1's single peer, and the user counts are compared as exact
		// text.
		assertTrue(refused, refused.contains("clusterNodes=1, usersOnline=1, usersActive=2"));
		assertTrue(refused, refused.contains("<cmpInfo name=\"vhost-man\""));
	}
}
