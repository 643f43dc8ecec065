package com.ai.bmg.zk.api;

/**
 * Lifecycle contract: startMonitor begins monitoring with a message, refreshMonitor refreshes it.
 */
public interface ZkClientMonitor {
	
	/**
	 * 启动ZK客户端监控
	 * 
	 * @param message
	 * @throws Exception
	 */
	void startMonitor(String message) throws Exception;
	
	/**
	 * 刷新ZK客户端监控
	 * 
	 * @throws Exception
	 */
	void refreshMonitor() throws Exception;

}
