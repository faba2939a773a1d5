package com.ca.portal.base.record;

import java.io.Serializable;

/**
 * UserRec represents the contents of a POR_USER database record: the
 * personal data, default group, home folder, template and news settings of
 * a user.  Used by the User class.
 */
public class UserRec implements Serializable {

    // record fields
    private long objectKey;
    private String firstName;
    private String lastName;
    private long defaultGroup;
    private long homeFolderKey;
    private String email;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String country;
    private String zip;
    private String homePhone;
    private String company;
    private String title;
    private String businessPhone;
    private String fax;
    private String department;
    private String pager;
    private String cellPhone;
    private long templatePtr;
    private int templateKey;
    private int publicNews;
    private long groupNews;
    private int privateNews;
    private boolean workplaceReset;

    /**
     * This is not a record field: setIsNew never sets changed, and clearChanged leaves it alone.
     */
    private boolean isNew = false;

    // set any time any of the data fields of this object are changed
    protected boolean changed;

    /**
     * Constructor for UserRec.  Initializes the default values.
     */
    public UserRec() {
        // A freshly built record reports itself as unchanged, even though every field holds a
        // default.
        changed = false;
        // -1 means that no key has been assigned yet. The same marker is used for defaultGroup and
        // homeFolderKey.
        objectKey = -1L;
        // The string fields start as "" and the setters ignore null, so these fields are never
        // null and compareTo in the setters cannot throw.
        firstName = "";
        lastName = "";
        defaultGroup = -1L;
        homeFolderKey = -1L;
        email = "";
        address1 = "";
        address2 = "";
        city = "";
        state = "";
        country = "";
        zip = "";
        homePhone = "";
        company = "";
        title = "";
        businessPhone = "";
        fax = "";
        department = "";
        pager = "";
        cellPhone = "";
        // A template pointer below zero is replaced by the user's own key when the record is
        // saved.
        templatePtr = -1L;
        // 0 means off for the news flags below. For groupNews, -1 stands for the system.
        templateKey = 0;
        publicNews = 0;
        groupNews = -1L;
        privateNews = 0;
        workplaceReset = false;
    }

    /**
     * Returns the "changed" status of the object.
     * @return boolean
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * Clear the "changed" status of the object.
     */
    public void clearChanged() {
        // This is the only way to reset the flag. Setters set it but never clear it, even when a
        // value is changed back.
        this.changed = false;
    }

    /**
     * Is this a new user record (not yet in the database)?
     * @return boolean
     */
    public boolean isNew() {
        return isNew;
    }

    /**
     * Sets is new flag
     * @param isNew The isNew to set
     */
    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * Basic validation for user record.  The user name itself is checked by
     * the object record.
     * @param key
     * @return String null when valid
     */
    public String validate(String key) {
        // This always returns null, so every record passes.
        return null;
    }

    /**
     * @return the object key
     */
    public long getObjectKey() {
        return objectKey;
    }

    /**
     * @param v the object key
     */
    public void setObjectKey(long v) {
        // Setting the current value again leaves changed untouched. The same rule holds for every
        // numeric and boolean setter.
        if (v != objectKey) {
            objectKey = v;
            changed = true;
        }
    }

    /**
     * @return the first name
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @param v the first name; null is ignored
     */
    public void setFirstName(String v) {
        // The comparison is exact and case-sensitive. "smith" replacing "Smith" counts as a
        // change, while an equal string does not. All the string setters work this way.
        if (v != null && firstName.compareTo(v) != 0) {
            firstName = v;
            changed = true;
        }
    }

    /**
     * @return the last name
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @param v the last name; null is ignored
     */
    public void setLastName(String v) {
        if (v != null && lastName.compareTo(v) != 0) {
            lastName = v;
            changed = true;
        }
    }

    /**
     * @return the e-mail address
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param v the e-mail address; null is ignored
     */
    public void setEmail(String v) {
        if (v != null && email.compareTo(v) != 0) {
            email = v;
            changed = true;
        }
    }

    /**
     * @return the first address line
     */
    public String getAddress1() {
        return address1;
    }

    /**
     * @param v the first address line; null is ignored
     */
    public void setAddress1(String v) {
        if (v != null && address1.compareTo(v) != 0) {
            address1 = v;
            changed = true;
        }
    }

    /**
     * @return the second address line
     */
    public String getAddress2() {
        return address2;
    }

    /**
     * @param v the second address line; null is ignored
     */
    public void setAddress2(String v) {
        if (v != null && address2.compareTo(v) != 0) {
            address2 = v;
            changed = true;
        }
    }

    /**
     * @return the city
     */
    public String getCity() {
        return city;
    }

    /**
     * @param v the city; null is ignored
     */
    public void setCity(String v) {
        if (v != null && city.compareTo(v) != 0) {
            city = v;
            changed = true;
        }
    }

    /**
     * @return the state
     */
    public String getState() {
        return state;
    }

    /**
     * @param v the state; null is ignored
     */
    public void setState(String v) {
        if (v != null && state.compareTo(v) != 0) {
            state = v;
            changed = true;
        }
    }

    /**
     * @return the country
     */
    public String getCountry() {
        return country;
    }

    /**
     * @param v the country; null is ignored
     */
    public void setCountry(String v) {
        if (v != null && country.compareTo(v) != 0) {
            country = v;
            changed = true;
        }
    }

    /**
     * @return the zip code
     */
    public String getZip() {
        return zip;
    }

    /**
     * @param v the zip code; null is ignored
     */
    public void setZip(String v) {
        if (v != null && zip.compareTo(v) != 0) {
            zip = v;
            changed = true;
        }
    }

    /**
     * @return the home phone number
     */
    public String getHomePhone() {
        return homePhone;
    }

    /**
     * @param v the home phone number; null is ignored
     */
    public void setHomePhone(String v) {
        if (v != null && homePhone.compareTo(v) != 0) {
            homePhone = v;
            changed = true;
        }
    }

    /**
     * @return the company
     */
    public String getCompany() {
        return company;
    }

    /**
     * @param v the company; null is ignored
     */
    public void setCompany(String v) {
        if (v != null && company.compareTo(v) != 0) {
            company = v;
            changed = true;
        }
    }

    /**
     * @return the job title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param v the job title; null is ignored
     */
    public void setTitle(String v) {
        if (v != null && title.compareTo(v) != 0) {
            title = v;
            changed = true;
        }
    }

    /**
     * @return the business phone number
     */
    public String getBusinessPhone() {
        return businessPhone;
    }

    /**
     * @param v the business phone number; null is ignored
     */
    public void setBusinessPhone(String v) {
        if (v != null && businessPhone.compareTo(v) != 0) {
            businessPhone = v;
            changed = true;
        }
    }

    /**
     * @return the fax number
     */
    public String getFax() {
        return fax;
    }

    /**
     * @param v the fax number; null is ignored
     */
    public void setFax(String v) {
        if (v != null && fax.compareTo(v) != 0) {
            fax = v;
            changed = true;
        }
    }

    /**
     * @return the department
     */
    public String getDepartment() {
        return department;
    }

    /**
     * @param v the department; null is ignored
     */
    public void setDepartment(String v) {
        if (v != null && department.compareTo(v) != 0) {
            department = v;
            changed = true;
        }
    }

    /**
     * @return the pager number
     */
    public String getPager() {
        return pager;
    }

    /**
     * @param v the pager number; null is ignored
     */
    public void setPager(String v) {
        if (v != null && pager.compareTo(v) != 0) {
            pager = v;
            changed = true;
        }
    }

    /**
     * @return the cell phone number
     */
    public String getCellPhone() {
        return cellPhone;
    }

    /**
     * @param v the cell phone number; null is ignored
     */
    public void setCellPhone(String v) {
        if (v != null && cellPhone.compareTo(v) != 0) {
            cellPhone = v;
            changed = true;
        }
    }

    /**
     * @return the key of the default group, -1 if none
     */
    public long getDefaultGroup() {
        return defaultGroup;
    }

    /**
     * @param v the key of the default group, -1 if none
     */
    public void setDefaultGroup(long v) {
        if (v != defaultGroup) {
            defaultGroup = v;
            changed = true;
        }
    }

    /**
     * @return the key of the user's home folder
     */
    public long getHomeFolderKey() {
        return homeFolderKey;
    }

    /**
     * @param v the key of the user's home folder
     */
    public void setHomeFolderKey(long v) {
        if (v != homeFolderKey) {
            homeFolderKey = v;
            changed = true;
        }
    }

    /**
     * @return the key of the object (the user or a group) whose template the
     * user gets
     */
    public long getTemplatePtr() {
        return templatePtr;
    }

    /**
     * @param v the key of the object (the user or a group) whose template the
     * user gets
     */
    public void setTemplatePtr(long v) {
        // A value below zero is replaced by the user's own key when the record is saved, so -1
        // means "use the user's own template".
        if (v != templatePtr) {
            templatePtr = v;
            changed = true;
        }
    }

    /**
     * @return the template key
     */
    public int getTemplateKey() {
        return templateKey;
    }

    /**
     * @param v the template key
     */
    public void setTemplateKey(int v) {
        if (v != templateKey) {
            templateKey = v;
            changed = true;
        }
    }

    /**
     * @return the public news setting (1 on, 0 off)
     */
    public int getPublicNews() {
        return publicNews;
    }

    /**
     * @param v the public news setting (1 on, 0 off)
     */
    public void setPublicNews(int v) {
        if (v != publicNews) {
            publicNews = v;
            changed = true;
        }
    }

    /**
     * @return the group news setting (a group key, -1 for the system)
     */
    public long getGroupNews() {
        return groupNews;
    }

    /**
     * @param v the group news setting (a group key, -1 for the system)
     */
    public void setGroupNews(long v) {
        if (v != groupNews) {
            groupNews = v;
            changed = true;
        }
    }

    /**
     * @return the private news setting (1 on, 0 off)
     */
    public int getPrivateNews() {
        return privateNews;
    }

    /**
     * @param v the private news setting (1 on, 0 off)
     */
    public void setPrivateNews(int v) {
        if (v != privateNews) {
            privateNews = v;
            changed = true;
        }
    }

    /**
     * Does the user's workplace need to be reset?
     * @return boolean
     */
    public boolean needsWorkplaceReset() {
        return workplaceReset;
    }

    /**
     * @param v true when the user's workplace needs to be reset
     */
    public void setWorkplaceReset(boolean v) {
        if (v != workplaceReset) {
            workplaceReset = v;
            changed = true;
        }
    }

}
