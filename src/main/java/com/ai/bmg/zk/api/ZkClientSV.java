package com.ai.bmg.zk.api;

/**
 * Hook for each watched action; BmgZKConfig instantiates implementations through a no-arg
 * constructor.
 */
public interface ZkClientSV {
	
	/**
	 * 处理监听到的action事件时，需要触发的逻辑
	 * 
	 * @param action
	 * @throws Exception
	 */
	public void handle(String action) throws Exception;

}
