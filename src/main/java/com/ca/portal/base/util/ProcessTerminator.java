package com.ca.portal.base.util;

import com.ca.portal.base.concurrency.DelayedRunnableTaskManager;

/**
 *This class deals with closing the streams of a process and then destroying it
 *in a delayed task.
 */

public class ProcessTerminator {

    /**
     * Static use only.
     */
    private ProcessTerminator() {
    }

    /**
     * Terminates the specified process in waittime milliseconds.
     *
     * @param proc the process to destroy
     * @param waittime the time to wait until destroying.
     */
    public static void terminateProcess(Process proc, int waittime) {
        // Returns at once. The task manager applies the delay, and waittime is only stored in the
        // task.
        Runnable task = new ProcessTerminatorTask(proc, waittime) ;
        DelayedRunnableTaskManager.run(task, waittime);
    }


    private static class ProcessTerminatorTask implements Runnable {

        private Process proc = null;
        private int waittime = -1;

        /**
         * This method creates a new Process Terminator runnableTask which is
         * to destroy and clean up the specified process.
         *
         * @param proc the process to destroy
         * @param waittime the time to wait before starting to attempt
         *        to destroy the process.
         */
        public ProcessTerminatorTask(Process proc, int waittime) {
            this.proc = proc;
            this.waittime = waittime;
        }

        /**
         * This method closes the process output, error and input streams and
         * then destroys the given process.
         */
        public void run() {
            // Does nothing for a null process.
            if (proc != null) {
                try {
                    // If closing one stream throws, the remaining streams are not closed, but
                    // destroy still runs.
                    proc.getOutputStream().close();
                    proc.getErrorStream().close();
                    proc.getInputStream().close();
                } catch (Exception e) {
                    com.ca.portal.util.Log.log(e);
                }
                proc.destroy();
            }
        }

    }

}
