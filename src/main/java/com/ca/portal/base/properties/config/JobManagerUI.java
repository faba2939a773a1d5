/*
 * Drives the admin screens for scheduled spider jobs. process picks one of three JSP pages from
 * the spideraction parameter and applies a save or delete through the shared JobManager. setPage
 * then copies the chosen job's details into request attributes and forwards to that page. The
 * request, response and target page are kept in fields between the two calls, so setPage relies on
 * process having set them first. Job editing is offered only when a spider service exists and this
 * server's key equals the search.engine.portal global setting; otherwise the no-spider page is
 * shown.
 */
package com.ca.portal.base.properties.config;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.admin.JobManager;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.properties.Global;
import com.ca.portal.base.properties.Job;
import com.ca.portal.base.properties.Local;
import com.ca.portal.base.search.SpiderManager;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JobManagerUI implements PortalModule {

  /**
   * Request attribute names under which setPage publishes a job's name, schedule, URL, link count
   * and start time for the JSP.
   */
  public static final String JOB_NAME = "jobName";

  public static final String JOB_SCHEDULE = "schedule";

  public static final String JOB_URL = "jobUrl";

  public static final String JOB_NUM_LINKS = "numLinks";

  public static final String JOB_START_TIME = "jobStartTime";

  private final String JSP_SPIDER_CONFIG_PAGE = "admin/spiderconfig.jsp";

  private final String JSP_SPIDER_EDIT_PAGE = "admin/spider.jsp";

  private final String JSP_NO_SPIDER_PAGE = "admin/nospider.jsp";

  private final String ACTION = "spideraction";

  /**
   * Target JSP chosen by process for the current request and read by setPage; it keeps the
   * previous request's value until overwritten.
   */
  private String jspPage = "";

  private HttpServletRequest req;

  private HttpServletResponse res;

  private StringBuffer page;

  private UserContext uc;

  private Translator tr;

  private JobManager jobManagerInstance;

  public JobManagerUI() {
    // The JobManager singleton is fetched once and reused for every request this module handles.
    jobManagerInstance = JobManager.getInstance();
  }

  /**
   * Processes the request for this module.
   *
   * @param req the request object.
   * @param res the response object.
   * @param session the PortalSession object.
   * @param context the servlet context.
   * @exception PortalException thrown if there is an unrecoverable error.
   */
  public void process(HttpServletRequest req, HttpServletResponse res, PortalSession session,
                      ServletContext context) throws PortalException {

    boolean readFileAgain = false;
    String jobName = "";

    this.req = req;
    this.res = res;
    uc = session.getUserContext();
    page = (StringBuffer) req.getAttribute("buffer");
    // Without a configured job file nothing is forwarded; only the user message is set.
    if (jobManagerInstance.getJobFile() == null) {
      uc.setMsg("Job file has not been configured.");
      return;
    }

    String spiderAction = req.getParameter(ACTION);
    if (spiderAction == null) {
      spiderAction = "";
    }

    if (SpiderManager.getSpiderService() != null &&
        (Local.getServer().getServerKey() ==
         Integer.parseInt(Global.getInstance().get("search.engine.portal")))) {
      if (spiderAction.equalsIgnoreCase("save")) {
        jspPage = JSP_SPIDER_CONFIG_PAGE;
        savePage();
        // Saving changes the job file, so it is re-read before setPage looks the job up; delete
        // does the same below.
        readFileAgain = true;
      }
      else if (spiderAction.equalsIgnoreCase("edit")) {
        jobName = Misc.getParameter(req, "RAD_SELECT");
        // Edit with no job selected falls back to the list page instead of opening an empty edit
        // form.
        if (jobName == null || jobName.length() == 0) {
          jspPage = JSP_SPIDER_CONFIG_PAGE;
        }
        else {
          jspPage = JSP_SPIDER_EDIT_PAGE;
        }
      }
      else if (spiderAction.equalsIgnoreCase("new")) {
        jspPage = JSP_SPIDER_EDIT_PAGE;
        jobName = "";
      }
      else if (spiderAction.equalsIgnoreCase("delete")) {
        jspPage = JSP_SPIDER_CONFIG_PAGE;
        jobName = Misc.getParameter(req, "RAD_SELECT");
        if (jobName != null) {
          deleteJob(jobName);
          readFileAgain = true;
        }
        // The name is cleared after deleting so setPage publishes no attributes for the removed
        // job.
        jobName = "";
      }
      else {
        jspPage = JSP_SPIDER_CONFIG_PAGE;
        // setPage treats a null name like an empty one, so no job attributes are set.
        jobName = null;
      }
    }
    else {
      jspPage = JSP_NO_SPIDER_PAGE;
      jobName = "";
    }

    if (readFileAgain) {
      jobManagerInstance.readFile();
    }
    setPage(jobName, context);
  }

  public void setPage(String jobName, ServletContext context) throws PortalException {

    if (jobName == null) {
      jobName = "";
    }

    // For a named job its index is looked up and its fields exposed; when no job has that name, j
    // stays null, the attribute reads throw, and the exception is logged, leaving only JOB_NAME
    // set.
    if (jobName.length() > 0) {
      req.setAttribute(JOB_NAME, jobName);
      int idx = -1;
      try {
        Job j = null;
        idx = jobManagerInstance.getJobIdxFromName(jobName);
        if (idx >= 0) {
          j = jobManagerInstance.getJob(idx);
        }
        req.setAttribute(JOB_NUM_LINKS, j.getNumLinks());
        req.setAttribute(JOB_SCHEDULE, j.getSchedule());
        req.setAttribute(JOB_URL, j.getURL());
        req.setAttribute(JOB_START_TIME, j.getStartTime());
      }
      catch (Exception e) {
        Log.log(e);
      }
    }

    //return the page.
    String url = new
        StringBuffer().append(PathUtility.getJSPRootPath()).append(jspPage).toString();
    // The forward target is the JSP root followed by jspPage, for example the root plus
    // "admin/spider.jsp" when editing.
    ServletRequestUtility.forwardURL(url, context, req, res);
  }

  private static String getParameter(HttpServletRequest request, String name, String defaultValue) {
    String retValue = Misc.getParameter(request, name);
    return (retValue == null || retValue.trim().length() == 0 ? defaultValue : retValue);
  }

  private void deleteJob(String jobName) {

    int idx = -1;
    // A job named "-1" is never looked up or deleted.
    if (jobName.equals("-1")) {
      return;
    }

    try {
      idx = jobManagerInstance.getJobIdxFromName(jobName);
      // An unknown name gives a negative index and deletes nothing; lookup errors are only logged.
      if (idx >= 0) {
        jobManagerInstance.deleteJob(idx);
      }
    }
    catch (Exception e) {
      Log.log(e);
    }
  }

  private void savePage() throws PortalException {

    String schedule = "";
    int depth = 0;

    String jobName = Misc.getParameter(req, "TXT_JOBNAME");
    String url = Misc.getParameter(req, "TXT_URL");
    // A missing URL, or one appendSlash cannot split, aborts the save with a user message and no
    // job is updated.
    if (url == null) {
      uc.setMsg("Unable to save spider job.");
      return;
    }
    try {
      url = appendSlash(url);
    }
    catch (NoSuchElementException nse) {
      uc.setMsg("Unable to save spider job.");
      return;
    }
    String value = Misc.getParameter(req, "TXT_LINKS");
    // An absent or empty link field counts as depth 0.
    if (value == null || value.length() == 0) {
      depth = 0;
    }
    else {
      // A non-numeric link depth stops the save and sets a user message.
      try {
        depth = Integer.parseInt(value);
      }
      catch (NumberFormatException nfe) {
        uc.setMsg("Unable to save spider job.");
        return;
      }
    }
    schedule = Misc.getParameter(req, "TXT_SCHEDULE");

    value = Misc.getParameter(req, "neworedit");

    int startHour = 0;
    int startMin = 0;

    // Both times fall back to 0 if either field is missing or not a number; for example START_HOUR
    // "7" with START_MIN "x" gives 0:00, not 7:00.
    try {
      startHour = Integer.parseInt(Misc.getParameter(req, "START_HOUR"));
      startMin = Integer.parseInt(Misc.getParameter(req, "START_MIN"));
    }
    catch (NumberFormatException nfe) {
      startHour = 0;
      startMin = 0;
    }

    // New jobs are passed index -1. Edits use the index of the job whose name matches TXT_JOBNAME;
    // if none matches, nothing is saved and no message is set.
    if (value.equals("new")) {
      try {
        jobManagerInstance.updateSpiderJob(-1, jobName, schedule, url, depth, startHour, startMin);
      }
      catch (Exception e1) {
        uc.setMsg("Unable to save spider job.");
        return;
      }
    }
    else {
      int idx = -1;
      try {
        idx = jobManagerInstance.getJobIdxFromName(jobName);

      }
      catch (Exception e1) {

      }
      if (idx >= 0) {
        try {
          jobManagerInstance.updateSpiderJob(idx, jobName, schedule, url, depth, startHour, startMin);
        }
        catch (Exception e) {
          uc.setMsg("Unable to save spider job.");
          return;
        }
      }
    }
  }

  public String appendSlash(String url) {
    StringTokenizer st = new StringTokenizer(url);
    String possibleFilename = "";
    // skip the protocol and the host
    st.nextToken(":");
    st.nextToken("/");
    st.nextToken("/");
    if (!url.endsWith("/")) {
      if (st.hasMoreTokens()) {
        while (st.hasMoreTokens()) {
          possibleFilename = st.nextToken("/");
        }
        if (possibleFilename.indexOf(".") < 0) {
          url = url + "/";
        }
      }
      else {
        url = url + "/";
      }
    }
    return url;
  }

}
