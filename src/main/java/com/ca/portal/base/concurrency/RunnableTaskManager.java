/*
 * Runs Runnables on a fixed pool of polling worker threads. run asks getTaskThread for a worker
 * and hands it the task. getTaskThread marks the worker unavailable under the class lock, so two
 * callers never get the same one. Each worker sleeps in a loop and checks its ready flag. When the
 * task finishes, the worker clears the flag and becomes available again.
 */
package com.ca.portal.base.concurrency;

import com.ca.portal.base.properties.Local;
import com.ca.portal.util.Log;

/**
 * Manages the execution of a <CODE>Runnable</CODE> on a pool of task threads.
 */
public class RunnableTaskManager
{
    private static final boolean DEBUG = false;
    private static int numThreads = 20;
    private static int currentthread = 0;
    private static TaskThread[] threads = null;
    private static int sleeptime = 10;

    /**
     * Both settings come from Local and fall back to 20 threads and 10 ms if the key is missing or
     * not an integer. The pool is built last, so the size it uses is the configured one.
     */
    static
    {
        try
        {
            numThreads = Integer.parseInt(Local.getInstance().get("max.num.threads"));
        }
        catch(Exception ex)
        {
        }
        try
        {
            int sleepTime = Integer.parseInt(Local.getInstance().get("thread.sleep.time"));
            setSleepTime(sleepTime);
        }
        catch(Exception ex)
        {
        }
        loadThreads();
    }

    private RunnableTaskManager()
    {
    }

    /**
     * Runs the <CODE>Runnable</CODE> as soon as possible.
     * @param task the task to run
     */
    public static void run(Runnable task)
    {
        // Blocks until a worker is free, so with every worker busy the caller waits in 100 ms
        // steps.
        TaskThread thread = getTaskThread();
        thread.setRunnable(task);
    }

    private static String getThreadInformation()
    {
        StringBuffer status = new StringBuffer();
        synchronized (threads)
        {
            for(int i=0; i < numThreads; i++)
            {
                status.append(threads[i]).append(threads[i].isAvailable()).append("\n");
            }
        }
        return status.toString();
    }

    private static void setSleepTime(int sleeptime)
    {
        RunnableTaskManager.sleeptime = sleeptime;
    }

    /**
     * Always scans from index 0 and takes the first thread that is dead or available. A dead
     * thread is replaced in its slot. While this sleeps waiting for a free worker, other callers
     * wait on the class lock.
     */
    private static synchronized TaskThread getTaskThread()
    {
        currentthread = 0;
        while (true)
        {
            for(int i=currentthread; i < threads.length; i++)
            {
                TaskThread thread = threads[i];
                if ( !thread.isAlive() )
                {
                    // Replace a dead thread with a fresh one
                    thread = new TaskThread();
                    thread.start();
                    threads[i] = thread;
                    // A new TaskThread starts with available true, so it is claimed here before it
                    // is returned.
                    thread.setAvailable(false);
                    return thread;
                }
                else
                {
                    if (thread.isAvailable())
                    {
                        currentthread = i;
                        thread.setAvailable(false);
                        return thread;
                    }
                }
            }
            currentthread = 0;
            try
            {
                Thread.sleep(100);
            }
            catch(Exception ex)
            {
            }
        }
    }

    private static synchronized void loadThreads()
    {
        //initialize the threads
        threads = new TaskThread[numThreads];
        for(int i=0; i < numThreads; i++)
        {
            threads[i] = new TaskThread();
            threads[i].start();
        }
    }

    private static class TaskThread extends Thread
    {
        /**
         * The volatile flags let the scheduling thread and the worker see each other's writes
         * without locking.
         */
        private volatile boolean available = true;
        private volatile Runnable task = null;
        private volatile boolean ready = false;

        public TaskThread()
        {
        }

        public boolean isAvailable()
        {
            return available;
        }

        public void setAvailable(boolean available)
        {
            this.available = available;
        }

        public void setRunnable(Runnable task)
        {
            // task is written before ready, so once the worker sees ready it also sees the task.
            available = false;
            this.task = task;
            ready = true;
        }

        public void run()
        {
            for(;;)
            {
                if ((ready) && (task != null))
                {
                    try
                    {
                        task.run();
                    }
                    catch(Exception e)
                    {
                        Log.log(e);
                    }
                    // task and ready are cleared before available is set, so a thread handed out
                    // again does not rerun the old task.
                    task = null;
                    ready = false;
                    available = true;
                }
                try
                {
                    Thread.yield();
                    // Each idle worker polls at this interval, which bounds how long a newly
                    // assigned task waits to start.
                    Thread.sleep(sleeptime);
                }
                catch(InterruptedException e)
                {
                }
            }
        }

        public void finalize()
        {
        }
    }
}
