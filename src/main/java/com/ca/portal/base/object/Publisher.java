/*
 * Wraps a PublisherRec and passes every getter, setter, change-tracking call and validation
 * through to it, so the record holds all of this object's state.
 */
package com.ca.portal.base.object;

import com.ca.portal.base.record.PublisherRec;

import java.io.Serializable;

public class Publisher implements MutableObject, Serializable {

    private PublisherRec publisherRec;

    public Publisher() {
        this.publisherRec = new PublisherRec();
    }

    public boolean isChanged() {
        return publisherRec.isChanged();
    }

    public void clearChanged() {
        publisherRec.clearChanged();
    }

    public long getObjectKey() {
        return publisherRec.getObjectKey();
    }

    public void setObjectKey(long newObjectKey) {
        publisherRec.setObjectKey( newObjectKey );
    }

    public String getObjectName() {
        return publisherRec.getObjectName();
    }

    public void setObjectName(String v) {
        publisherRec.setObjectName( v );
    }

    public PublisherRec getPublisherRec() {
        return publisherRec;
    }

    /**
     * Validates the current object name by handing it to the one-argument form.
     */
    public String validate() {
        return validate(getObjectName());
    }

    public String validate(String objectName) {
        // Returns whatever message PublisherRec.validate produces for this name, unchanged.
        String msg = getPublisherRec().validate(objectName);
        return msg;
    }
}
