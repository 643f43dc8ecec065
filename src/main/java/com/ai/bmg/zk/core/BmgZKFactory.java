/*
 * Wraps one or two Curator ZooKeeper clients in a single shared instance, so callers register and
 * delete nodes without handling connections. A static initializer reads the configuration once.
 * When ZK use is enabled, it connects the primary client and, in dual-cluster mode, a backup
 * client, each paired with a BmgZKCommands object that uses the same root catalog. Sync operations
 * run on the primary commands object and then repeat on the backup when dual clusters are enabled.
 * Async operations take a reflected method from a shared map and run it on new threads. When ZK is
 * disabled, every register and delete method does nothing.
 */
package com.ai.bmg.zk.core;

import com.ai.bmg.zk.api.ZkCommands;
import com.ai.bmg.zk.config.BmgZKConfig;
import com.ai.bmg.zk.constants.SyncMode;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;

public class BmgZKFactory  implements ZkCommands {

	private static final Log log= LogFactory.getLog(BmgZKFactory.class);
	//是否使用zk服务
	private static boolean isZK=false;
	//是否启用双集群支持
	private static boolean isDualCores=false;
	//zk服务器连接地址
	private static String zkServers=null;
	/**
	 * Backup connect string, read only in dual-cluster mode and otherwise left null.
	 */
	private static String zkServers_bak=null;
	
	//客户端操作对象初始化时已经创建好的根节点目录名称
	private static String zkRootCatalog=null;
	
	/**
	 * Created first in the static block, so getInstance returns it even when the ZK connection
	 * fails.
	 */
	private static BmgZKFactory _instance=null;
	private static BmgZKCommands _zkCommands=null;
	private static BmgZKCommands _zkCommands_bak=null;
	private static CuratorFramework _zkClient=null;
	private static CuratorFramework _zkClient_bak=null;
	/**
	 * Each init method replaces its latch with a fresh one, so a reconnect from reinit never waits
	 * on a latch that has already counted down.
	 */
	private static CountDownLatch countDownLatch=new CountDownLatch(1);
	private static CountDownLatch countDownLatch_bak=new CountDownLatch(1);
	private static ConnectionStateListener clientListener=null;
	private static ConnectionStateListener clientListener_bak=null;
	
	//用于反射调用BmgZKCommands相关方法
	private static Map<String,Method> methodMap=new HashMap<String,Method>();
	
	/**
	 * Keys for methodMap are built by joining these strings: "register1" is the one-argument
	 * register, "register2" the two-argument one, and "delete" the one-argument delete.
	 */
	private static String zkCommandRegisterName="register";
	private static String one="1";
	private static String two="2";
	private static String zkCommandDeleteName="delete";
	/**
	 * Configuration is read before any connection is attempted, and init failures are only logged,
	 * so class loading still completes.
	 */
	static
	{			
		_instance=new BmgZKFactory();
		
		isZK=BmgZKConfig.isZk();
		isDualCores=BmgZKConfig.isDualCores();
		zkServers=BmgZKConfig.getZkServers();
		// The backup address is needed only in dual-cluster mode, so it is fetched only then.
		if(isDualCores)
			zkServers_bak=BmgZKConfig.getZkServers_bak();
		zkRootCatalog=BmgZKConfig.getZkCatalog();
		
		if(isZK){
			if(log.isDebugEnabled())
				log.debug("【业务中台框架】允许使用ZK服务！");
			
			try{
				// The backup is initialized only if the primary init returned without throwing,
				// since both calls share one try block.
				initZkClient();
				if(isDualCores)
					initZkClient_bak();
			}catch(Exception e){
				log.error("【业务中台框架】zk客户端连接初始化失败>"+e);
			}
			
		}else
			if(log.isDebugEnabled())
				log.debug("【业务中台框架】不使用ZK服务，相关服务和客户端监控程序不启动！");		
	}
	
	public static BmgZKFactory getInstance()
	{
		return _instance;
	}
	
	/**
	 * 初始化zk客户端连接
	 * @throws Exception
	 */
	public static void initZkClient() throws Exception
	{
		if(log.isDebugEnabled())
			log.debug("【业务中台框架】开始启动zk客户端连接....");
			
		//创建回话连接
		_zkClient=CuratorFrameworkFactory.builder()
				.connectString(zkServers)
				.sessionTimeoutMs(10000)
				.retryPolicy(new RetryNTimes(5, 5000))
				.build();
		// The client built above uses a 10000 ms session timeout and retries up to 5 times, 5000
		// ms apart; start and the wait below must follow listener registration so the connected
		// event is not missed.
		countDownLatch=new CountDownLatch(1);
		clientListener=new ZkConnectionListener(countDownLatch);
		_zkClient.getConnectionStateListenable().addListener(clientListener);		
		_zkClient.start();
		countDownLatch.await();//阻塞主程序，等待zk连接；zk回调connected方法后，解放countDownLatch
		
		if(log.isDebugEnabled())
			log.debug("【业务中台框架】zk客户端连接成功!");

		// Any failure in the method lookups, the commands object or the root node is logged and
		// swallowed, so the caller sees success once the connection is up.
		try{
			if(log.isDebugEnabled())
				log.debug("【业务中台框架】初始化客户端操作对象，并创建根节点"+zkRootCatalog+"...");	
			
			Method registerMethod1=BmgZKCommands.class.getDeclaredMethod(zkCommandRegisterName, String.class);
			Method registerMethod2=BmgZKCommands.class.getDeclaredMethod(zkCommandRegisterName,String.class,String.class);
			Method deleteMethod=BmgZKCommands.class.getDeclaredMethod(zkCommandDeleteName, String.class);
			// The async paths depend on these entries, since they fetch methods by key instead of
			// calling BmgZKCommands directly.
			methodMap.put(zkCommandRegisterName+one, registerMethod1);
			methodMap.put(zkCommandRegisterName+two, registerMethod2);
			methodMap.put(zkCommandDeleteName, deleteMethod);

			//客户端操作对象初始化
			_zkCommands=new BmgZKCommands(_zkClient,zkRootCatalog);
			//创建根节点
			_zkCommands.registerRoot();
			
			if(log.isDebugEnabled()){
				log.debug("【业务中台框架】初始化客户端操作对象实例化完毕!");
				log.debug("【业务中台框架】根节点"+zkRootCatalog+"注册完毕!");
			}	
			
		}catch(Exception e){
			log.error("【业务中台框架】初始化客户端失败>"+e);
		}
	}
	
	/**
	 * 双中心集群时bak客户端初始化
	 * @throws Exception
	 */
	public static void initZkClient_bak() throws Exception
	{
		if(log.isDebugEnabled())
			log.debug("【业务中台框架-备份zk集群】开始启动zk客户端连接....");
		//创建回话连接
		_zkClient_bak=CuratorFrameworkFactory.builder()
				.connectString(zkServers_bak)
				.sessionTimeoutMs(10000)
				.retryPolicy(new RetryNTimes(5, 5000))
				.build();
		// Mirrors the primary setup with the backup address, its own latch and its own listener,
		// but registers the same root catalog.
		countDownLatch_bak=new CountDownLatch(1);
		clientListener_bak=new ZkConnectionListener(countDownLatch_bak);
		_zkClient_bak.getConnectionStateListenable().addListener(clientListener_bak);		
		_zkClient_bak.start();
		countDownLatch_bak.await();//阻塞主程序，等待zk连接；zk回调connected方法后，解放countDownLatch
		
		if(log.isDebugEnabled())
			log.debug("【业务中台框架-备份zk集群】zk客户端连接成功!");
		try{
			
			if(log.isDebugEnabled())
				log.debug("【业务中台框架-备份zk集群】初始化客户端操作对象，并创建根节点"+zkRootCatalog+"...");	
			
			Method registerMethod1=BmgZKCommands.class.getDeclaredMethod(zkCommandRegisterName, String.class);
			Method registerMethod2=BmgZKCommands.class.getDeclaredMethod(zkCommandRegisterName,String.class,String.class);
			Method deleteMethod=BmgZKCommands.class.getDeclaredMethod(zkCommandDeleteName, String.class);
			// Putting the same keys again replaces them with equal Method objects, so the map
			// contents do not depend on how many clusters were initialized.
			methodMap.put(zkCommandRegisterName+one, registerMethod1);
			methodMap.put(zkCommandRegisterName+two, registerMethod2);
			methodMap.put(zkCommandDeleteName, deleteMethod);

			
			//客户端操作对象初始化
			_zkCommands_bak=new BmgZKCommands(_zkClient_bak,zkRootCatalog);
			//创建根节点
			_zkCommands_bak.registerRoot();
			
			if(log.isDebugEnabled())
			{
				log.debug("【业务中台框架-备份zk集群】初始化客户端操作对象实例化完毕!");
				log.debug("【业务中台框架-备份zk集群】根节点"+zkRootCatalog+"注册完毕!");	
			}	
			
		}catch(Exception e){
			log.error("【业务中台框架-备份zk集群】初始化客户端失败>"+e);
		}
	}

	/**
	 * Returns null after unregister until a client is built again.
	 */
	public CuratorFramework getZkClient()
	{
		return _zkClient;
	}
	
	public CuratorFramework getZkClient_bak()
	{
		return _zkClient_bak;
	}
	
	/**
	 * 关闭客户端连接
	 */
	public void unregister()
	{
		// The primary client closes first, and the backup only in dual-cluster mode; nulling the
		// fields makes a repeated call do nothing.
		try{
			if(_zkClient!=null){
				_zkClient.close();
				_zkClient=null;
			}
			if(isDualCores)
				if(_zkClient_bak!=null){
					_zkClient_bak.close();
					_zkClient_bak=null;
				}
		}catch(Exception e){
			log.error("【业务中台框架】客户端操作对象关闭失败>"+e);
		}
	}
	
	/**
	 * 重建zk客户端连接
	 */
	public void reinit()
	{
		try{
			// Closing first lets the init methods build fresh clients and latches instead of
			// adding to the old ones.
			unregister();//先关闭连接
			initZkClient();
			if(isDualCores)
				initZkClient_bak();
			
			// The monitor restarts only after both clients have been rebuilt; any exception before
			// it skips the restart and is logged.
			BmgZKMonitorFactory.getInstance().reStartMonitor();
		}catch(Exception e){
			log.error("【业务中台框架】ZK客户端连接重启失败>"+e);
		}
	}
	
	/**
	 * Deletes from the primary first, so an exception there stops the call before the backup is
	 * touched.
	 */
	@Override
	public void delete(String path) throws Exception {
		if(isZK){
			if(log.isDebugEnabled())
				log.debug("【业务中台框架】准备删除节点<"+path+">...");
			_zkCommands.delete(path);
			if(isDualCores)
				_zkCommands_bak.delete(path);
			if(log.isDebugEnabled())
				log.debug("【业务中台框架】删除节点<"+path+">完毕!");
		}
		
	}

	public void register(String path, String value) throws Exception {
		// Shorthand for the sync path; the same applies to the one-argument register below.
		register(path, value,SyncMode.Sync);
	}

	public void register(String path) throws Exception {
		register(path, SyncMode.Sync);
	}

	//注册子节点
	public void registerSubNode(String path, String subNode,String value) throws Exception {
		// The child path is joined with a slash, so path "/a" and subNode "b" give "/a/b".
		register(path+"/"+subNode,value);
		
	}	
	//注册子节点
	public void registerSubNode(String path, String subNode) throws Exception {
		register(path+"/"+subNode);
		
	}	
	
	public void deleteSubNode(String path, String subNode) throws Exception {
		delete(path+"/"+subNode);
		
	}	
	
	public void register(String path, String value,SyncMode mode) throws Exception {
		if(isZK){
			// Async mode uses the "register2" entry and returns as soon as the threads start;
			// otherwise the primary and then the backup are written in the calling thread.
			if(SyncMode.Async.equals(mode)){
				Method method=methodMap.get(zkCommandRegisterName+two);
				asyncRun(method, path, value);			
			}else{
				if(log.isDebugEnabled())
					log.debug("【业务中台框架】准备注册节点<"+path+">，节点值为<"+value+">...");
				_zkCommands.register(path, value);
				if(isDualCores)
					_zkCommands_bak.register(path, value);
				if(log.isDebugEnabled())
					log.debug("【业务中台框架】节点<"+path+">，节点值<"+value+">注册完毕!");
			}			
		}		
	}
	
	public void register(String path,SyncMode mode) throws Exception {
		if(isZK){
			if(SyncMode.Async.equals(mode)){
				// The one-argument method gets null for the value, which asyncRun passes on to
				// setMethod unchanged.
				Method method=methodMap.get(zkCommandRegisterName+one);
				asyncRun(method, path, null);
				
			}else{
				if(log.isDebugEnabled())
					log.debug("【业务中台框架】准备注册节点<"+path+">...");
				_zkCommands.register(path);
				if(isDualCores)
					_zkCommands_bak.register(path);
				if(log.isDebugEnabled())
					log.debug("【业务中台框架】节点<"+path+">注册完毕!");
			}			
		}		
	}

	public void delete(String path,SyncMode mode) throws Exception {
		if(isZK){
			if(SyncMode.Async.equals(mode)){
				// Both modes reach the same one-argument delete, either by reflection on new
				// threads or through the sync delete above.
				Method method=methodMap.get(zkCommandDeleteName);
				asyncRun(method, path, null);
				
			}else{
				//执行同步操作
				delete(path);
			}
		}		
	}

	public void registerSubNode(String path, String subNode, String value,SyncMode mode) throws Exception {
		if(isZK){
			if(SyncMode.Async.equals(mode)){
				Method method=methodMap.get(zkCommandRegisterName+two);
				// The child path is joined before the async dispatch, so the reflected method sees
				// the full path.
				asyncRun(method, path+"/"+subNode,value);
				
			}else{
				//执行同步操作
				register(path+"/"+subNode,value);
			}
		}		
		
	}

	public void registerSubNode(String path, String subNode, SyncMode mode) throws Exception {
		if(isZK){
			if(SyncMode.Async.equals(mode)){
				Method method=methodMap.get(zkCommandRegisterName+one);
				// Like the valued variant, but uses the "register1" entry with no value.
				asyncRun(method, path+"/"+subNode,null);
				
			}else{
				//执行同步操作
				register(path+"/"+subNode);
			}
		}		
		
	}

	public void deleteSubNode(String path, String subNode, SyncMode mode) throws Exception {
		if(isZK){
			if(SyncMode.Async.equals(mode)){
				Method method=methodMap.get(zkCommandDeleteName);
				// Uses the "delete" entry on the joined child path.
				asyncRun(method, path+"/"+subNode,null);
				
			}else{
				//执行同步操作
				delete(path+"/"+subNode);
			}
		}		
		
	}
	
	/**
	 * 提交异步任务并执行
	 * @param method:操作zk的反射方法
	 * @param path:节点路径
	 * @param value:zk节点具体值
	 */
	private void asyncRun(Method method,String path,String value)
	{
		// Each call is stored on a command object of its own, which then runs as a Runnable on a new
		// thread. Errors there never reach this caller.
		BmgZKCommands task=new BmgZKCommands(_zkClient,zkRootCatalog);
		// The method and arguments are stored on the task so that its run can invoke them against
		// this client.
		task.setMethod(method, path, value);
		new Thread(task).start();
		
		// The backup task gets its own commands object and thread and is bound to the backup
		// client, so the two clusters are written independently.
		if(isDualCores){
			BmgZKCommands task_bak=new BmgZKCommands(_zkClient_bak,zkRootCatalog);
			task_bak.setMethod(method, path, value);
			new Thread(task_bak).start();
		}
	}
	
	public String getRootCatalog()
	{
		return zkRootCatalog;
	}


}
