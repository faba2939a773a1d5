// Buttons of the properties page.

// Gathers the General (MAIN), Personal (PERSONAL) and Search (SEARCH) tabs into the Advanced
// form (DETAIL) and posts it when the page's validate() agrees. isFolder is "true" for a folder
// or channel, whose form holds no file.
function submitform(isFolder) {
    var detail = document.forms["DETAIL"];
    copyFields(document.forms["MAIN"], detail);
    if (document.forms["PERSONAL"]) copyFields(document.forms["PERSONAL"], detail);
    if (document.forms["SEARCH"]) copyFields(document.forms["SEARCH"], detail);
    if (isFolder != "true" && detail.SSOBJECT && detail.ORIGFILENAME) {
        detail.ORIGFILENAME.value = detail.SSOBJECT.value;
    }
    if (validate()) detail.submit();
}

// Posts the notification preferences of a reader who may not change the object.
function submitpreferences() {
    document.forms["PERSONAL"].submit();
}
