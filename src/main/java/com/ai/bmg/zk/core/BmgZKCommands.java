/*
 * Runs ZooKeeper node operations through a Curator client, with every path taken relative to a
 * fixed root. Missing ancestors are created recursively, and register(String) treats a node's data
 * as a counter. The class can also run as a Runnable: setMethod stores a reflected method and its
 * arguments in fields, and run later invokes that method on this same instance. Each run uses
 * whatever setMethod stored last.
 */
package com.ai.bmg.zk.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

/**
 * 业务中台ZK框架组件
 * 
 *
 */
public class BmgZKCommands implements Runnable {
	
	private static final Log log = LogFactory.getLog(BmgZKCommands.class);
	
	/**
	 * ZK客户端长连接
	 */
	private CuratorFramework client;
	
	/**
	 * ZK根节点
	 */
	private String zkRootCatalog;
	
	/**
	 * Must be set through setMethod before run, because run calls getName outside its try block.
	 */
	private Method method;
	private String path;
	private String value;
	
	public BmgZKCommands(CuratorFramework client, String zkRootCatalog) {
		this.client = client;
		this.zkRootCatalog = zkRootCatalog;
	}
	
	public void setMethod(Method method, String path, String value) {
		this.method = method;
		this.path = path;
		this.value = value;
	}
	
	public void registerRoot() throws Exception {
		Stat stat = client.checkExists().forPath(zkRootCatalog);
		if(null == stat) {
			this.createNode(zkRootCatalog, "业务中台根节点");
		}
	}
	
	private void createNode(String nodePath, String value) throws Exception {
		if(log.isDebugEnabled()) {
			log.debug("【业务中台ZK框架】准备创建zk节点" + nodePath);
		}
		// For "/bmg" the index is 0, so the node is created directly; for "/bmg/a/b" it is 7,
		// giving the parent "/bmg/a".
		int lastSlantingIndex = nodePath.lastIndexOf("/");
		if(0 == lastSlantingIndex) {
			if(log.isDebugEnabled()) {
				log.debug("【业务中台ZK框架】准备注册zk根节点" + nodePath);
			}
			client.create().withMode(CreateMode.PERSISTENT).withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE).forPath(nodePath, value.getBytes());
			
			if(log.isDebugEnabled()) {
				log.debug("【业务中台ZK框架】zk根节点" + nodePath + "注册完毕");
			}
			return;
		}
		
		if(log.isDebugEnabled()) {
			log.debug("【业务中台ZK框架】zk节点" + nodePath + "不存在，先检查并创建父类节点...");
		}
		
		String pNode = nodePath.substring(0, lastSlantingIndex);
		Stat stat = client.checkExists().forPath(pNode);
		if(null == stat) {
			// Missing ancestors are created with the same value as the leaf, so
			// createNode("/r/a/b","x") leaves "/r/a" holding "x" as well.
			this.createNode(pNode, value);
		}
		// The default of "1" applies only after the parents exist, and only to nodes below the top
		// level.
		if(StringUtils.isEmpty(value)) {
			value = "1";
		}
		client.create().withMode(CreateMode.PERSISTENT).withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE).forPath(nodePath, value.getBytes());
		
		if(log.isDebugEnabled()) {
			log.debug("【业务中台ZK框架】zk节点" + nodePath + "注册完毕");
		}
	}
	
	public void register(String path, String value) throws Exception {
		// Empty input is logged and ignored, with no exception thrown.
		if(StringUtils.isEmpty(path) || StringUtils.isEmpty(value)) {
			log.error("【业务中台框架】注册节点入参path和value都不能为空");
			return;
		}
		
		String newPath = zkRootCatalog + "/" + path;
		Stat stat = client.checkExists().forPath(newPath);
		if(null == stat) {
			this.createNode(newPath, value);
		} else {
			client.setData().forPath(newPath, value.getBytes());
		}
	}
	
	public void register(String path) throws Exception {
		if(StringUtils.isEmpty(path)) {
			log.error("【业务中台框架】注册节点入参path不能为空");
			return;
		}
		String newPath = zkRootCatalog + "/" + path;
		
		if(log.isDebugEnabled()) {
			log.debug("【业务中台框架】准备注册或修改节点" + newPath + "...");
		}
		
		Stat stat = client.checkExists().forPath(newPath);
		if(null == stat) {
			//节点不存在
			createNode(newPath, "1");
			
		} else {
			//节点存在，值加1
			String value = new String(client.getData().forPath(newPath));
			
			if(log.isDebugEnabled()) {
				log.debug("【业务中台框架】节点" + newPath + "已经存在，准备刷新节点...");
				log.debug("【业务中台框架】节点" + newPath + "刷新前的值为" + value);
			}
			
			// The stored data must parse as an integer, or a NumberFormatException propagates; for
			// example "3" is rewritten as "4".
			Integer valueInt = Integer.valueOf(value)+1;
			client.setData().forPath(newPath, String.valueOf(valueInt).getBytes());

			if(log.isDebugEnabled()) {
				log.debug("【业务中台框架】节点" + newPath + "刷新完毕，更新后的值为" + valueInt);
			}
		}
		
	}
	
	public void delete(String path) throws Exception {
		if(StringUtils.isEmpty(path)) {
			log.error("【业务中台框架】注册节点入参path不能为空");
			return;
		}
		String newPath = zkRootCatalog + "/" + path;
		Stat stat = client.checkExists().forPath(newPath);
		// If the path is absent, nothing is deleted; otherwise each child subtree is removed
		// before the node itself.
		if(null != stat) {
			//删除所有子节点
			List<String> list = client.getChildren().forPath(newPath);
			if(null != list && list.size()>0) {
				for(String subNode:list) {
					client.delete().deletingChildrenIfNeeded().forPath(newPath + "/" + subNode);
				}
			}
			client.delete().forPath(newPath);
		}
	}

	@Override
	public void run() {
		String name = this.method.getName();
		try {
			// An empty or null value selects the one-argument call, so register(String) bumps a
			// counter, while a non-empty value calls the (path, value) form; a method whose
			// parameters do not match fails with IllegalArgumentException.
			if(StringUtils.isEmpty(value)) {
				this.method.invoke(this, path);
			} else {
				this.method.invoke(this, path, value);
			}
		} catch (IllegalAccessException e) {
			// Exceptions thrown by the invoked method arrive wrapped as InvocationTargetException
			// and are only logged; run never rethrows them.
			log.error("【业务中台框架】异步执行方法[" + name + "]操作zk路径[" + path + "]失败>" + e);
		} catch (IllegalArgumentException e) {
			log.error("【业务中台框架】异步执行方法[" + name + "]操作zk路径[" + path + "]失败>" + e);
		} catch (InvocationTargetException e) {
			log.error("【业务中台框架】异步执行方法[" + name + "]操作zk路径[" + path + "]失败>" + e);
		}
		
	}

}
