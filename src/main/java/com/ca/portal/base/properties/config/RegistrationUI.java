/*
 * Shows and saves the self-registration settings kept in the Registration properties. process runs
 * savePage for the "save" command and then always calls configPage. configPage loads the
 * properties and passes them, with group and template lists, to a JSP that renders the form.
 * savePage normalizes checkbox values to "true"/"false", rejects one inconsistent combination,
 * writes every field, saves, and then reapplies the configuration. Outcomes are reported through
 * UserContext.setMsg.
 */
package com.ca.portal.base.properties.config;

import com.ca.portal.base.PortalModule;
import com.ca.portal.base.PortalSession;
import com.ca.portal.base.admin.AdminOperations;
import com.ca.portal.base.admin.GroupListData;
import com.ca.portal.base.admin.Groups;
import com.ca.portal.base.api.PortalException;
import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.dbadapter.UserDbAdapter;
import com.ca.portal.base.object.Template;
import com.ca.portal.base.object.User;
import com.ca.portal.base.properties.Registration;
import com.ca.portal.resources.util.Misc;
import com.ca.portal.util.Log;
import com.ca.portal.util.PathUtility;
import com.ca.portal.util.ServletRequestUtility;
import com.ca.portal.util.i18n.Translator;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegistrationUI implements PortalModule
{

    /**
     * Request attribute key under which the loaded Registration object is passed to the JSP.
     */
    public static final String REGISTRATION_PROPERTIES_INSTANCE = "REGISTRATION_PROPERTIES_INSTANCE";

    private final String JSP_PAGE = "admin/registerprop.jsp";

    private Translator translator;
    private StringBuffer page;

    private UserContext uc;

    private Registration instance = Registration.getInstance();

    private static final boolean DEBUG = false;

    public void process(HttpServletRequest req, HttpServletResponse res, PortalSession session, ServletContext context)
            throws PortalException
    {

        uc = session.getUserContext();

        page = (StringBuffer) req.getAttribute("buffer");

        translator = session.getTranslator();

        String commands[] = (String[]) req.getAttribute("commands");
        String action = commands[1];

        try
        {
            // configPage runs after a save and reloads the properties, so the form shows what was
            // stored, or the unchanged values when validation rejected the input.
            if (action.equalsIgnoreCase("save"))
            {
                savePage(req, res, context);
            }

            configPage(req, res, session, context);
        } catch (IOException e)
        {
            Log.log(e);
        }
    }

    private void configPage(HttpServletRequest req, HttpServletResponse res, PortalSession session,
            ServletContext context) throws IOException
    {
        GroupListData dataItem = Groups.getGroupList();
        req.setAttribute("GROUPS_LIST", dataItem);

        User user = null;
        try
        {
            // If the user lookup or template query fails, the error is logged and the JSP is still
            // forwarded, without TEMPLATES_LIST and USERKEY.
            user = UserDbAdapter.getUser(session.getUserKey());
            Template[] templatelist = AdminOperations.getTemplatesForUser(user);
            req.setAttribute("TEMPLATES_LIST", templatelist);
            req.setAttribute("USERKEY", new Long(user.getObjectKey()).toString());
        } catch (Exception e)
        {
            Log.log(e);
        }

        // Loaded on every render, so values saved by another request are shown.
        instance.load();
        req.setAttribute(REGISTRATION_PROPERTIES_INSTANCE, instance);

        String url = new StringBuffer().append(PathUtility.getJSPRootPath()).append(JSP_PAGE).toString();
        // Rendering happens in the forward to the JSP root plus admin/registerprop.jsp, not in
        // this module's buffer.
        ServletRequestUtility.forwardURL(url, context, req, res);
    }

    private void savePage(HttpServletRequest req, HttpServletResponse res, ServletContext context)
    {
        // Loading first means the set calls below start from the stored properties before
        // overwriting the submitted keys.
        instance.load();

        String registrationEnabled = Misc.getParameter(req, "registration.enabled");
        String registrationIntroduction = Misc.getParameter(req, "registration.introduction");
        String createUserOnRegistration = Misc.getParameter(req, "create.user.on.registration");
        String defaultGroup = Misc.getParameter(req, "defaultgroup");
        String templateKey = Misc.getParameter(req, "template.key");
        String lockoutNewUser = Misc.getParameter(req, "lockout.new.user");

        String sendEmailOnRegistration = Misc.getParameter(req, "send.email.on.registration");
        String notifyEmailAddress = Misc.getParameter(req, "notify.email.address");
        String notifyEmailSubject = Misc.getParameter(req, "notify.email.subject");
        notifyEmailSubject = Misc.getParameter(req, "notify.email.subject");
        String emailToUser = Misc.getParameter(req, "email.user.on.registration");
        String emailUserSubject = Misc.getParameter(req, "email.user.subject");
        String emailUserGreeting = Misc.getParameter(req, "email.user.greeting");

        //create string Boolean values of the checkboxes
        if (!"true".equalsIgnoreCase(registrationEnabled))
        {
            // An unticked checkbox is not submitted, so a null parameter, like any value other
            // than "true" in any case, becomes "false"; a value such as "TRUE" keeps its original
            // spelling.
            registrationEnabled = "false";
        }

        if (!"true".equalsIgnoreCase(createUserOnRegistration))
        {
            createUserOnRegistration = "false";
        }

        if (!"true".equalsIgnoreCase(lockoutNewUser))
        {
            lockoutNewUser = "false";
        }

        if (!"true".equalsIgnoreCase(sendEmailOnRegistration))
        {
            sendEmailOnRegistration = "false";
        }

        if (!"true".equalsIgnoreCase(emailToUser))
        {
            emailToUser = "false";
        }

        // With registration on, either a user is created or a notification email is sent
        if ("true".equalsIgnoreCase(registrationEnabled))
        {
            // With registration enabled and both create-user and send-email unticked, the input is
            // refused: nothing is set or saved, and the message explains why. With registration
            // off, any combination is accepted.
            if (!"true".equalsIgnoreCase(sendEmailOnRegistration)
                    && !"true".equalsIgnoreCase(createUserOnRegistration))
            {
                String invalidConfig =
                        translator.translate("Send email on registration is required " + "if users are not created or users are locked out.");
                uc.setMsg(invalidConfig);
                return;
            }
        }

        // Text fields such as the introduction, default group and template key are stored exactly
        // as submitted, with no check here.
        instance.set("registration.enabled", registrationEnabled, true);
        instance.set("registration.introduction", registrationIntroduction, true);
        instance.set("create.user.on.registration", createUserOnRegistration, true);
        instance.set("default.group", defaultGroup, true);
        instance.set("template.key", templateKey, true);
        instance.set("lockout.new.user", lockoutNewUser, true);

        instance.set("send.email.on.registration", sendEmailOnRegistration, true);
        instance.set("notify.email.address", notifyEmailAddress, true);
        instance.set("notify.email.subject", notifyEmailSubject, true);
        instance.set("email.user.on.registration", emailToUser, true);
        instance.set("email.user.subject", emailUserSubject, true);
        instance.set("email.user.greeting", emailUserGreeting, true);


        try
        {
            // setRegistrationConfiguration runs only when the save succeeds; a PortalException
            // from either call is logged and reported as a failed update.
            instance.save();
            Registration.setRegistrationConfiguration();
            uc.setMsg(translator.translate("Registration properties updated."));
        } catch (PortalException e)
        {
            Log.log(e);
            uc.setMsg(translator.translate("Update Registration properties failed."));
        }
    }
}
