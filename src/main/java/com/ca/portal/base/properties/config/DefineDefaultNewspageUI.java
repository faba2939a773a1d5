package com.ca.portal.base.properties.config;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.dbadapter.DefaultWorkplaceDbAdapter;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.User;
import com.ca.portal.base.record.RelationshipRec;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;
import com.ca.portal.workplace.DefaultWorkplaceElement;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class defines the administration subcommands processing for
 * setting the default newspages by workgroup.
 * This class also generates the form for edit the default newspages.
 *
 */
public
class DefineDefaultNewspageUI implements PortalModule
{

  public static final String ITEMS_ATTRIBUTE = "items";

  public static final String GROUP_USER_PAIR = "pair";

  // Request parameter asking to reapply the default workplaces to all users
  public static final String REAPPLY = "reapply";

  private static final String DEFAULT_WORKPLACE_JSP = "admin/defaultworkplace.jsp";

  /**
   * Processes default workplace config requests.
   *
   * @param req        Servlet request.
   * @param res        Servlet response.
   * @param session    The portal session.
   * @param context    Servlet context.
   * @exception PortalException  Equivalent HTTP status code.
   **/
  public void process(HttpServletRequest req,
                      HttpServletResponse res,
                      PortalSession session,
                      ServletContext context) throws PortalException
  {
    UserContext usercontext = session.getUserContext();
    String[] commands = (String[])req.getAttribute("commands");
    // The caller must supply at least two commands; commands[1] selects "save" or plain display.
    String action = commands[1];

    // A failed save is only logged, so the config page is always rendered afterwards, with
    // whatever message was set.
    if(action.equalsIgnoreCase("save"))
    {
      try
      {
        savePage(req, res, session, context);
      }
      catch(Exception e)
      {
        Log.log(e);
      }
    }

    try
    {
      // Generate the config page
      generateConfigPage(req, res, session, context);
    }
    catch(Exception e)
    {
      Log.log(e);
    }

  }

  // Method to save any updates to the default newspages configuration
  // Any previous configuration is redefined with those settings.
  private void savePage(HttpServletRequest req,
                        HttpServletResponse res,
                        PortalSession session,
                        ServletContext context) throws IOException, PortalException
  {
    UserContext usercontext = session.getUserContext();
    Translator translator = session.getTranslator();

    StringBuffer feedbackMessage = new StringBuffer();
    feedbackMessage.append(translator.translate("Default Workplace properties updated."));

    String group_user_pair_list = Misc.getParameter(req,GROUP_USER_PAIR);
    // An empty pair list yields no tokens, which means no group is changed.
    StringTokenizer pairs = new StringTokenizer(group_user_pair_list, "|");
    while (pairs.hasMoreElements()) {
      String onePair = pairs.nextToken();
      StringTokenizer pairFields = new StringTokenizer(onePair,",");
      // First element is the groupkey
      String group_objectkey = pairFields.nextToken();
      if (group_objectkey != null && !group_objectkey.trim().equalsIgnoreCase("")) {
        try {
          // Get the group objectkey to use in the database
          long groupkey = Long.parseLong(group_objectkey);
          // A group with no user names is removed from the configuration instead of being saved
          // empty.
          if (pairFields.hasMoreElements()) {
            // Must rebuild the config in DB.
            // The group may have no more valid default users.
            DefaultWorkplaceElement dwe = new DefaultWorkplaceElement(groupkey);
            // Now add the default users into this list
            while (pairFields.hasMoreElements()) {
              String user_name = pairFields.nextToken();
              if (user_name != null && !user_name.trim().equalsIgnoreCase("")) {
                // Get user object key
                User defaultuser = UserDbAdapter.getUser(user_name.trim());
                if (defaultuser != null) {
                  long userobjectkey = defaultuser.getObjectKey();
                  // if different from -1 ensure the user belongs to the group
                  if (groupkey == -1) {
                    dwe.addKey(userobjectkey);
                  }
                  else {
                    RelationshipRec rec = defaultuser.getGroup(groupkey);
                    // The user is added only if the returned relationship's child is this same
                    // user.
                    if (rec != null && rec.getChildKey() == userobjectkey) {
                      // Previous condidition good --> OK!
                      dwe.addKey(userobjectkey);
                    }
                    else {
                      feedbackMessage.append(" ");
                      // User names come from the request, so they are escaped before entering the
                      // HTML message.
                      feedbackMessage.append(translator.translate("{0} does not belong to the group and cannot be the default user.", new String[] {escapeHtml(user_name)}));
                    }
                  }
                }
                else {
                  feedbackMessage.append(" ");
                  feedbackMessage.append(translator.translate("{0} not found.", new String[] {escapeHtml(user_name)}));
                }
              }
            }
            // Save this config in DB
            DefaultWorkplaceDbAdapter.save(dwe);
          }
          else {
            // No more deafult users defined for the group therefore delete the config
            // if it exists...
            try
            {
              // A failed delete is logged on its own, so the remaining pairs are still processed.
              DefaultWorkplaceDbAdapter.delete(groupkey);
            }
            catch(Exception e)
            {
              Log.log(e);
            }
          }
        }
        catch(Exception e)
        {
          Log.log(e);
        }
      }
    } // end while()

    // Now do the reapply
    String reapplyS = Misc.getParameter(req,REAPPLY);
    // Only the exact uppercase value "REAPPLY" triggers the reset; any other value or an absent
    // parameter does nothing.
    boolean reapply = "REAPPLY".equals(reapplyS);
    if (reapply) {
      try {
        // For this we just need to update all user nodes  &
        // clean the global tree if exists!
        UserDbAdapter.updateUsersWorkplaceReset(true);
      }
      catch (Exception e) {
        Log.log(e);
      }
    }

    // The message accumulated above is shown even if some pairs failed and were only logged.
    usercontext.setMsg(feedbackMessage.toString());
  }

  // Method to generate the default workplace configuration JSP page
  private void generateConfigPage(HttpServletRequest req,
                                  HttpServletResponse res,
                                  PortalSession session,
                                  ServletContext context) throws IOException
  {
    // Get the list of current default config
    // This is a list of DefaultWorkplaceElement objects
    DefaultWorkplaceElement[] items = null;
    try
    {
      // If loading fails, the items attribute is left unset and the page is still forwarded.
      items = DefaultWorkplaceDbAdapter.load();
    }
    catch(Exception e)
    {
      Log.log(e);
    }
    if(items != null)
    {
      req.setAttribute(ITEMS_ATTRIBUTE, items);
    }
    String url = new StringBuffer()
      .append(PathUtility.getJSPRootPath())
      .append(DEFAULT_WORKPLACE_JSP).toString();
    ServletRequestUtility.forwardURL(url, context, req, res);
  }

  // Encodes plain text for display inside the HTML message area
  private static String escapeHtml(String s)
  {
    // Null input throws here; callers pass only names already checked for null.
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
