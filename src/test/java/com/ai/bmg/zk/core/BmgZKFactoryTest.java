/*
 * Runs the write and watch methods of the two factory singletons against two embedded ZooKeeper
 * servers and checks the resulting state on both clusters. Asserts poll for up to ten seconds,
 * because writes and events can land late. The servers, the singletons and the recorded actions
 * are shared static state across all tests. Each test therefore uses its own node names.
 */
package com.ai.bmg.zk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import com.ai.bmg.zk.api.ZkClientSV;
import com.ai.bmg.zk.constants.SyncMode;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.data.Stat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the factories against two real ZooKeeper servers, as src/test/resources/application.properties
 * names them (dual-core mode, root /bmgtest).
 */
public class BmgZKFactoryTest {

	/** The ZkClientSV named in the test settings: it records every action it is handed. */
	public static class RecordingHandler implements ZkClientSV {
		/**
		 * Copy-on-write, because the watch threads add entries while the test thread counts them.
		 */
		static final List<String> actions = new CopyOnWriteArrayList<String>();

		public void handle(String action) {
			actions.add(action);
		}
	}

	private static TestingServer primary;
	private static TestingServer backup;
	private static BmgZKFactory zk;
	private static BmgZKMonitorFactory monitor;

	@BeforeClass
	public static void startServers() throws Exception {
		// Passing true starts each server at once; the fixed ports must match the settings file.
		primary = new TestingServer(21811, true);
		backup = new TestingServer(21812, true);
		zk = BmgZKFactory.getInstance();
		monitor = BmgZKMonitorFactory.getInstance();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		// Unregisters before the servers close.
		zk.unregister();
		primary.close();
		backup.close();
	}

	/** The node's text, null where it is missing. */
	private static String data(CuratorFramework client, String path) throws Exception {
		String full = zk.getRootCatalog() + "/" + path;
		Stat stat = client.checkExists().forPath(full);
		// Checks existence first, so a missing node gives null instead of an exception.
		return stat == null ? null : new String(client.getData().forPath(full), "UTF-8");
	}

	/** Waits until the node holds the expected text (null: is missing) on the primary and the backup cluster. */
	private static void assertBoth(final String expected, final String path) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String primary = data(zk.getZkClient(), path);
				String backup = data(zk.getZkClient_bak(), path);
				// For null, the node must be missing on both clusters; otherwise both must hold
				// exactly the expected text.
				return expected == null ? primary == null && backup == null
						: expected.equals(primary) && expected.equals(backup);
			}
		});
	}

	private static void waitForActions(final String action, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Collections.frequency(RecordingHandler.actions, action) == count;
			}
		});
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("condition not met in time");
			}
			// Polls every 50 ms; once ten seconds have passed, fail ends the test.
			Thread.sleep(50);
		}
	}

	@Test
	public void registerWithValueCreatesThenChangesOnBothClusters() throws Exception {
		zk.register("value/node", "v1");
		assertBoth("v1", "value/node");
		zk.register("value/node", "v2");
		assertBoth("v2", "value/node");
	}

	@Test
	public void registerCountsAndRejectsNonNumbers() throws Exception {
		zk.register("counter");
		assertBoth("1", "counter");
		zk.register("counter");
		assertBoth("2", "counter");

		zk.register("text", "abc");
		try {
			// A node that holds text cannot be incremented, so the counting call throws
			// NumberFormatException.
			zk.register("text");
			fail("a non-numeric node should not count");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void subNodesAreRegisteredAndDeletedOneByOne() throws Exception {
		zk.registerSubNode("parent", "c1", "val");
		zk.registerSubNode("parent", "c2");
		assertBoth("val", "parent/c1");
		// A child registered without a value starts at 1, just like a counter.
		assertBoth("1", "parent/c2");

		zk.deleteSubNode("parent", "c1");
		assertBoth(null, "parent/c1");
		assertBoth("1", "parent/c2");
	}

	@Test
	public void deleteRemovesNodeAndChildren() throws Exception {
		zk.register("gone/x", "1");
		zk.register("gone/y", "2");
		zk.register("gone/y/deeper", "3");
		// The node is deleted along with its children and grandchildren.
		zk.delete("gone");
		assertBoth(null, "gone");
	}

	@Test
	public void asyncCallsReachTheSameEndState() throws Exception {
		zk.register("async/value", "v", SyncMode.Async);
		assertBoth("v", "async/value");
		// calls in a row each keep their own path and value
		for (int i = 0; i < 10; i++) {
			zk.register("async/n" + i, "v" + i, SyncMode.Async);
		}
		for (int i = 0; i < 10; i++) {
			assertBoth("v" + i, "async/n" + i);
		}
		zk.register("async/counter", SyncMode.Async);
		assertBoth("1", "async/counter");
		zk.register("async/counter", SyncMode.Async);
		assertBoth("2", "async/counter");
		zk.delete("async", SyncMode.Async);
		assertBoth(null, "async");
	}

	@Test
	public void emptyPathOrValueCreatesNothing() throws Exception {
		zk.register("", "v");
		zk.register("empty", "");
		zk.register("");
		// None of the three calls may create the node empty.
		assertBoth(null, "empty");
	}

	@Test
	public void monitorHandsAddedAndChangedChildrenOnceFromEachCluster() throws Exception {
		monitor.startMonitor("watched");
		// Starting the same watch twice must not double the events.
		monitor.startMonitor("watched");
		zk.registerSubNode("watched", "w1", "a");
		// Two actions per change, one from each cluster's watch.
		waitForActions("w1", 2);
		zk.registerSubNode("watched", "w1", "b");
		waitForActions("w1", 4);
		Thread.sleep(500);
		// Waits a little longer, then checks that no late duplicate events arrived.
		assertEquals(4, Collections.frequency(RecordingHandler.actions, "w1"));
	}

	@Test
	public void refreshMonitorStopsTheEvents() throws Exception {
		monitor.startMonitor("refreshed");
		zk.registerSubNode("refreshed", "r1", "a");
		waitForActions("r1", 2);
		// After the refresh, neither the change to r1 nor the new child r2 may reach the handler.
		monitor.refreshMonitor();
		zk.registerSubNode("refreshed", "r1", "b");
		zk.registerSubNode("refreshed", "r2", "a");
		Thread.sleep(500);
		assertEquals(2, Collections.frequency(RecordingHandler.actions, "r1"));
		assertEquals(0, Collections.frequency(RecordingHandler.actions, "r2"));
	}

	@Test
	public void reinitBuildsNewClientsAndRestartsMonitors() throws Exception {
		monitor.startMonitor("rewatched");
		CuratorFramework oldClient = zk.getZkClient();
		CuratorFramework oldBackup = zk.getZkClient_bak();
		// Reinitializing must replace both clients and restart the watches on the new ones, as the
		// event for n1 shows.
		zk.reinit();
		assertNotSame(oldClient, zk.getZkClient());
		assertNotSame(oldBackup, zk.getZkClient_bak());

		zk.registerSubNode("rewatched", "n1", "a");
		waitForActions("n1", 2);
	}

	@Test
	public void lostSessionReconnects() throws Exception {
		final CuratorFramework oldClient = zk.getZkClient();
		final CuratorFramework oldBackup = zk.getZkClient_bak();
		// Expires only the primary's session; the factory is expected to rebuild both clients.
		oldClient.getZookeeperClient().getZooKeeper().getTestable().injectSessionExpiration();
		// the reconnect runs on Curator's thread: retry until it has built both clients and a write goes through
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Retries until both client references have changed, not just one.
				if (zk.getZkClient() == oldClient || zk.getZkClient_bak() == oldBackup) {
					return false;
				}
				try {
					zk.register("after/lost", "ok");
					return true;
				} catch (Exception e) {
					return false;
				}
			}
		});
		assertBoth("ok", "after/lost");
	}
}
