/*
 * Callable that runs one ZExecutable on a pool thread as the user who submitted it, optionally
 * inside a transaction. It waits until ZTaskHandler hands it its Future, skips the work once the
 * handler is cancelled, and returns its own hash code, which the handler uses as the monitoring
 * id.
 */
package com.quatatia.confluence.kb.task;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

public class ZTask implements Callable<Integer>
{
	private Future<Integer> future;

	/**
	 * Released only by setFuture, so call() cannot start the work before the submitting thread has
	 * stored the Future.
	 */
	private CountDownLatch countDownLatch = new CountDownLatch(1);
	private ZTaskHandler handler;
	private ZExecutable zprocess;
	private ConfluenceUser authUser;
	private ZExecutableParameters parameters; 
	private TransactionTemplate transactionTemplate;

	public ZTask(ZTaskHandler handler, ZExecutable zprocess, ZExecutableParameters parameters, ConfluenceUser authUser, TransactionTemplate transactionTemplate)
	{
		this.handler = handler;
		this.zprocess = zprocess;
		this.parameters = parameters;
		this.authUser = authUser;
		this.transactionTemplate = transactionTemplate;
	}

	@Override
	public Integer call() throws Exception
	{
		// Pool threads do not share the submitter's thread-local, so the user captured in
		// ZTaskHandler.process is set here.
		AuthenticatedUserThreadLocal.set(authUser);

		try
		{
			// An interrupt here is only printed, and the task goes on without having waited.
			countDownLatch.await();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		// A cancelled handler makes the task skip its work, but the id is still returned.
		if (handler.getCancel().get())
			return hashCode();
		
		// Wraps execution inside a transaction
		if (parameters.isDoInTransaction() && transactionTemplate != null)
		{
			// Exceptions from the executable are caught and printed inside the callback, so the
			// template sees a normal return.
			transactionTemplate.execute(new TransactionCallback() {
				@Override
				public Object doInTransaction() 
				{
					try
					{
						ZTask.this.zprocess.execute(ZTask.this.parameters);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					return null;
				}
			});
		}
		// Normal execution
		else
		{
			try
			{
				// As in the transactional branch, failures are printed rather than rethrown; the
				// handler learns of them only through zprocess.isError().
				zprocess.execute(parameters);
			} catch (Exception e1)
			{
				e1.printStackTrace();
			}		
		}
		

		// The pool thread is reused, so the user is cleared again.
		AuthenticatedUserThreadLocal.set(null);
		// The poller maps a finished Future back to its mapTasks entry through this value, the
		// same one process() stored it under.
		return hashCode();
	}

	/**
	 * Until this runs, call() stays blocked on the latch; a later call only replaces the stored
	 * Future.
	 */
	public void setFuture(Future<Integer> future)
    {
        this.future = future;
        countDownLatch.countDown();
    }

	public String getStatus()
	{
		return zprocess.getStatus();
	}

	public boolean isError()
	{
		return zprocess.isError();
	}

}
