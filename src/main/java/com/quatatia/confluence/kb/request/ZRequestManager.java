package com.quatatia.confluence.kb.request;

/**
 *  Manager to get the ZRequestService implementation
 *
 */
public interface ZRequestManager {
	
	/**
	 *  Method to get an implementation of ZRequestService
	 * @return ZRequestservice object
	 */
	public ZRequestService getZRequestService();
	
}
