// Checks and posts the new folder and channel form; the messages VALIDATEFOLDER_BADCHAR and
// VALIDATEFOLDER_NOTITLE are set by the page.

// The title is given and holds no double quote.
function validate() {
    var title = document.forms["MAIN"].TITLE.value;
    if (title.length == 0) {
        alert(VALIDATEFOLDER_NOTITLE);
        return false;
    }
    if (title.indexOf('"') != -1) {
        alert(VALIDATEFOLDER_BADCHAR + " title: \"");
        return false;
    }
    return true;
}

// Gathers the General tab (MAIN) into the Advanced form (DETAIL) and posts it.
function submitform() {
    var detail = document.forms["DETAIL"];
    copyFields(document.forms["MAIN"], detail);
    if (validate()) detail.submit();
}
