/*
 * Loads application.properties once, in a static initializer, into a shared Properties object,
 * trying the system class loader first and this class's own loader second. Each static getter then
 * reads one key from that object on every call, so all of them see the same values. getZkClientSV
 * also turns the configured class name into a new instance by reflection.
 */
package com.ai.bmg.zk.config;

import com.ai.bmg.zk.api.ZkClientSV;

import java.io.InputStream;
import java.net.URLClassLoader;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BmgZKConfig {
	
	private static final Log log = LogFactory.getLog(BmgZKConfig.class);
	
	private static final String _file = "application.properties";
	
	private static Properties pro = new Properties();
	
	static{
		// Any exception here triggers the fallback below, including a ClassCastException from the
		// cast or an exception from load when the resource is absent and the stream is null.
		try {
			URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
            InputStream in = sysloader.getResourceAsStream(_file);
            pro.load(in);
            in.close();
		} catch (Exception e) {
			try {
				InputStream in = BmgZKConfig.class.getClassLoader().getResourceAsStream(_file);
				pro.load(in);
				in.close();
			} catch (Exception e1) {
				// If both loads fail, the error is only logged and pro stays empty, so every
				// getter returns null, isZk returns false and getZkClientSV returns null.
				log.error("读取配置文件" + _file + "失败>" + e);
			}
		}
	}
	
	private static String getVal(String key) {
		return pro.getProperty(key);
	}
	
	/**
	 * 是否开启ZK动态监控配置
	 * 
	 * @return
	 */
	public static Boolean isZk() {
		// Boolean.valueOf is true only for "true" in any letter case, so a missing or misspelled
		// value gives false; the key must be written "bmg.izZk" exactly as here.
		return Boolean.valueOf(getVal("bmg.izZk"));
	}
	
	/**
	 * 是否开启ZK双中心模式
	 * 
	 * @return
	 */
	public static Boolean isDualCores() {
		String isDualCores = getVal("bmg.isDualCores");
		if(StringUtils.isEmpty(isDualCores)) {
			return false;
		}
		return Boolean.valueOf(isDualCores);
	}
	
	/**
	 * 获取ZK根目录
	 * 
	 * @return
	 */
	public static String getZkCatalog() {
		return getVal("bmg.zkCatalog");
	}
	
	/**
	 * ZK集群地址
	 * 
	 * @return
	 */
	public static String getZkServers() {
		return getVal("bmg.zkServerList");
	}
	
	/**
	 * ZK集群地址（备）
	 * 
	 * @return
	 */
	public static String getZkServers_bak() {
		return getVal("bmg.zkServerList.bak");
	}
	
	/**
	 * ZK业务实现类
	 * 
	 * @return
	 */
	public static ZkClientSV getZkClientSV() {
		String classPath = getVal("bmg.ZkClientSV.impl");
		if(StringUtils.isNotEmpty(classPath)) {
			try {
				// The class needs an accessible no-argument constructor; any failure to load,
				// construct or cast is logged and gives null, so callers must check for null.
				Class clazz = Class.forName(classPath);
				return (ZkClientSV)clazz.newInstance();
			} catch (Exception e) {
				log.error("BmgZKConfig.getZkClientSV--{}根据类路径"+classPath+"实例化出现异常", e);
				return null;
			}
		}
		return null;
	}

}
