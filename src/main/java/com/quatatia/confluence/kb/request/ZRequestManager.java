package com.quatatia.confluence.kb.request;

import com.quatatia.confluence.kb.target.Target;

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

	public ZRequestService getZRequestService(Target target);
	
}
