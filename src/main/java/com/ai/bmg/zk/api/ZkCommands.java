package com.ai.bmg.zk.api;

import com.ai.bmg.zk.constants.SyncMode;

/**
 * ZK命令
 * 
 *
 */
public interface ZkCommands {
	
	/**
	 * 注册或修改一个节点的值
	 *
	 * @param path 节点路径
	 * @param value 默认为1
	 * @throws Exception
	 */
	void register(String path, String value) throws Exception;
	
	/**
	 * 注册或更新一个节点
	 *
	 * @param path 节点路径
	 * @throws Exception
	 */
	void register(String path) throws Exception;
	
	/**
	 * 直接删除一个节点，递归所有子节点删除
	 *
	 * @param path
	 * @throws Exception
	 */
	void delete(String path) throws Exception;
	
	/**
	 * 注册一个ZK根节点下面的子节点
	 *
	 * @param path
	 * @throws Exception
	 */
	void registerSubNode(String path, String subNode, String value) throws Exception;
    
    /**
     * 注册一个ZK根节点下面的子节点
     *
     * @param path
     * @throws Exception
     */
    void registerSubNode(String path, String subNode) throws Exception;
    
    /**
     * 删除一个ZK根节点下面的子节点
     *
     * @param path
     * @throws Exception
     */
    void deleteSubNode(String path, String subNode) throws Exception;

    /**
     * 注册或修改一个节点的值
     *
     * @param path 节点路径
     * @param value 默认为1
     * @param mode 同步mode
     * @throws Exception
     */
    void register(String path, String value, SyncMode mode) throws Exception;

    /**
     * 注册或更新一个节点
     *
     * @param path 节点路径
     * @param mode 同步mode
     * @throws Exception
     */
    void register(String path, SyncMode mode) throws Exception;

    /**
     * 直接删除一个节点，递归所有子节点删除
     *
     * @param path
     * @param mode 同步mode
     * @throws Exception
     */
    void delete(String path, SyncMode mode) throws Exception;

    /**
     * 注册一个ZK根节点下面的子节点
     *
     * @param path
     * @param value
     * @param mode 同步mode
     * @throws Exception
     */
    void registerSubNode(String path, String subNode, String value, SyncMode mode) throws Exception;
    
    /**
     * 注册一个ZK根节点下面的子节点
     *
     * @param path
     * @param mode 同步mode
     * @throws Exception
     */
    void registerSubNode(String path, String subNode, SyncMode mode) throws Exception;
    
    /**
     * 删除一个ZK根节点下面的子节点
     *
     * @param path
     * @param mode 同步mode
     * @throws Exception
     */
    void deleteSubNode(String path, String subNode, SyncMode mode) throws Exception;
	
}
