/*
 * Adds executor lifecycle control, shutdown and interrupt-flag restoring to the process progress
 * memory.
 */
package com.quatatia.confluence.kb.salesforce.backup;

import java.util.concurrent.ExecutorService;

public interface KBProcessManager extends KBProcessMemory {
	ExecutorService getExecutor();
	
	void createNewExecutor();
	void shutdownExecutorService();
	void shutdown();
	void restoreInterruptFlags();
}
