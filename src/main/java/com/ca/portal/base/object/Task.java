/*
 * Creates and stores scheduled tasks. Each shorter schedule overload fills unused long params with
 * 0, unused String params with null and the fire time with -1, then calls the ten-argument form.
 * That form takes a defaulted task from TaskDbAdapter, copies the server key, command and
 * parameters into its TaskRec, sets the fire time and saves the task with TaskDbAdapter.setTask.
 */
package com.ca.portal.base.object;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.TaskDbAdapter;
import com.ca.portal.base.record.TaskRec;
import com.ca.portal.util.Log;

import java.io.Serializable;

/**
 * Representation of a scheduled task.</p>
 *
 * Usage:
 * <pre>
 * Task.schedule(serverKey,command)
 * Task.schedule(serverKey,command,param1)
 * Task.schedule(serverKey,command,param1,param2)
 * ... etc.
 * </pre>
 */
public class Task implements Serializable {

    /**
     * Holds all task state; the key accessors pass straight through to it.
     */
    private TaskRec taskRec = null;

    public Task() {
        taskRec = new TaskRec();
    }

    public long getTaskKey() {
        return taskRec.getTaskKey();
    }

    public void setTaskKey(long newTaskKey) {
        taskRec.setTaskKey( newTaskKey );
    }

    public TaskRec getTaskRec() {
        return taskRec;
    }

    /**
     * Returns null if getNewDefaultedTask throws PortalException; if only setTask throws, the
     * exception is logged and the filled-in task is still returned even though it may not have
     * been saved.
     */
    public static Task schedule(
        int serverKey,
        int command,
        long param1, long param2, long param3, long param4,
        String param5, String param6, String param7,
        long fireDateTime
    ) {
        Task task = null;
        try {
            task = TaskDbAdapter.getNewDefaultedTask();
            TaskRec taskRec = task.getTaskRec();
            taskRec.setServerKey( serverKey );
            taskRec.setCommand( command );
            taskRec.setParam1( param1 );
            taskRec.setParam2( param2 );
            taskRec.setParam3( param3 );
            taskRec.setParam4( param4 );
            // Null String params are skipped, leaving whatever value the defaulted record already
            // holds.
            if ( param5 != null ) taskRec.setParam5( param5 );
            if ( param6 != null ) taskRec.setParam6( param6 );
            if ( param7 != null ) taskRec.setParam7( param7 );
            // -1 means fire right away, and every shorter overload passes it; for example at
            // 3,600,000 ms the stored value is (3,600,000 - 60,000) / 1000 / 60 = 59 minutes.
            if (fireDateTime==-1) {
                // Fire one minute ago, expressed in minutes
                taskRec.setFireDateTime(
                    (((System.currentTimeMillis()-60000)/1000)/60)
                );
            } else {
                // Any other value is stored as given, so it has to use the same minutes unit as
                // the value computed above.
                taskRec.setFireDateTime( fireDateTime );
            }
            // Saving comes last, after every field has been set on the record.
            TaskDbAdapter.setTask( task );
        } catch( PortalException e ) { Log.log(e); }
        return task;
    }

    /**
     * Schedules a command with no parameters, to fire right away.
     */
    public static Task schedule(int serverKey, int command) {
        return schedule( serverKey, command, 0, 0, 0, 0, null, null, null, -1);
    }
 
    /**
     * A single String argument goes to param5, not param1, since params 1 to 4 are longs.
     */
    public static Task schedule(int serverKey, int command, String param5) {
        return schedule( serverKey, command, 0, 0, 0, 0, param5, null, null, -1);
    }

    /**
     * A single long argument goes to param1.
     */
    public static Task schedule(int serverKey, int command, long param1) {
        return schedule( serverKey, command, param1, 0, 0, 0, null, null, null, -1);
    }

    public static Task schedule(
        int serverKey,
        int command,
        long param1, long param2
    ) {
        return schedule(
            serverKey, command, param1,
            param2, 0, 0, null, null, null,
            -1
        );
    }

    public static Task schedule(
        int serverKey,
        int command,
        long param1, long param2,
        long param3
    ) {
        return schedule(
            serverKey, command, param1,
            param2, param3, 0,
            null, null, null, -1
        );
    }

    public static Task schedule(
        int serverKey,
        int command,
        long param1, long param2,
        long param3, long param4
    ) {
        return schedule(
            serverKey, command, param1, 
            param2, param3, param4,
            null, null, null, -1
        );
    }

    public static Task schedule(
        int serverKey,
        int command,
        long param1, long param2,
        long param3, long param4,
        String param5
    ) {
        return schedule(
            serverKey, command, param1,
            param2, param3, param4, 
            param5, null, null, -1
        );
    }

    public static Task schedule(
        int serverKey,
        int command,
        long param1, long param2,
        long param3, long param4,
        String param5, String param6
    ) {
        return schedule(
            serverKey, command, param1,
            param2, param3, param4, 
            param5, param6, null, -1
        );
    }

    /**
     * The overloads differ only in how many leading params they pass; none of them lets a caller
     * set the fire time, which only the ten-argument form accepts.
     */
    public static Task schedule(
        int serverKey,
        int command,
        long param1, long param2,
        long param3, long param4,
        String param5, String param6, String param7
    ) {
        return schedule(
            serverKey, command, param1,
            param2, param3, param4, 
            param5, param6, param7, -1
        );
    }
}
