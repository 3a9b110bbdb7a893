/*
 * Hands out a ZPropertyStorageAccessor, either by default or for a named client.
 */
package com.quatatia.confluence.kb.storage;

public interface ZPropertyStorageManager {
  
	public ZPropertyStorageAccessor getPropertyStorageAccessor() throws Exception;

	public ZPropertyStorageAccessor getPropertyStorageAccessor(String client) throws Exception;
	
}
