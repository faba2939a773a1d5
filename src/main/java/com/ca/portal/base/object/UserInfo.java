package com.ca.portal.base.object;

import com.ca.portal.base.record.ObjectRec;
import com.ca.portal.util.i18n.Translator;

/**
 * The data entered on the registration form: user name, password and the
 * personal data that go into the new user's UserRec.
 */
public class UserInfo {

    /**
     * Unlike UserRec, these fields start as null, so a getter returns null for any field that was
     * never set.
     */
    private String userName = null;
    private String firstName = null;
    private String lastName = null;
    private String email = null;
    private String address1 = null;
    private String address2 = null;
    private String city = null;
    private String state = null;
    private String zip = null;
    private String country = null;
    private String company = null;
    private String title = null;
    private String department = null;
    private String businessPhone = null;
    private String fax = null;
    private String homePhone = null;
    private String cellPhone = null;
    private String pager = null;
    private String password = null;
    /**
     * This is only changed through setPassword, together with the password, so the flag always
     * describes the last value passed in.
     */
    private boolean passwordDisabled = false;

    /**
     * Creates an empty registration.
     */
    public UserInfo() {
    }

    /**
     * @return the user name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param v the user name
     */
    public void setUserName(String v) {
        userName = v;
    }

    /**
     * @return the first name
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * @param v the first name
     */
    public void setFirstName(String v) {
        firstName = v;
    }

    /**
     * @return the last name
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * @param v the last name
     */
    public void setLastName(String v) {
        lastName = v;
    }

    /**
     * @return the e-mail address
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param v the e-mail address
     */
    public void setEmail(String v) {
        email = v;
    }

    /**
     * @return the first address line
     */
    public String getAddress1() {
        return address1;
    }

    /**
     * @param v the first address line
     */
    public void setAddress1(String v) {
        address1 = v;
    }

    /**
     * @return the second address line
     */
    public String getAddress2() {
        return address2;
    }

    /**
     * @param v the second address line
     */
    public void setAddress2(String v) {
        address2 = v;
    }

    /**
     * @return the city
     */
    public String getCity() {
        return city;
    }

    /**
     * @param v the city
     */
    public void setCity(String v) {
        city = v;
    }

    /**
     * @return the state
     */
    public String getState() {
        return state;
    }

    /**
     * @param v the state
     */
    public void setState(String v) {
        state = v;
    }

    /**
     * @return the zip code
     */
    public String getZip() {
        return zip;
    }

    /**
     * @param v the zip code
     */
    public void setZip(String v) {
        zip = v;
    }

    /**
     * @return the country
     */
    public String getCountry() {
        return country;
    }

    /**
     * @param v the country
     */
    public void setCountry(String v) {
        country = v;
    }

    /**
     * @return the company
     */
    public String getCompany() {
        return company;
    }

    /**
     * @param v the company
     */
    public void setCompany(String v) {
        company = v;
    }

    /**
     * @return the job title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param v the job title
     */
    public void setTitle(String v) {
        title = v;
    }

    /**
     * @return the department
     */
    public String getDepartment() {
        return department;
    }

    /**
     * @param v the department
     */
    public void setDepartment(String v) {
        department = v;
    }

    /**
     * @return the business phone number
     */
    public String getBusinessPhone() {
        return businessPhone;
    }

    /**
     * @param v the business phone number
     */
    public void setBusinessPhone(String v) {
        businessPhone = v;
    }

    /**
     * @return the fax number
     */
    public String getFax() {
        return fax;
    }

    /**
     * @param v the fax number
     */
    public void setFax(String v) {
        fax = v;
    }

    /**
     * @return the home phone number
     */
    public String getHomePhone() {
        return homePhone;
    }

    /**
     * @param v the home phone number
     */
    public void setHomePhone(String v) {
        homePhone = v;
    }

    /**
     * @return the cell phone number
     */
    public String getCellPhone() {
        return cellPhone;
    }

    /**
     * @param v the cell phone number
     */
    public void setCellPhone(String v) {
        cellPhone = v;
    }

    /**
     * @return the pager number
     */
    public String getPager() {
        return pager;
    }

    /**
     * @param v the pager number
     */
    public void setPager(String v) {
        pager = v;
    }

    /**
     * @return the password, without the disabled marker
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the password.  A password starting with the disabled marker
     * ("?DISABLED") marks the account as disabled and is kept without the
     * marker.
     * @param v the password
     */
    public void setPassword(String v) {
        // The flag is set again on every call, so a later password without the marker clears an
        // earlier disabled state. Example: the marker followed by "abc" stores "abc" with
        // passwordDisabled true. Null stores null with passwordDisabled false.
        if (v != null && v.startsWith(ObjectRec.DISABLED)) {
            passwordDisabled = true;
            password = v.substring(ObjectRec.DISABLED.length());
        } else {
            passwordDisabled = false;
            password = v;
        }
    }

    /**
     * @return true if the account is to be created disabled
     */
    public boolean isPasswordDisabled() {
        return passwordDisabled;
    }

    /**
     * Returns the registration data (not the password) as text for an
     * e-mail or the log, one translated "label: value" line per field.
     * @param translator the translator for the labels
     * @return String
     */
    public String getInformationForEmail(Translator translator) {
        // The password is never written here. The lines come in the fixed order of the calls
        // below, and every field gets a line even when it is empty.
        StringBuffer buf = new StringBuffer();
        appendLine(buf, translator, "Username: {0}", userName);
        appendLine(buf, translator, "First name: {0}", firstName);
        appendLine(buf, translator, "Last name: {0}", lastName);
        appendLine(buf, translator, "E-mail: {0}", email);
        appendLine(buf, translator, "Address 1: {0}", address1);
        appendLine(buf, translator, "Address 2: {0}", address2);
        appendLine(buf, translator, "City: {0}", city);
        appendLine(buf, translator, "State: {0}", state);
        appendLine(buf, translator, "Zip: {0}", zip);
        appendLine(buf, translator, "Country: {0}", country);
        appendLine(buf, translator, "Company: {0}", company);
        appendLine(buf, translator, "Title: {0}", title);
        appendLine(buf, translator, "Department: {0}", department);
        appendLine(buf, translator, "Business phone: {0}", businessPhone);
        appendLine(buf, translator, "Fax: {0}", fax);
        appendLine(buf, translator, "Home phone: {0}", homePhone);
        appendLine(buf, translator, "Cell phone: {0}", cellPhone);
        appendLine(buf, translator, "Pager: {0}", pager);
        return buf.toString();
    }

    /**
     * The translator is dereferenced without a check, so it must not be null.
     */
    private static void appendLine(StringBuffer buf, Translator translator, String label, String value) {
        // A null field is shown as an empty value instead of the text "null". Each line, including
        // the last, ends with "\n".
        buf.append(translator.translate(label, new String[] {(value != null) ? value : ""})).append("\n");
    }
}
