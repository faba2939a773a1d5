/*
 * Supplies a UserContext with fixed values: it reports only the object key given at construction
 * and the en_US locale, returns null from every other getter and ignores both setters.
 */
package com.ca.portal.base.admin;

import com.ca.portal.base.api.UserContext;
import com.ca.portal.base.object.Template;

//fixed user context for newspages
public class NewspageUserContext implements UserContext{

    public NewspageUserContext(long objectKey){
	this.objectKey = objectKey;
    }

    public long getObjectKey() { return objectKey;}
    public String getLocaleStr() {return "en_US";}

    private long objectKey;
    public String getDirectory() { return null;}
    public String getShareDir() { return null;}
    public String getMsg() { return null;}
    /**
     * Messages are dropped, so getMsg stays null after setMsg.
     */
    public void setMsg(String s) {}
    public String getSessionId() { return null;}
    public Template getTemplate() { return null;}
    public void setTemplate(Template t){}


}
