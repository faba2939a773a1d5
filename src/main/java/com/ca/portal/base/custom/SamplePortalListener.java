package com.ca.portal.base.custom;

import com.ca.portal.base.GlobalData;
import com.ca.portal.util.Log;
import com.ca.portal.util.i18n.TranslatorController;

/**
 * An example PortalListener: writes the portal's start, restart and shutdown to the log. It is
 * named in custom.properties: custom.portal.listener=com.ca.portal.base.custom.SamplePortalListener
 */
public class SamplePortalListener implements PortalListener {

    /** Called once the portal has started. */
    public void startup() {
        log("{0} has started.");
    }

    /** Called when an administrator restarts the portal, before it stops. */
    public void restart() {
        log("{0} is restarting.");
    }

    /** Called when an administrator shuts the portal down, before it stops. */
    public void shutdown() {
        log("{0} is shutting down.");
    }

    private void log(String message) {
        // The message is the translation key for the default translator, not a user's one. Its {0}
        // is then filled with the product name, so every log line names the product.
        Log.log(TranslatorController.getInstance().getDefaultTranslator().translate(message,
            new String[] {GlobalData.PRODUCT_NAME}), this);
    }
}
