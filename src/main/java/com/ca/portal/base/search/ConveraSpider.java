/*
 * Writes a new crawl start point and depth into the search engine's configuration files, but only
 * when this server's key equals the search.engine.portal setting. URLs starting with "http" in any
 * case update admin.dat and the spider.cfg of the internet_spider library. Any other URL is taken
 * as a file URL, turned into a path and written to admin.dat and rware.cfg. Every edit goes
 * through updateFile, which rewrites a whole file. installDir and workingDir are static and are
 * set by the constructor, so an instance must be built before doSpider.
 */
package com.ca.portal.base.search;

import com.ca.portal.base.properties.Convera;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Local;
import com.ca.portal.util.Log;
import com.ca.portal.util.StringUtility;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ConveraSpider implements SpiderService {
    /**
     * Shared by all instances; if reading the properties fails, the previous values are kept, and
     * they are null before the first successful read.
     */
    private static String installDir;
    private static String workingDir;

    public ConveraSpider() {
        try {
            installDir = Convera.getInstance().get("convera.install.dir");
            workingDir = Convera.getInstance().get("convera.working.dir");
        } catch (Exception e) {
            Log.log(e);
        }
    }

    /**
     * search.engine.portal must parse as an int, or doSpider throws NumberFormatException.
     */
    public void doSpider(String initialURL, String depth) {
        if (Local.getServer().getServerKey() ==
                Integer.parseInt(Global.getInstance().get("search.engine.portal"))) {
            if (initialURL.toLowerCase().startsWith("http")) {
                updateSpiderCfg(initialURL, depth);
            } else {
                updateFileSyncCfg(initialURL, depth);
            }
        }
    }

    private void updateSpiderCfg(String initialURL, String depth) {
        String spiderName = "";
        int libNumber = Integer.parseInt(Convera.getInstance().get("convera.library.number"));

        // If several libraries have type internet_spider, the last one in index order wins; with
        // none, the name stays empty and the spider path has an empty folder segment.
        for (int i=0;i<libNumber;i++) {
            String libName = Convera.getInstance().get("convera.library.name." + i);
            String libType = Convera.getInstance().get("convera.library.type." + i);

            if ( libType.trim().equalsIgnoreCase("internet_spider") ) {
                spiderName = libName;
            }
        }

        String adminFile = installDir + File.separator + workingDir + File.separator +
                "config" + File.separator + "admin.dat";
        String spiderFile = installDir + File.separator + "spider" + File.separator +
                spiderName + File.separator + "config" + File.separator + "spider.cfg";
        // With "," as the end marker, the quoted value after the prefix is replaced and the
        // closing quote and the rest of the line are kept.
        updateFile(adminFile, "{CQ_SRV_INITIAL_URL=\"", ",", initialURL, true, false);
        updateFile(adminFile, "{CQ_SRV_URL_DISTANCE=\"", ",", depth, true, false);

        // With "-1", everything after the prefix up to the end of the line is replaced, including
        // any space after the colon.
        updateFile(spiderFile, "initial_url:", "-1", initialURL, true, false);
        updateFile(spiderFile, "url_distance:", "-1", depth, true, false);
    }

    private void updateFileSyncCfg(String initialURL, String depth) {
        if (Local.getServer().getServerKey()==
                Integer.parseInt(Global.getInstance().get("search.engine.portal")) ) {
            String adminFile = installDir + File.separator + workingDir + File.separator +
                    "config" + File.separator + "admin.dat";
            String rwareFile = installDir + File.separator + workingDir + File.separator +
                    "config" + File.separator + "rware.cfg";

            if (initialURL.startsWith("file:////")) {
                initialURL = initialURL.substring("file:////".length());

                if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
                    initialURL = "\\\\" + StringUtility.replaceAll(initialURL, "/", "\\");
                }
            } else if (initialURL.startsWith("file:///")) {
                initialURL = initialURL.substring("file://".length());

                if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
                    initialURL = StringUtility.replaceAll(initialURL.substring(1), "/", "\\");
                }
            }

            updateFile(adminFile, "{CQ_PATH_DIR[1]=\"", ",", initialURL, true, false);
            updateFile(rwareFile, "FILE_PATH 1 {", "", initialURL, false, false);

            //recursive
            String recursive = "";
            try {
                // A depth of 1 or more means "RECURSIVE"; zero, a negative number or a non-numeric
                // value (which is logged) leaves the flag empty.
                if (Integer.parseInt(depth.trim())>=1) {
                    recursive = "RECURSIVE";
                }
            } catch (Exception e) {
                Log.log(e);
            }
            updateFile(adminFile, "{CQ_PATH_RECURSIVE[1]=\"", ",", recursive, true, false);
            // Passing recursive=true makes updateFile skip the DIRECTORY line and edit the FLAGS
            // SYNC_INDEX line of the same section.
            updateFile(rwareFile, "FILE_PATH 1 {", "", recursive, false, true);
        }
    }

    /**
     * Reads the file fully, edits matching lines, and writes it back with "\n" line endings in the
     * platform default charset. Any exception is logged; a failure before the write leaves the
     * file untouched.
     */
    private static void updateFile(String fileName, String startWith, String endWith,
            String replacement, boolean updateCurrentLine, boolean recursive) {
        try {
            DataInputStream dis = new DataInputStream(new FileInputStream(fileName));
            StringBuffer sb = new StringBuffer();

            boolean findFilePathSection = false;
            String line;

            while ( (line=dis.readLine()) !=null) {
                if (updateCurrentLine) {
                    // In line mode every line that starts with the prefix is edited, not just the
                    // first.
                    if (line.startsWith(startWith)) {
                        int start = line.indexOf(startWith);
                        int end = line.indexOf(endWith);
                        if (endWith.equals("-1")) {
                            end = line.length();
                        }

                        if (!endWith.endsWith("-1")) {
                            line = line.substring(0, start+startWith.length()) +
                              replacement + line.substring(end-1);
                        } else {
                            line = line.substring(0, start+startWith.length()) +
                              replacement + line.substring(end);
                        }
                    }
                } else {
                    // Section mode begins at the line containing the marker. A non-recursive call
                    // rewrites the first DIRECTORY value, e.g. DIRECTORY "D:\old"; to DIRECTORY
                    // "C:\data";. A recursive call ends the first FLAGS SYNC_INDEX line with "
                    // RECURSIVE;" or just ";". The flag then resets, so each section is edited
                    // once.
                    if (line.indexOf(startWith)>=0) {
                        findFilePathSection = true;
                    }
                    if (findFilePathSection) {
                        int start = line.indexOf("DIRECTORY \"");
                        if (start>=0 && !recursive) {
                            line = line.substring(0, start+"DIRECTORY \"".length()) +
                                replacement + line.substring(line.lastIndexOf("\""));
                            findFilePathSection = false;
                        } else {
                            start = line.indexOf("FLAGS SYNC_INDEX");
                            if (start>=0) {
                                if (replacement.trim().length()>0) {
                                    line = line.substring(0, start+"FLAGS SYNC_INDEX".length()) +
                                        " " + replacement + ";";
                                } else {
                                    line = line.substring(0, start+"FLAGS SYNC_INDEX".length()) +
                                        ";";
                                }
                                findFilePathSection = false;
                            }
                        }
                    }
                }

                sb.append(line).append("\n");
            }

            dis.close();

            // Truncates and rewrites the file even when no line matched.
            FileOutputStream fos = new FileOutputStream(fileName);
            fos.write(sb.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.log(e);
        }
    }
}
