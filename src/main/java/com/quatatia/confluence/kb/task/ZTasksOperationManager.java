/*
 * Confluence component that owns the shared task handler: five worker threads and a completion
 * queue of 40 × 5 = 200. With no TransactionTemplate, tasks never run in a transaction, and
 * futures are not stored.
 */
package com.quatatia.confluence.kb.task;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

@ConfluenceComponent
public class ZTasksOperationManager
{
	private ZTaskHandler handler;

    public ZTasksOperationManager()
    {
        // Magic numbers
    	int numThreads = 5;
        int queueSize = 40 * numThreads;

        handler = new ZTaskHandler(numThreads, queueSize, null, false);
    }

	public ZTaskHandler getHandler()
	{
		return handler;
	}

	public void setHandler(ZTaskHandler handler)
	{
		this.handler = handler;
	}
}
