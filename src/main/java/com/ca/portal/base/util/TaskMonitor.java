/*
 * Runs as a repeating scheduled job. Each notified call first works through the new tasks queued
 * for this server in the database, then deletes expired documents when the global expire.content
 * property is set true. checkTasks dispatches on each task's command code: it reloads templates,
 * removes or generates search stubs, deletes repository entries, queues email and resets the main
 * controller. A task row is deleted only after its handler sets the done flag. Per-task failures
 * are logged and the loop moves on, and expireDocuments likewise logs and skips documents it
 * cannot delete.
 */
package com.ca.portal.base.util;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.TaskDbAdapter;
import com.ca.portal.base.distrib.ProxyCommand;
import com.ca.portal.base.object.Task;
import com.ca.portal.base.record.TaskRec;
import com.ca.portal.base.repository.RepositoryManager;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.util.i18n.TranslatorController;
import com.ca.portal.util.mail.MailHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
* The Portal's Task Monitor.   The task monitor checks for new tasks
* scheduled for this server and processes them as they come in.  If
* "expire.content" is set, it also removes expired documents.
*/
public class TaskMonitor extends com.ca.portal.base.schedule.ScheduleHelper {
  
  private boolean expireContent;
  private int dbResetThreshold;

  /** Creates a new TaskMonitor. */
  public TaskMonitor() {
     // repeating schedule
     super.setSchedule(1, true, -1);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void notified() {

      // Logging is gated by the same debug check used throughout this class.
      if (com.ca.portal.base.GlobalData.debugMod(16384)) {
         com.ca.portal.util.Log.log("TaskMonitor:notified");
      }

      // Handle the tasks specificed for this server
      checkTasks();

    // If expire content is true then go out and check for
    // expired content and remove it.
    if (com.ca.portal.base.util.MiscUtils.propertySetTrue(com.ca.portal.base.properties.Global.getInstance().get("expire.content"))) {
       // Runs after checkTasks within the same notification, only when the property reads as true.
       expireDocuments();
    }

  }


  /**
   * Checks for expired documents and deletes them.
   */
  private static void expireDocuments() {
     java.util.List docs = null;
     try {
        // The cutoff is in whole minutes since the epoch; for example, 6,000,000 ms becomes 6000
        // seconds, then 100 minutes.
        docs = DocumentDbAdapter.getExpiredDocuments(System.currentTimeMillis() / 1000 / 60);
     } catch (PortalException e) {
        com.ca.portal.util.Log.log(e);
     }

     // docs stays null when the query threw, so nothing is deleted in this round.
     if (docs != null) {
        java.util.Iterator i = docs.iterator();
        while (i.hasNext()) {
           try {
              com.ca.portal.base.object.Document d = (com.ca.portal.base.object.Document) i.next();
              // Channels and folders go through deleteFolder, other documents through deleteFile;
              // one failure is logged and the rest continue.
              if (d.isChannel() || d.isFolder()) {
                 DocumentDbAdapter.deleteFolder(d, -1, true);
              } else {
                 DocumentDbAdapter.deleteFile(d, -1);
              }
           } catch (PortalException e) {
              com.ca.portal.util.Log.log(e);
           }
        }
     }
  }

  /**
   * Checks for new tasks and processes them as they come in.
   */
  private static void checkTasks() {
    try {
     if (com.ca.portal.base.GlobalData.debugMod(16384))     {
        com.ca.portal.util.Log.log("TaskMonitor:checkTasks");
     }
     // A PortalException here reaches the outer catch and ends this pass over all tasks.
     List tasks = TaskDbAdapter.getNewTasks();

     //the flag which gets set when the task has been handled and should be
     //deleted from the database.
     boolean taskDeleted = false;
     Iterator i = tasks.iterator();

     while (i.hasNext()) {
        Task task = (Task) i.next();
        TaskRec taskRec = task.getTaskRec();
        // Reset for each task so an earlier task's flag does not cause this one to be deleted.
        taskDeleted = false;
        try {
           switch (taskRec.getCommand()) {
              case TaskRec.CMD_RELOADTEMPLATES: // reload templates
                 if (com.ca.portal.base.GlobalData.debugMod(16384))      {
                    com.ca.portal.util.Log.log("TaskMonitor:RELOADTEMPLATES");
                 }
                 com.ca.portal.base.template.TemplateManager.reloadTemplates();
                 taskDeleted = true;
                 break;

              case TaskRec.CMD_DELETESEARCHSTUB: // delete search stub
                 if (com.ca.portal.base.GlobalData.debugMod(16384))      {
                    com.ca.portal.util.Log.log("TaskMonitor:DELETESEARCHSTUB:" + taskRec.getParam1() );
                 }

                 com.ca.portal.base.search.SearchEngine searchEngine = com.ca.portal.base.SearchModule.getSearchEngine();
                 if (searchEngine != null) {
                    // The stub is removed by param5, while the debug log above prints param1.
                    searchEngine.remove(taskRec.getParam5());
                 }
                 taskDeleted = true;
                 break;

              case TaskRec.CMD_GENSEARCHSTUB: // create search stub
                 if (com.ca.portal.base.GlobalData.debugMod(16384))      {
                    com.ca.portal.util.Log.log("TaskMonitor:DELETESEARCHSTUB:" + taskRec.getParam1());
                 }
                 // Only sub-type 3 does any work; other values do nothing, but the task is still
                 // deleted.
                 switch ((int)taskRec.getParam2())  {
                    case 3:
                       com.ca.portal.base.object.Document doc = DocumentDbAdapter.getDocument(taskRec.getParam1());
                       // A param3 of exactly 1 is passed as true, and any other value as false.
                       ProxyCommand.generateSearchStub(doc, (taskRec.getParam3()==1));
                       break;
                 }
                 taskDeleted = true;
                 break;

              case TaskRec.CMD_DELETEFILE: // delete file
                 if (com.ca.portal.base.GlobalData.debugMod(16384))       {
                    com.ca.portal.util.Log.log("TaskMonitor:DELETEFILE:" + taskRec.getParam2());
                 }
                 try {
                       // The document key comes from param2; any failure is logged here, and the
                       // task is still deleted.
                       com.ca.portal.base.object.Document document = DocumentDbAdapter.getDocument(taskRec.getParam2());
                       RepositoryManager.getRepositoryService("DEFAULT_REPOSITORY")
                          .deleteRepositoryEntry(document);
                     }
                  catch (Exception e) {
                       com.ca.portal.util.Log.log(e);
                  }
                  taskDeleted = true;
                  break;

                case TaskRec.CMD_FIREEMAIL: // fire mail
                 if (com.ca.portal.base.GlobalData.debugMod(16384))             {
                    com.ca.portal.util.Log.log("TaskMonitor:FIREMAIL");
                 }
                 // taskDeleted stays false, so this row remains in the table. The runnable gets
                 // the task and uses param1 as the messenger key.
                 com.ca.portal.base.concurrency.RunnableTaskManager.run(new FireEmailTask(task, taskRec.getParam1()));
                 break;

              case TaskRec.CMD_NEW_MAIN: // reset main controller
                 // The property is set, saved, then the database announce runs; a failure in
                 // saving or announcing is logged, and the task is deleted either way.
                 com.ca.portal.base.properties.Local.getInstance().set("main.controller", "0", true);
                 try {
                    com.ca.portal.base.properties.Local.getInstance().save();
                    com.ca.portal.base.database.PortalDatabase.getInstance().announce();
                    taskDeleted = true;
                 } catch (Exception e) {
                    com.ca.portal.util.Log.log(e);
                 }
                 taskDeleted = true;
                 break;

              // Unknown command codes leave the row in the table.
              default:
                 break;
           }

           //remove the handled task from the table

           if (taskDeleted) {
             // An exception from this delete is caught per task below, so later tasks still run.
             TaskDbAdapter.delete(taskRec.getTaskKey());
           }
        } catch (Exception ex) {
           com.ca.portal.util.Log.log(ex);
        }
     }
   } catch (PortalException e) {
      com.ca.portal.util.Log.log(e);
   }

 }


 /**
 * No need to stop anything.
 */
 public void destroy() {
 }

	/**
	 * {@inheritDoc}
	 */
	public String describeScheduledEvent(Locale locale) {
	    // The description is translated into the caller's locale rather than the server's.
	    Translator translator = TranslatorController.getInstance().getTranslatorForLocale(locale);

	    return translator.translate("Runs tasks scheduled for this server");
	}

 /**
  * Carries the task and messenger key to the task manager; run logs any exception so a send
  * failure stays inside this runnable.
  */
 private static class FireEmailTask implements Runnable {
     private Task task = null;
     private long messengerKey = -1;
     public FireEmailTask(Task task, long messengerKey) {
         this.task = task;
         this.messengerKey = messengerKey;
     }

     public void run() {
       try {
           MailHandler.fireMessengerEmail(messengerKey, task);
       } catch (Exception e) {
           com.ca.portal.util.Log.log(e);
       }
     }
 }




}
