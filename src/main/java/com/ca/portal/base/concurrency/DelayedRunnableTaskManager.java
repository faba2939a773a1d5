package com.ca.portal.base.concurrency;

import com.ca.portal.util.Log;

import java.util.Vector;

/**
 * DelayedRunnableTaskManager allows a user to perform a task at a later time.
 */
public class DelayedRunnableTaskManager extends Thread
{
    private static final boolean DEBUG = false;
    private static final int SLEEPTIME = 1000;
    private static final int NUM_TASK_THREADS = 5;
    /**
     * This is the round-robin index into threads. Only run() changes it, and that method is
     * synchronized on the class.
     */
    private static int currentthread = 0;
    private static TaskMonitorThread[] threads = new TaskMonitorThread[NUM_TASK_THREADS];

    static
    {
        //initialize the threads
        for(int i=0; i < NUM_TASK_THREADS; i++)
        {
            threads[i] = new TaskMonitorThread();
            // Daemon threads do not keep the JVM alive, so tasks still waiting at exit never run.
            threads[i].setDaemon(true);
            threads[i].start();
        }
    }

    private DelayedRunnableTaskManager()
    {
    }

    /**
     * Schedules the <CODE>Runnable</CODE> to be run after the waittime has elapsed.
     * Tasks are checked about once a second, so execution may be delayed by up to that long.
     * @param task the task to run
     * @param waittime the time, in milliseconds to wait before running the task
     */
    public static synchronized void run( Runnable task, long waittime )
    {
        // This calls TaskMonitorThread.run(Runnable, long), which only queues the task. It does
        // not call Thread.run().
        threads[currentthread].run(task, waittime);
        currentthread++;
        if(currentthread >= NUM_TASK_THREADS)
        {
            currentthread = 0;
        }
    }

    /**
     * Periodically runs the queued tasks whose wait time has elapsed.
     */
    private static class TaskMonitorThread extends Thread
    {
        private Vector tasks = new Vector(10);

        public TaskMonitorThread()
        {
        }

        public void run()
        {
             while(true)
             {
                try
                {
                    runTasks();
                    Thread.yield();
                    Thread.sleep(SLEEPTIME);
                }
                catch(Exception e)
                {
                    Log.log(e);
                }
            }
        }

        public synchronized void run(Runnable task, long waittime)
        {
            TaskData data = new TaskData(task, waittime);
            tasks.add(data);
        }

        private void runTasks()
        {
            long currentTime = System.currentTimeMillis();
            TaskData[] tasksArray = null;
            // The queue is copied into a snapshot so tasks run without holding the lock. Tasks
            // added during a pass wait for the next pass.
            synchronized (tasks)
            {
                tasksArray = new TaskData[tasks.size()];
                tasks.toArray(tasksArray);
            }
            for (int i = 0; i < tasksArray.length; i++)
            {
                TaskData data = tasksArray[i];
                // starttime is set when the task is queued. With waittime 2500 and a check about
                // every 1000 ms, the task runs on the first pass at or after 2500 ms, so it can be
                // up to about one second late. A waittime of zero or less runs on the next pass.
                if (currentTime - data.starttime >= data.waittime)
                {
                    try
                    {
                        data.task.run();
                    }
                    catch(Exception e)
                    {
                        Log.log(e);
                    }
                    finally
                    {
                        synchronized (tasks)
                        {
                            tasks.remove(data);
                        }
                    }
                }
            }
        }
    }

    /**
     * This class is an internal class, which holds the information about the task to be run,
     * as well as when it was added to the list.
     */
    private static class TaskData
    {
        public Runnable task = null;
        public long starttime = System.currentTimeMillis();
        public long waittime = -1;
        public boolean invoked = false;

        public TaskData( Runnable task, long waittime )
        {
            this.task = task;
            this.waittime = waittime;
        }

        public String toString()
        {
            StringBuffer result = new StringBuffer();
            result.append("[TaskData:");
            result.append("[starttime=").append(starttime);
            result.append(",waittime=").append(waittime);
            result.append(",invoked=").append(invoked);
            result.append(",task=").append(task);
            result.append("]");
            return result.toString();
        }
    }
}
