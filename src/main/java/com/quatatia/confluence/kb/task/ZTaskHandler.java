/*
 * Runs ZExecutables on a fixed thread pool and tracks each by a monitoring id equal to its ZTask's
 * hash code. process() registers the task in mapTasks before submitting it. A background poller
 * takes finished futures, copies the status of failed tasks into an expiring error map, then
 * removes the task. getStatus and consumeError check a live task first and fall back to that map.
 * All access to mapTasks goes through the synchronized handleTasks, and cancel() stops both the
 * poller and the pool.
 */
package com.quatatia.confluence.kb.task;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.apache.log4j.Logger;

public class ZTaskHandler
{
	private Logger logger = Logger.getLogger(this.getClass());

    private ExecutorCompletionService<Integer> executorCompletitionService;

    private AtomicBoolean cancel = new AtomicBoolean(false);
    private ThreadPoolExecutor threadPoolExecutor;
    private Thread taskPollerThread;

    private Map<Integer, ZTask> mapTasks;
    /**
     * When true, process() also appends every Future to futures, which getFutures() returns.
     */
    private Boolean storeFutures;
    
    private Collection<Future<Integer>> futures;
    
    /**
     * Entries expire 1000 × 60 × 60 = 3,600,000 ms (one hour) after being put; the synchronized
     * wrapper guards access from the poller and from request threads.
     */
    private Map<Integer, String> errorMessageMap = Collections.synchronizedMap(new PassiveExpiringMap<Integer, String>(1000l * 60 * 60));
    
    private TransactionTemplate transactionTemplate;

    public ZTaskHandler(int numThreads, int queueSize, TransactionTemplate transactionTemplate, boolean storeFutures)
    {
        // Fixed pool of numThreads workers backed by an unbounded work queue; queueSize bounds
        // only the completion queue below.
        threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(numThreads);
        ArrayBlockingQueue<Future<Integer>> arrayBlockingQueue = new ArrayBlockingQueue<Future<Integer>>(queueSize);

        // Finished tasks wait here, up to queueSize of them, for the poller to take in completion
        // order.
        executorCompletitionService = new ExecutorCompletionService<Integer>(threadPoolExecutor, arrayBlockingQueue);

        mapTasks = new HashMap<Integer, ZTask>();
        futures = new LinkedList<Future<Integer>>();
        
        this.storeFutures = storeFutures;
        this.transactionTemplate = transactionTemplate;

        initThread();
    }

    private void initThread()
    {
        taskPollerThread = new Thread("Task-Poller")
        {
            @Override
            public void run()
            {
                while(!cancel.get())
                {
                    try
                    {
                        // take() blocks until some task has finished, so the 100 ms timeout on get
                        // cannot expire for the future it returns.
                        Future<Integer> future = executorCompletitionService.take();
                        int hashProcess = future.get(100, TimeUnit.MILLISECONDS);

                        // The task is still registered at this point; it is removed only after its
                        // error has been recorded.
                        ZTask task = handleTasks(hashProcess, ZMapTaskActions.GET, null);
                        
                        //check error and put in recent tasks
                        if(task.isError())
                        	errorMessageMap.put(hashProcess, task.getStatus());

                        removeTask(hashProcess);
                    }
                    catch (InterruptedException e)
                    {
                        // cancel() interrupts a blocked take(); the exception is printed, and the
                        // loop condition, now false, ends the thread.
                        e.printStackTrace();
                    }
                    catch (ExecutionException e)
                    {
                        e.printStackTrace();
                    }
                    catch (TimeoutException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };
        taskPollerThread.start();
        logger.info("thread id:" + taskPollerThread.getId());
    }

	public int process(ZExecutable zexecutable, ZExecutableParameters parameters)
	{
		// The caller's user is captured here because the pool thread that runs the task has its
		// own thread-local.
		ZTask task = new ZTask(this, zexecutable, parameters, AuthenticatedUserThreadLocal.get(), transactionTemplate);
		// ZTask does not override hashCode, so the id is its identity hash, the same value call()
		// returns.
		int hashcode = task.hashCode();

		// Registered before submission so the poller's lookup by this id finds the task however
		// quickly it finishes.
		putTask(hashcode, task);

		Future<Integer> future = executorCompletitionService.submit(task);
		// Releases the task's latch; until this line the task cannot do its work, even if a pool
		// thread has already picked it up.
		task.setFuture(future);
		
		if(storeFutures)
			futures.add(future);
		
		return hashcode;
	}

    public AtomicBoolean getCancel()
    {
        return cancel;
    }

    /**
     * The flag is set first, so queued tasks skip their work and the poller loop exits. Then the
     * poller is interrupted, and shutdownNow interrupts running workers and drops tasks that have
     * not started.
     */
    public void cancel()
    {
        cancel.set(true);
        if (taskPollerThread != null)
            taskPollerThread.interrupt();
        if (threadPoolExecutor != null)
            threadPoolExecutor.shutdownNow();
    }

    public Collection<Future<Integer>> getFutures()
    {
        return futures;
    }

	/**
	 * A live task reports its current status. After polling, only a failure stays readable, for up
	 * to an hour; otherwise this returns null.
	 */
	public String getStatus(int monitoringId)
	{
		ZTask task = handleTasks(monitoringId, ZMapTaskActions.GET, null);
		if(task != null)
			return task.getStatus();
		
		return errorMessageMap.get(monitoringId);
	}

	/**
	 * For a live task only the error flag is returned and nothing is consumed. For a finished
	 * failure the stored entry is removed, so a second call returns false.
	 */
	public boolean consumeError(int monitoringId)
	{
		ZTask task = handleTasks(monitoringId, ZMapTaskActions.GET, null);
		if(task != null)
			return task.isError();
		
		if(errorMessageMap.containsKey(monitoringId))
		{
			errorMessageMap.remove(monitoringId);
			return true;
		}
		
		return false;
	}
	
	public void removeTask(int monitoringId)
	{
		handleTasks(monitoringId, ZMapTaskActions.REMOVE, null);
	}

	public void putTask(int monitoringId, ZTask zTaskCandidate)
	{
		handleTasks(monitoringId, ZMapTaskActions.PUT, zTaskCandidate);
	}

	private enum ZMapTaskActions
	{
		GET, REMOVE, PUT
	}
	
	/**
	 * Synchronized on the handler so the poller and request threads never touch the HashMap at
	 * once. GET returns null for an unknown id, and REMOVE and PUT always return null.
	 */
	private synchronized ZTask handleTasks(int monitoringId, ZMapTaskActions action, ZTask zTaskCandidate)
	{
		switch (action)
		{
		case GET:
			if(mapTasks.containsKey(monitoringId))
			{
				ZTask task = mapTasks.get(monitoringId);
				return task;
			}
			break;
		case REMOVE:
			if(mapTasks.containsKey(monitoringId))
				mapTasks.remove(monitoringId);
			break;
		case PUT:
			mapTasks.put(monitoringId, zTaskCandidate);
			break;
		default:
			break;
		}
		return null;
	}
	
}
