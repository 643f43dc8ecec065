package com.ai.bmg.zk.constants;

/**
 * 同步mode
 * 
 * Sync Or Async
 * 
 *
 */
public enum SyncMode {
    /**
     * Chooses synchronous or asynchronous execution of a ZkCommands operation.
     */
    Sync, Async;
}
