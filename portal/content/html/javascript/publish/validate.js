// Checks and posts the publish content form (MAIN); the messages VALIDATE_BADCHAR and
// VALIDATE_NOTITLE are set by the page.

// A title holds no double quote, and a file, URL or discussion is given.
function validate() {
    var main = document.forms["MAIN"];
    if (main.TITLE.value.indexOf('"') != -1) {
        alert(VALIDATE_BADCHAR + " title: \"");
        return false;
    }
    if (main.SSOBJECT.value.length == 0 && (main.PUBLISH_URL == null || main.PUBLISH_URL.value.length == 0)) {
        alert(VALIDATE_NOTITLE);
        return false;
    }
    return true;
}

// Gathers the Advanced tab (FORM) into MAIN, names the uploaded file and posts MAIN.
function submitform() {
    var main = document.forms["MAIN"];
    copyFields(document.forms["FORM"], main);
    main.ORIGFILENAME.value = main.SSOBJECT.value;
    if (validate()) main.submit();
}

// Keeps a check box's value "true" while checked, "false" otherwise.
function flipValue(box) {
    box.value = box.checked ? "true" : "false";
}
