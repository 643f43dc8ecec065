package com.ai.bmg.zk.api;

/**
 * Lifecycle contract: startMonitor begins monitoring a node, refreshMonitor refreshes it.
 */
public interface ZkClientMonitor {
	
	/**
	 * 启动ZK客户端监控
	 * 
	 * @param node
	 * @throws Exception
	 */
	void startMonitor(String node) throws Exception;
	
	/**
	 * 刷新ZK客户端监控
	 * 
	 * @throws Exception
	 */
	void refreshMonitor() throws Exception;

}
