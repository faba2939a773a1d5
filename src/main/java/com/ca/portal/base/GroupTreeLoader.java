package com.ca.portal.base;

import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.concurrency.RunnableTaskManager;
import com.ca.portal.base.dbadapter.ObjectRecDbAdapter;
import com.ca.portal.base.dbadapter.RelationshipRecDbAdapter;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.resources.util.LongStack;
import com.ca.portal.resources.util.struct.HierarchyTree;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.Translator;

import java.util.LinkedList;

/**
 * This class is used to update and load the full group tree of the portal in a
 * multi threaded environment.  Updates and loads occur in a thread.  This thread
 * is basically a while loop that checks for an update flag and then if the flag
 * is set, it will run a task to load an up to date tree.
 *
 * The thread that checks the flag will never die, but the tasks that actually
 * generate the tree end upon the end of generation.
 */
public class GroupTreeLoader extends Thread {

	// static globals
	private static final boolean DEBUG = false;

	// class globals
	private boolean reload = false;
	private Translator translator = null;
	private LoadFullGroupTreeTask groupTreeTask = null;
	/**
	 * Seconds to sleep between checks of the reload flag.
	 */
	private int sleeptime = 1;

	/**
	 * Set a local translator object for localized strings
	 */
	public GroupTreeLoader(Translator tr) {
		this.translator = tr;
	}

	/**
	 * set the flag to true, in order to reload the group tree
	 */
	public void setReload(boolean reload) { this.reload = reload; }

	/**
	 * Keep a thread alive that checks to see if a reload needs to happen.  If it does
	 * then just launch a new task to do the actual work.
	 */
	public void run() {

		while(true)  // the thread will never die!
		{
			if(reload)   // the flag was set!
			{
				// only one tree updating task at a time!
				if(this.groupTreeTask != null && this.groupTreeTask.isStillRunning())
				{
					this.groupTreeTask.abort();   // give a signal to abort
					while(this.groupTreeTask.isStillRunning())  // wait a bit
					{ try { Thread.sleep(1000); } catch (Exception e){} }
				}
				// launch new updater task
				this.groupTreeTask = new LoadFullGroupTreeTask(this.translator);
				RunnableTaskManager.run(this.groupTreeTask);

				// unset flag for thread
				this.setReload(false);

			}

			// go to sleep
			try { Thread.sleep(this.sleeptime*1000); } catch (InterruptedException e) { }

		}
	}

	/**
	 * This runnable class actually loads the tree.  It stops early when aborted,
	 * so the tree loader thread can launch a fresh load instead.
	 */
	private class LoadFullGroupTreeTask implements Runnable {

		private boolean isStillRunning = true;
		private boolean abort = false;
		private Translator translator = null;

		public LoadFullGroupTreeTask(Translator tr) { translator = tr; }
		public void abort() { abort = true; }
		public boolean isStillRunning() { return isStillRunning; }

		public void run() {

			// The finally block clears isStillRunning on every exit, including failures, so the
			// loader's wait loop can end.
			try
			{

				// prep tree data holders
				HierarchyTree thisGroupTree = new HierarchyTree(0,ObjectRecDbAdapter.getObject(0).getObjectName(),false);
				LongStack groupStack = new LongStack();
                long groupKey = 0;  // always start at 0
                // Depth-first walk: each popped group's children go into the tree and onto the
                // stack, so their subtrees load next.
                groupStack.push(groupKey);

				// get the next group relationship
                while(!abort && groupStack.getPathLength() > 0)
				{
					// get group key
                    groupKey = -1;
					// A PortalException for one group is logged and that group's subtree is
					// skipped. The walk continues with the rest of the stack.
					try {

						groupKey = groupStack.pop();

						// get all user defined group children for current key
                        LinkedList groupList = (LinkedList)RelationshipRecDbAdapter.loadManyChildren(groupKey, RelationshipRec.TYPE_GROUP_GROUP);

                        // Children are inserted in sorted order, so sibling order in the tree
                        // follows the sort.
                        RelationshipRec[] sortedRecs = GlobalData.sortRelationshipRecArrayList(groupList, 1);

                        // construct current tree level
                        for(int i=0; i<sortedRecs.length; i++)
						{
                            thisGroupTree.insertNode(sortedRecs[i].getParentKey(), sortedRecs[i].getChildKey(), sortedRecs[i].getName());
                            groupStack.push(sortedRecs[i].getChildKey());
                        }

					} catch (PortalException e) { Log.log(e); }
				}

				// copy to the correct local and we're done
				// make sure not supposed to abort:
				if(!this.abort)
				{
					// The finished tree replaces the shared one in a single assignment, and only
					// when the task was not aborted.
					GlobalData.groupTree = thisGroupTree;
	        System.err.print(translator.translate("Loading group structure..."));
	        System.err.println(translator.translate("success"));
				}

			} catch (PortalException e) { Log.log(e); }

			finally {
			// reset flag
			this.isStillRunning = false;
			}

		}
	}
}
