// Writes the SOAP applet that fetches group lists for the admin pages. Browsers without Java
// show the page's plain group list instead (see noApplet in admin/grouplist.js).
function writeApplet(path, session, appletRootPath, encoding, xmlEncoding, charset) {
    if (!navigator.javaEnabled()) return;
    document.write('<APPLET NAME="soapapplet" CODE="com.ca.portal.base.soap.applet.SoapApplet"'
        + ' CODEBASE="' + appletRootPath + 'java/admin" ARCHIVE="admin.jar" WIDTH=1 HEIGHT=1 MAYSCRIPT>'
        + '<PARAM NAME="PATH" VALUE="' + path + '">'
        + '<PARAM NAME="SESSION" VALUE="' + session + '">'
        + '<PARAM NAME="ENCODING" VALUE="' + encoding + '">'
        + '<PARAM NAME="XMLENCODING" VALUE="' + xmlEncoding + '">'
        + '<PARAM NAME="CHARSET" VALUE="' + charset + '"></APPLET>');
}
