/*
 * Wraps one Curator client with a map from sub-path to PathChildrenCache, so each path under the
 * root catalog has at most one live cache per watcher. start builds a cache on rootPath/subPath
 * whose listener, on a child being added or updated, passes the child's last path segment to the
 * ZkClientSV handler; removals are ignored. close and closeAll remove entries from the map as they
 * close them, which lets start create a new cache for that sub-path later. The client, primary or
 * backup, is fixed in the constructor.
 */
package com.ai.bmg.zk.core;

import com.ai.bmg.zk.api.ZkClientSV;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.utils.ZKPaths;

/**
 * ZK节点监听器核心类 提供节点监听能力
 */
public class BmgZKWatcher {

    private static transient Log log = LogFactory.getLog(BmgZKWatcher.class);
    private CuratorFramework client;
    private String rootPath;
    private ZkClientSV sv;
    private ConcurrentMap<String, PathChildrenCache> cacheMap;

    public BmgZKWatcher(BmgZKFactory factory, ZkClientSV zkClientSV ,Boolean isBakCore){
        if(isBakCore){
            client = factory.getZkClient_bak();
        }else{
            client = factory.getZkClient();
        }
        // Both primary and backup watchers use the same root catalog, so the two clusters are
        // watched at the same relative paths.
        this.rootPath = factory.getRootCatalog();
        this.sv = zkClientSV;
        cacheMap = new ConcurrentHashMap<String, PathChildrenCache>();
    }

    /***
     * 获取新的监听器
     * @return listener
     */
    private PathChildrenCacheListener getNewCacheListener(){
        return new PathChildrenCacheListener() {
            public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
                switch (event.getType()) {
                    case CHILD_ADDED:
                        // getNodeFromPath keeps only the last segment: with rootPath "/root" and
                        // subPath "a", a child event on "/root/a/b" hands "b" to the handler, not
                        // the full path.
                        String addPath = ZKPaths.getNodeFromPath(event.getData().getPath());
                        if(log.isDebugEnabled()) {
                            log.debug("【业务中台框架】子节点<" + addPath + ">发生新增事件，准备进行本地化操作...");
                        }
                        // Without a handler, events are only logged.
                        if(null!=sv){
                            sv.handle(addPath);
                        }
                        if(log.isDebugEnabled()) {
                            log.debug("【业务中台框架】子节点<" + addPath + ">新增事件，本地化操作结束!");
                        }
                        break;
                    case CHILD_UPDATED:
                        String modPath = ZKPaths.getNodeFromPath(event.getData().getPath());
                        if(log.isDebugEnabled()) {
                            log.debug("【业务中台框架】子节点<" + modPath + ">发生修改事件，准备进行本地化操作...");
                        }
                        if(null!=sv){
                            sv.handle(modPath);
                        }
                        if(log.isDebugEnabled()) {
                            log.debug("【业务中台框架】子节点<" + modPath + ">修改事件，本地化操作结束!");
                        }
                        break;
                    //删除事件不处理
                    default:
                        break;
                }
            }
        };
    }

    /***
     * 启动单个节点监听
     * @param subPath 相对于节点树根节点的相对路径
     */
    public void start(String subPath)  {
        // A fast path only; two callers may both pass this check, which putIfAbsent below settles.
        if(cacheMap.containsKey(subPath)){
            if(log.isDebugEnabled()) {
                log.debug("【业务中台框架】节点<" + subPath + ">监听器已启动，无需重复启动，现在返回!");
            }
            return;
        }
        String monitorNode = rootPath+"/"+subPath;
        // The false flag tells Curator not to keep node data in the cache; the listener reads only
        // the event path.
        final PathChildrenCache cache = new PathChildrenCache(client, monitorNode, false);
        try{
            cache.getListenable().addListener(this.getNewCacheListener());
            // BUILD_INITIAL_CACHE loads the existing children before returning, and Curator posts
            // no CHILD_ADDED events for children present at start, so only later changes reach the
            // handler.
            cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
            // The cache is recorded only after a successful start, so a failed start can be
            // retried with the same subPath. A cache that loses the race for the subPath is closed.
            if(cacheMap.putIfAbsent(subPath,cache)!=null){
                cache.close();
            }
        }catch (Exception e){
            // The exception does not reach the caller; the cache is closed quietly and nothing is
            // put in the map.
            log.error("【业务中台框架】zk节点监听启动失败>"+e);
            CloseableUtils.closeQuietly(cache);
        }
    }

    /***
     * 关闭监听
     * @param subPath
     * @throws IOException
     */
    public void close(String subPath) throws IOException {
        // The entry is removed before closing, so it is gone from the map even if close throws; an
        // unknown subPath returns without error.
        PathChildrenCache cache = cacheMap.remove(subPath);
        if(cache == null){
            return;
        }
        try{
            cache.close();
        }catch(IOException e){
            log.error("【业务中台框架】zk节点监听关闭失败>"+e);
            throw e;
        }
    }

    /***
     * 关闭所有监听
     * @throws IOException
     */
    public void closeAll() throws IOException {
        // Each entry is removed as it is closed, so start can watch that subPath again. The first
        // IOException stops the loop before the remaining caches are closed.
        Set<String> keys = cacheMap.keySet();
        // The keySet of a ConcurrentHashMap is weakly consistent, so removing entries while
        // iterating it is allowed.
        for(String key : keys){
            try{
                cacheMap.remove(key).close();
            }catch(IOException e){
                log.error("【业务中台框架】zk节点监听关闭失败>"+e);
                throw e;
            }
        }
    }
}
