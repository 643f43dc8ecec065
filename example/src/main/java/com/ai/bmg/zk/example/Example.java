/*
 * Starts watching the ext node, then writes through the factory singleton: it sets and changes
 * child values, bumps a counter, writes asynchronously and deletes a child. After a pause it reads
 * the results back with the raw Curator client, building each path from the root catalog.
 */
package com.ai.bmg.zk.example;

import com.ai.bmg.zk.api.ZkClientSV;
import com.ai.bmg.zk.constants.SyncMode;
import com.ai.bmg.zk.core.BmgZKFactory;
import com.ai.bmg.zk.core.BmgZKMonitorFactory;

import org.apache.curator.framework.CuratorFramework;

/**
 * 示例：监听一个节点，注册、计数、异步注册、删除子节点，并读回结果
 */
public class Example {

	/**
	 * 在 application.properties 的 bmg.ZkClientSV.impl 中配置的业务实现类
	 */
	public static class PrintHandler implements ZkClientSV {
		/**
		 * Prints each action the monitor hands in; going by the tests, an action is the name of an
		 * added or changed child, such as a1.
		 */
		public void handle(String action) throws Exception {
			System.out.println("handler: " + action);
		}
	}

	public static void main(String[] args) throws Exception {
		BmgZKFactory zk = BmgZKFactory.getInstance();
		// The watch starts before the writes so that the children added and changed below reach
		// the handler.
		BmgZKMonitorFactory.getInstance().startMonitor("ext");

		zk.registerSubNode("ext", "a1", "v1");
		zk.registerSubNode("ext", "a2", "v2");
		// Writing to an existing child replaces its value, so the read at the end shows
		// v1-changed.
		zk.registerSubNode("ext", "a1", "v1-changed");
		zk.register("counter");
		// Registering without a value counts: in the tests, the first call writes 1 and the second
		// writes 2.
		zk.register("counter");
		zk.register("async", "hello", SyncMode.Async);
		zk.deleteSubNode("ext", "a2");
		// Gives the asynchronous write and the watch events time to finish before the reads.
		Thread.sleep(2000);

		CuratorFramework client = zk.getZkClient();
		String root = zk.getRootCatalog();
		System.out.println("children of ext: " + client.getChildren().forPath(root + "/ext"));
		System.out.println("ext/a1 = " + new String(client.getData().forPath(root + "/ext/a1"), "UTF-8"));
		System.out.println("counter = " + new String(client.getData().forPath(root + "/counter"), "UTF-8"));
		System.out.println("async = " + new String(client.getData().forPath(root + "/async"), "UTF-8"));
		System.exit(0);
	}
}
