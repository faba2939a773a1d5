/*
 * A Runnable whose run method loads the users' home folders through ExplorerFolderList.
 */
package com.ca.portal.base.explorer;

/**
 * CacheHomeFoldersTask
 *
 */
public class CacheHomeFoldersTask implements Runnable
{
    private String session = null;

    public void run()
    {
        ExplorerFolderList.loadUserHomeFolders();
    }
}
