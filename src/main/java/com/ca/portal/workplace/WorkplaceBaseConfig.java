package com.ca.portal.workplace;

import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.dbadapter.DocumentDbAdapter;
import com.ca.portal.base.dbadapter.WorkplaceDbAdapter;
import com.ca.portal.base.object.Document;
import com.ca.portal.base.object.User;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.Personalization;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.EncodingManager;
import com.ca.portal.util.i18n.Translator;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles the workplace configuration commands. The command is the URI segment right after the
 * first one, and each command either forwards to a configuration JSP or saves and then redirects
 * to the workplace load path.
 */
public class WorkplaceBaseConfig {

  private final static boolean DEBUG = false;

  public static final String ACTION = "action";
  public static final String SHOW_MAIN = "main";
  public static final String SHOW_TOPLEFT = "topleft";
  public static final String SHOW_RIGHT = "right";

  public static final String NUMBEROFCOLUMNS = "NUMBEROFCOLUMNS";
  public static final int NUMBEROFCOLUMNS_DEFAULT = 4;
  public static final int MAX_COLUMNS = 10;

  private final static String MAIN_CONFIG = "workplace/config.jsp";
  private final static String CONFIG_TOPLEFT = "workplace/configtopleft.jsp";
  private final static String CONFIG_RIGHT = "workplace/baseconfig.jsp";

  public static void baseconfig(HttpServletRequest request, HttpServletResponse response, PortalSession portalsession,
      ServletContext context) throws PortalException {

    User user = portalsession.getUser();

    String[] URIPieces = ServletRequestUtility.getURIParameters(request);
    int mainBranchindex = 1;
    // A URI with fewer than two segments throws ArrayIndexOutOfBoundsException here.
    String command = URIPieces[mainBranchindex];

    if ("baseconfig".equalsIgnoreCase(command)) {
      String action = Misc.getParameter(request, ACTION);
      // A missing or blank action shows the main configuration page.
      if (action == null || action.trim().equals("")) {
        action = SHOW_MAIN;
      }

      String jspPage = "";

      if (SHOW_MAIN.equalsIgnoreCase(action)) {
        // The page ID is passed to the JSP as the raw URI segment, without being parsed.
        String pageIdString = URIPieces[mainBranchindex + 1];
        request.setAttribute("SAVER_PAGE_ID", pageIdString);

        jspPage = MAIN_CONFIG;
      } else if (SHOW_TOPLEFT.equalsIgnoreCase(action)) {
        jspPage = CONFIG_TOPLEFT;
      } else if (SHOW_RIGHT.equalsIgnoreCase(action)) {
        String pageIdString = URIPieces[mainBranchindex + 1];
        jspPage = CONFIG_RIGHT;
        // This parse runs outside the try, so a non-numeric page ID propagates as
        // NumberFormatException instead of being swallowed.
        long pageId = Long.parseLong(pageIdString);
        // If loading fails, the page is still shown, just without a WORKPLACE attribute.
        try {
          Workplace workplace = WorkplaceDbAdapter.load(user, pageId);
          request.setAttribute("WORKPLACE", workplace);
        } catch (Exception e) {
        }
      }
      // An action matching none of the branches leaves jspPage empty, so the forward goes to the
      // bare JSP root path.
      promptConfigurePage(request, response, context, jspPage);
    } else if ("basesave".equalsIgnoreCase(command)) {
      Workplace workplace = parseStringifiedWorkplace(request);
      // The owner always comes from the session user, never from the submitted form.
      workplace.setUserObjectkey(user.getObjectKey());

      long workplaceID = workplace.getWorkplaceID();
      if (workplaceID != Workplace.NEW_WORKPLACE) {
        // keep the required flag of the stored workplace
        try {
          Workplace oldWorkplace = WorkplaceDbAdapter.load(user, workplaceID);
          if (oldWorkplace != null) workplace.setRequired(oldWorkplace.isRequired());
        } catch (Exception e) {
        }
      }
      try {
        long resultWrkPlcID = WorkplaceDbAdapter.save(workplace);
        // The redirect uses the ID that save returns, because the parsed ID is NEW_WORKPLACE when
        // the workplace is new.
        response.sendRedirect(new StringBuffer().append(PathUtility.getServletRootPath()).append("workplace/load/").append(
            resultWrkPlcID).toString());
      } catch (Exception e) {
        throw new PortalException(e);
      }
    } else if ("basechangecolumnnumber".equalsIgnoreCase(command)) {
      // Nothing is saved here. The submitted layout is parsed and shown again with the requested
      // column count, which is passed on as an unchecked string.
      String howmanycolumns = Misc.getParameter(request, NUMBEROFCOLUMNS);
      Workplace workplace = parseStringifiedWorkplace(request);
      request.setAttribute(NUMBEROFCOLUMNS, howmanycolumns);
      request.setAttribute("WORKPLACE", workplace);
      String jspPage = CONFIG_RIGHT;
      promptConfigurePage(request, response, context, jspPage);
    } else if ("baseminimize".equalsIgnoreCase(command)) {
      minimizeOneElement(user, request);
      try {
        // The workplace ID is read from the URI again so the browser reloads the same workplace
        // after the change.
        long workplaceID = getWorkplaceID(request);
        response.sendRedirect(new StringBuffer().append(PathUtility.getServletRootPath()).append("workplace/load/").append(
            workplaceID).toString());
      } catch (Exception e) {
        throw new PortalException(e);
      }
    } else if ("basedelete".equalsIgnoreCase(command)) {
      removeOneElement(user, request);

      try {
        long workplaceID = getWorkplaceID(request);
        response.sendRedirect(new StringBuffer().append(PathUtility.getServletRootPath()).append("workplace/load/").append(
            workplaceID).toString());
      } catch (Exception e) {
        throw new PortalException(e);
      }
    }
  }

  /**
   * Parse stringified workplace portlet.  This method transforms the String input
   * into corresponding object representations.
   * 
   * <p>Here is an example input:
   * 
   * <pre>
   * (5,276,502)|(1)(N171)(2)|()
   * </pre>
   * 
   * @param request The HTTP request object containing the stringified workplace.
   * @return The workplace object translated from the stringified format
   * 
   * @throws PortalException if any problem occurs during the parsing and extraction
   * of data.
   */
  private static Workplace parseStringifiedWorkplace(HttpServletRequest request) throws PortalException {
    Personalization personalization = (Personalization) request.getAttribute("Personalization");
    Translator translator = personalization.getTranslator();

    String title = Misc.getParameter(request, "WORKPLACETITLE", EncodingManager.getEncodingFromLocale(translator.getLocale()));
    if ((title != null) && (title.trim().equals(""))) {
    }

    String stringifiedWorkplace = request.getParameter("WORKPLACEASSTRING");
    if ((stringifiedWorkplace == null) || (stringifiedWorkplace.trim().equals(""))) {
      throw new PortalException();
    }

    // Format is "(id,width1,width2,...)" followed by one pipe-separated token per column. For
    // example, "(5,276,502)|(1)(N171)(2)|()" gives workplace 5 with widths 276 and 502. Column 0
    // holds documents 1, 171 (minimized) and 2, and column 1 is empty.
    StringTokenizer tokensAroundPipes = new StringTokenizer(stringifiedWorkplace.toString(), "|");
    StringTokenizer idAndColWidths = new StringTokenizer(tokensAroundPipes.nextToken(), ",");

    // parse workplace ID from the first token
    String workplaceID = idAndColWidths.nextToken();

    // strip the leading parenthesis
    workplaceID = workplaceID.substring(1);

    // A non-numeric ID such as "(new" parses as NEW_WORKPLACE, so the save creates a workplace.
    long wrkplcIDLong = Workplace.NEW_WORKPLACE;
    try {
      wrkplcIDLong = Long.parseLong(workplaceID);
    } catch (NumberFormatException e) {
      wrkplcIDLong = Workplace.NEW_WORKPLACE; // signals that a new workplace must be used
    }

    Workplace workplace = new Workplace();
    workplace.setTitle(title);
    workplace.setWorkplaceID(wrkplcIDLong);

    String colWidth = null;
    while (idAndColWidths.hasMoreTokens()) {
      colWidth = idAndColWidths.nextToken().trim();
      // Only the last width carries the closing parenthesis.
      if (colWidth.endsWith(")")) colWidth = colWidth.substring(0, colWidth.length() - 1);

      // default width 300, minimum width 100
      int colWidthInt = 300;
      try {
        colWidthInt = Integer.parseInt(colWidth);
      } catch (NumberFormatException e) {
        colWidthInt = 300;
      }
      // A width of "50" becomes 100 and "abc" becomes 300. There is no upper limit.
      if (colWidthInt < 100) colWidthInt = 100;

      WorkplaceElementColumn column = new WorkplaceElementColumn();
      column.setWidth(colWidthInt);
      workplace.addColumn(column);
    }
    int pos = -1;
    int endPos = -1;
    String docID = null;
    long docIDLong = -1;
    String docIDs = null;
    WorkplaceElementColumn[] columnArray = workplace.getColumns();
    WorkplaceElement[] elementArray = null;
    int currentColumn = 0;

    while (tokensAroundPipes.hasMoreTokens()) {
      docIDs = tokensAroundPipes.nextToken();
      // StringTokenizer skips empty tokens between pipes, so an empty column has to be sent as
      // "()" to keep later columns in their positions.
      if (docIDs.length() == 2) {
        // empty column "()"
        currentColumn++;
        continue;
      }
      pos = -1;
      List elements = new ArrayList();
      WorkplaceElement element = new WorkplaceElement();
      boolean isMinimized = false;
      // pos starts at -1, so pos + 2 skips the first "(". After that, pos + 2 skips the ")(" pair.
      // In "(1)(N171)(2)", the ends at 2, 8 and 11 yield "1", "N171" and "2".
      while ((endPos = docIDs.indexOf(')', pos + 1)) != -1) {
        // Strip the parentheses around the document ID
        docID = docIDs.substring(pos + 2, endPos);

        // Use initial N character to signal Minimized component
        isMinimized = false;
        if (docID.charAt(0) == 'N') {
          docID = docID.substring(1);
          isMinimized = true;
        }

        try {
          docIDLong = Long.parseLong(docID);
        } catch (NumberFormatException e) {
          throw new PortalException(e);
        }

        // Every referenced document must exist, or the whole layout is rejected. The element title
        // always comes from the document, not from the request.
        Document document = DocumentDbAdapter.getDocument(docIDLong);
        if (document == null) throw new PortalException();

        element.setDocumentID(docIDLong);
        element.setTitle(document.getObjectName());
        element.setMinimized(isMinimized);

        elements.add(element);
        // A fresh element is needed because the previous one is now held in the list.
        element = new WorkplaceElement();
        pos = endPos;
      }

      // assign the parsed elements to the current column
      elementArray = new WorkplaceElement[elements.size()];
      elements.toArray(elementArray);
      elements.clear();
      // There must be no more column tokens than widths, otherwise this index overruns the column
      // array. Columns without a token keep an empty component array.
      columnArray[currentColumn++].setComponents(elementArray);
    }

    return workplace;
  }

  /**
   * Toggle the minimized state of a single workplace element in column-row position of
   * the workplace that is loaded for user.  This method handles requests on the path
   * which are of the form
   * 
   * <pre>
   * /portal/workplace/baseminimize/URI?columnindex=1&rowindex=2&documentid=104
   * </pre>
   * 
   * @param user The user.
   * @param request Request object (must contain column index, row index, and current document ID).
   * 
   * @throws PortalException if there was a problem loading workplace into object structure.
   */
  private static void minimizeOneElement(User user, HttpServletRequest request) throws PortalException {
    user.getObjectKey();
    Workplace workplace = null;
    WorkplaceElementColumn[] columns = null;
    WorkplaceElement element = null;

    String columnIndex = request.getParameter("columnindex");
    String rowIndex = request.getParameter("rowindex");
    String documentID = request.getParameter("documentid");
    int columnIndexInt = -1;
    int rowIndexInt = -1;
    long documentIDLong = -1;

    if (columnIndex == null || columnIndex.trim().equals("") || rowIndex == null || rowIndex.trim().equals("") || documentID == null
        || documentID.trim().equals("")) {
      throw new PortalException();
    }
    try {
      columnIndexInt = Integer.parseInt(columnIndex);
      rowIndexInt = Integer.parseInt(rowIndex);
      documentIDLong = Long.parseLong(documentID);
    } catch (NumberFormatException e) {
      throw new PortalException(e);
    }

    long workplaceID = getWorkplaceID(request);
    // -1 means the URI holds no workplace ID.
    if (workplaceID == -1) throw new PortalException();

    try {
      workplace = WorkplaceDbAdapter.load(user, workplaceID);
    } catch (Exception e) {
      throw new PortalException(e);
    }
    columns = workplace.getColumns();

    // Only the upper bounds are checked, so a negative index throws. The document ID must also
    // match, so a stale position that now holds another document leaves the workplace unchanged
    // and unsaved.
    if (columnIndexInt < columns.length) {
      WorkplaceElement[] elements = columns[columnIndexInt].getComponents();
      if (rowIndexInt < elements.length && documentIDLong == elements[rowIndexInt].getDocumentID()) {
        boolean currentState = elements[rowIndexInt].isMinimized();
        // This is a toggle, so repeating the same request restores the previous state.
        elements[rowIndexInt].setMinimized(!currentState);

        try {
          WorkplaceDbAdapter.save(workplace);
        } catch (Exception e) {
          throw new PortalException(e);
        }
      }
    }
  }

  /**
   * Remove single workplace element in column-row position of workplace that is loaded
   * for user.  This method does not alter the display order of remaining elements.  This method
   * handles requests on the path which are of the form
   * 
   * <pre>
   * /portal/workplace/basedelete/URI?columnindex=1&rowindex=2&documentid=104
   * </pre>
   * 
   * @param user The user.
   * @param request Request object (must contain column index, row index, and current document ID).
   * 
   * @throws PortalException if there was a problem loading workplace into object structure.
   */
  private static void removeOneElement(User user, HttpServletRequest request) throws PortalException {
    user.getObjectKey();
    Workplace workplace = null;
    WorkplaceElementColumn[] columns = null;
    WorkplaceElement element = null;

    String columnIndex = request.getParameter("columnindex");
    String rowIndex = request.getParameter("rowindex");
    String documentID = request.getParameter("documentid");
    int columnIndexInt = -1;
    int rowIndexInt = -1;
    long documentIDLong = -1;

    if (columnIndex == null || columnIndex.trim().equals("") || rowIndex == null || rowIndex.trim().equals("") || documentID == null
        || documentID.trim().equals("")) {
      throw new PortalException();
    }

    try {
      columnIndexInt = Integer.parseInt(columnIndex);
      rowIndexInt = Integer.parseInt(rowIndex);
      documentIDLong = Long.parseLong(documentID);
    } catch (NumberFormatException e) {
      throw new PortalException(e);
    }

    long workplaceID = getWorkplaceID(request);
    if (workplaceID == -1) throw new PortalException();

    try {
      workplace = WorkplaceDbAdapter.load(user, workplaceID);
    } catch (Exception e) {
      throw new PortalException(e);
    }
    columns = workplace.getColumns();

    if (columnIndexInt < columns.length) {
      WorkplaceElement[] elements = columns[columnIndexInt].getComponents();
      if (rowIndexInt < elements.length && documentIDLong == elements[rowIndexInt].getDocumentID()) {
        // Copies every element except the removed row, keeping their order. For example, removing
        // row 1 from [e0, e1, e2] leaves [e0, e2].
        if (elements.length > 1) {
          WorkplaceElement[] newElements = new WorkplaceElement[elements.length - 1];
          int dest = 0;
          for (int i = 0; i < elements.length; i++) {
            if (i != rowIndexInt) {
              newElements[dest] = elements[i];
              dest++;
            }
          }

          columns[columnIndexInt].setComponents(newElements);
          elements = null;
        } else {
          // An empty array, not null, because column code reads components.length.
          columns[columnIndexInt].setComponents(new WorkplaceElement[0]);
          elements = null;
        }

        try {
          WorkplaceDbAdapter.save(workplace);
        } catch (Exception e) {
          throw new PortalException(e);
        }
      }
    }
  }

  /**
   * Get workplace ID from the request URI, where it follows the "workplace" segment
   * and the action segment.  If the URI holds no workplace ID, -1 is returned.
   * 
   * @param request The HTTP request object containing the workplace ID.
   * @return The workplace ID or -1 if not found.
   */
  private static long getWorkplaceID(HttpServletRequest request) {
    String[] URIPieces = ServletRequestUtility.getURIParameters(request);
    String action = "";
    long workplaceID = -1;

    int i = 0;
    int length = URIPieces.length;
    int positionOfWorkplaceInURI = 0;
    // If no segment is "workplace", the position ends at length, the bound check below fails, and
    // -1 is returned. For example, ["workplace", "basedelete", "42"] gives position 0 and ID 42.
    for (i = 0; i < length; i++) {
      String s = URIPieces[i];
      if ("workplace".equalsIgnoreCase(s)) break;
      positionOfWorkplaceInURI++;
    }
    if ((length - 1 > positionOfWorkplaceInURI) && (!URIPieces[positionOfWorkplaceInURI + 1].trim().equals(""))) {
      action = URIPieces[positionOfWorkplaceInURI + 1];
      if ((length - 1 >= positionOfWorkplaceInURI + 2) && (!URIPieces[positionOfWorkplaceInURI + 2].trim().equals(""))) {
        // A non-numeric segment here throws NumberFormatException.
        workplaceID = Long.parseLong(URIPieces[positionOfWorkplaceInURI + 2]);
      }
    }

    return workplaceID;
  }

  /**
   * Forward the user to the appropriate JSP page.
   * 
   * @param req HTTP request object to forward.
   * @param res HTTP response.
   * @param context Servlet context required to find configuration JSP page within context.
   * @param jspPage The JSP page being used to configure page.
   */
  private static void promptConfigurePage(HttpServletRequest req, HttpServletResponse res, ServletContext context, String jspPage) {
    // jspPage is relative to the JSP root path.
    final String url = new StringBuffer().append(PathUtility.getJSPRootPath()).append(jspPage).toString();
    ServletRequestUtility.forwardURL(url, context, req, res);
  }
}
