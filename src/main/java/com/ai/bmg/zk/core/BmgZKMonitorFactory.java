/*
 * Keeps one process-wide record of the ZooKeeper sub-paths being watched, and drives a
 * BmgZKWatcher for the primary cluster plus, when dual cores are configured, a second one for the
 * backup cluster. The static initializer reads the config once at class load and builds the
 * watchers only when ZooKeeper is enabled; startMonitor, reStartMonitor and refreshMonitor do
 * nothing otherwise. startMonitor starts a path on each watcher and records it in monitorSet and
 * monitorSet_bak. reStartMonitor closes every cache and builds fresh watchers that re-watch the
 * recorded paths, while refreshMonitor closes the recorded paths and forgets them.
 */
package com.ai.bmg.zk.core;

import com.ai.bmg.zk.api.ZkClientMonitor;
import com.ai.bmg.zk.api.ZkClientSV;
import com.ai.bmg.zk.config.BmgZKConfig;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***
 * ZK节点监控工厂
 *
 */
public class BmgZKMonitorFactory implements ZkClientMonitor {

    private static final Log log = LogFactory.getLog(BmgZKMonitorFactory.class);
    /**
     * These flags are assigned only in the static initializer, so a config change after class load
     * is not seen here.
     */
    private static  boolean isZK = false;
    private static boolean isDualCores = false;
    private static String zkRootCatalog = null;
    private static BmgZKMonitorFactory _instance = null;
    private static BmgZKWatcher watcher = null;
    private static BmgZKWatcher watcher_bak = null;
    /**
     * CopyOnWriteArraySet iterators walk a snapshot, so reStartMonitor can add to the set while
     * iterating it without a ConcurrentModificationException, and re-adding a present path is
     * ignored.
     */
    private static Set<String> monitorSet = new CopyOnWriteArraySet<String>();
    private static Set<String> monitorSet_bak = new CopyOnWriteArraySet<String>();


    static {
            _instance = new BmgZKMonitorFactory();
            isZK = BmgZKConfig.isZk();
            isDualCores = BmgZKConfig.isDualCores();
            zkRootCatalog = BmgZKConfig.getZkCatalog();
            if(isZK) {
                if (log.isDebugEnabled()) {
                    log.debug("【业务中台框架】ZK定制点监控允许开启！");
                    log.debug("【业务中台框架】ZK定制点待监控的目录根节点为>>" + zkRootCatalog);
                }
                // Watchers are built only when ZooKeeper is on; otherwise watcher stays null,
                // which is why each method checks isZK before touching it.
                initMonitor();
                if (isDualCores) {
                    // watcher_bak stays null outside dual-core mode, so each use of it is guarded
                    // by isDualCores.
                    initMonitor_bak();
                }
            } else {
                if(log.isDebugEnabled()){
                    log.debug("【业务中台框架】不使用zk服务，相关服务和客户端监控程序不启动！");
                }
            }
        }

    private BmgZKMonitorFactory() {}

    public final static BmgZKMonitorFactory getInstance() {
        return _instance;
    }

    /***
     * 初始化监控器
     */
    private static void initMonitor(){
        ZkClientSV zkClientSV = BmgZKConfig.getZkClientSV();
        // The false flag makes BmgZKWatcher take the primary cluster's client from BmgZKFactory;
        // initMonitor_bak passes true to take the backup client.
        watcher = new BmgZKWatcher(BmgZKFactory.getInstance(),zkClientSV,false);
    }

    /***
     * 初始化备份集群的监控器
     */
    private static void initMonitor_bak(){
        ZkClientSV zkClientSV = BmgZKConfig.getZkClientSV();
        watcher_bak = new BmgZKWatcher(BmgZKFactory.getInstance(),zkClientSV,true);
    }

    /***
     * 重新写入所有监听器,前提是目前已经有监听器存在
     * @throws Exception
     */
    public void reStartMonitor() throws Exception {
        Iterator<String> it;
        String path;
        if(isZK) {
                if(log.isDebugEnabled()) {
                    log.debug("【业务中台框架】检查本地是否有已启动ZK监听...");
                }
                if (isDualCores) {
                    // With nothing recorded there is nothing to rebuild; in dual mode the restart
                    // goes ahead if either set holds a path.
                    if (monitorSet.size() <= 0 && monitorSet_bak.size() <= 0) {
                        if (log.isDebugEnabled()) {
                            log.debug("【业务中台框架】本地不存在已启动ZK监听，无需重启!");
                        }
                        return;
                    }
                } else {
                    if (monitorSet.size() <= 0) {
                        if (log.isDebugEnabled()) {
                            log.debug("【业务中台框架】本地不存在已启动ZK监听，无需重启!");
                        }
                        return;
                    }
                }

                if(log.isDebugEnabled()) {
                    log.debug("【业务中台框架】检查到本地存在ZK监听，先关闭所有监听...");
                }
                // closeAll removes and closes each cache of the old watcher before initMonitor
                // replaces the field, so the old caches are released rather than left running
                // unreferenced.
                watcher.closeAll();
                if (isDualCores) {
                    watcher_bak.closeAll();
                }
                if(log.isDebugEnabled()){
                    log.debug("【业务中台框架】监听关闭成功!");
                    log.debug("【业务中台框架】检查到本地存在ZK监听，准备重启监听...");
                }
                //遍历本地存储监听过的节点
                it = monitorSet.iterator();
                //重新创建监控器
                initMonitor();
                while (it.hasNext()) {
                    path = it.next();
                    if(log.isDebugEnabled()) {
                        log.debug("【业务中台框架】准备重启节点"+path+"监听...");
                    }
                    // The freshly built watcher has an empty cache map, so start creates a new
                    // PathChildrenCache for every recorded path.
                    watcher.start(path);
                    monitorSet.add(path);
                    if(log.isDebugEnabled()) {
                        log.debug("【业务中台框架】节点"+path+"监听重启完毕!");
                    }
                }

                //重启备份集群监控
                if (isDualCores) {
                    //遍历本地存储监听过的节点
                    it = monitorSet_bak.iterator();
                    //重新创建备份集群的监控器
                    initMonitor_bak();
                    while (it.hasNext()) {
                        path = it.next();
                        if(log.isDebugEnabled()){
                            log.debug("【业务中台框架-备份zk集群】准备重启节点"+path+"监听...");
                        }
                        watcher_bak.start(path);
                        monitorSet_bak.add(path);
                        if(log.isDebugEnabled()) {
                            log.debug("【业务中台框架-备份zk集群】节点" + path + "监听重启完毕!");
                        }
                    }
                }
        }

    }

    /***
     * 启动监控
     * @param node
     * @throws Exception
     */
    @Override
    public void startMonitor(String node) throws Exception {
        if(isZK) {
                if(log.isDebugEnabled()) {
                    log.debug("【业务中台框架】检查当前节点"+node+"是否已加入监听...");
                }

                if (isDualCores) {
                    // In dual mode a node found in either set counts as already watched, so
                    // neither cluster gets a second listener for it.
                    if (monitorSet.contains(node) || monitorSet_bak.contains(node)) {
                        if(log.isDebugEnabled()) {
                            log.debug("【业务中台框架】检查到当前节点" + node + "已加入监听，无需启动新的监听器，准备返回!");
                        }
                        return;
                    }
                } else {
                    if (monitorSet.contains(node)) {
                        if(log.isDebugEnabled()) {
                            log.debug("【业务中台框架】检查到当前节点" + node + "已加入监听，无需启动新的监听器，准备返回!");
                        }
                        return;
                    }
                }

                if(log.isDebugEnabled()){
                    log.debug("【业务中台框架】检查当前节点"+node+"未加入监听，准备启动新的节点监听器...");
                }
                // The node is started on the primary and, in dual mode, the backup watcher, and
                // recorded in both sets so reStartMonitor can rebuild both.
                watcher.start(node);
                monitorSet.add(node);
                if (isDualCores) {
                    watcher_bak.start(node);
                    monitorSet_bak.add(node);
                }

                if(log.isDebugEnabled()) {
                    log.debug("【业务中台框架】当前节点" + node + "监听启动完毕!");
                }
            }
    }

    /***
     * 刷新监听集合
     * @throws Exception
     */
    @Override
    public void refreshMonitor() throws Exception {
        Iterator<String> it;
        String path;

        if (isZK) {
                //关闭本地存储监听过的节点
                it = monitorSet.iterator();
                while (it.hasNext()) {
                    path = it.next();
                    // Closes the cache for each recorded path; close returns quietly for a path
                    // the watcher holds no cache for.
                    watcher.close(path);
                }
                // Clearing after closing lets a later startMonitor for the same node start a new
                // listener instead of returning early; the watcher objects themselves are kept.
                monitorSet.clear();

                if (isDualCores) {
                    //关闭备份集群存储监听过的节点
                    it = monitorSet_bak.iterator();
                    while (it.hasNext()) {
                        path = it.next();
                        watcher_bak.close(path);
                    }
                    monitorSet_bak.clear();
                }
        }
    }
}
