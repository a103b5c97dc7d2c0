/*
 * A process-wide key-value store reached through getSession, which creates the shared instance on
 * its first call. Values stay in memory until they are removed or cleared.
 */
package com.prilavex.uihelper;

import java.util.HashMap;
import java.util.Map;

public class Session {
	private static Session session;
	private Map sessionContainer;
	
	public Session(){
		sessionContainer = new HashMap();
	}
	/**
	 * A Session built with the public constructor is separate from this shared instance.
	 */
	public static Session getSession(){
		if(session == null){
			session = new Session();
		}
		return session;
	}
	public void put(Object key, Object value){
		sessionContainer.put(key, value);
	}
	public Object get(Object key){
		return sessionContainer.get(key);
	}
	public boolean has(Object key){
		return sessionContainer.containsKey(key);
	}
	public void remove(Object key){
		sessionContainer.remove(key);
	}
	public void clear(){
		sessionContainer.clear();
	}

}
