/*
 * Curator connection-state listener that releases a shared CountDownLatch when the client first
 * connects, so a caller waiting on it can proceed. When the session is reported lost, it asks the
 * BmgZKFactory singleton to reinitialise synchronously on the listener thread. Every other state
 * is ignored.
 */
package com.ai.bmg.zk.core;

import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;

/***
 * 客户端同步服务器的连接监听器
 */
public class ZkConnectionListener implements ConnectionStateListener{

    private final static Log log = LogFactory.getLog(ZkConnectionListener.class);
    private CountDownLatch count;

    public ZkConnectionListener(CountDownLatch count){
        this.count = count;
    }

    public void stateChanged(CuratorFramework client, ConnectionState newState) {

        if(newState == ConnectionState.CONNECTED){
            if(log.isDebugEnabled()){
                log.debug("【业务中台框架】ZK客户端连接服务成功...");
            }
            // Each CONNECTED event lowers the latch by one until it reaches zero; Curator reports
            // later reconnects as RECONNECTED, which this method ignores.
            if(count.getCount()>0){
                count.countDown();
            }
        }else if(newState == ConnectionState.LOST){
            if(log.isDebugEnabled()){
                log.debug("【业务中台框架】ZK客户端和服务断开，准备重启连接...");
            }
            //重连服务
            BmgZKFactory.getInstance().reinit();
            if(log.isDebugEnabled()){
                log.debug("【业务中台框架】ZK客户端和服务端连接完毕");
            }
        }
    }
}
