// The workgroup list of the publisher availability page (PUBLISHERFORM): filled page by page
// through the SOAP applet, or, without the applet, by the page itself (SHOWALLGROUPS=true).

// True when the SOAP applet is not running.
function noApplet() {
    var applet = document.applets ? document.applets["soapapplet"] : null;
    return applet == null || typeof applet.getGroups == "undefined";
}

// Reloads the page with the whole group list; "publisherlist" shows again the availability of
// the user or group key1 and the group key2.
function redirect(type, key1, key2) {
    var url = document.location.pathname + "?SHOWALLGROUPS=true";
    if (type == "publisherlist") {
        url = SERVLET_PATH + "Admin/Relations/List?SHOWALLGROUPS=true&USERGROUP=" + escape(key1)
            + "&GROUP=" + escape(key2);
    }
    document.location.href = url;
}

// Adds the next page of groups (key=name=depth, comma separated) to the GROUP list, with an
// entry "more" while pages up to maxPageNum remain. Runs at load and when "more" is chosen.
function getGroupList(type, maxPageNum, userKey, more) {
    if (noApplet()) {
        redirect(type, "-1", "-1");
        return;
    }
    var form = document.PUBLISHERFORM;
    var list = form.GROUP;
    if (list.options.length > 0) {
        if (list.options[list.selectedIndex].value != "") return;
        list.options.length = list.options.length - 1;
    }
    var page = parseInt(form.GroupListCounter.value) + 1;
    var applet = document.applets["soapapplet"];
    applet.setParam("USERKEY", "" + userKey);
    applet.setParam("WHICH_INCREMENT", "" + page);
    var groups = ("" + applet.getGroups()).split(",");
    for (var i = 0; i < groups.length; i++) {
        var group = groups[i].split("=");
        if (group.length < 3) continue;
        var indent = "";
        for (var d = 0; d < parseInt(group[2]); d++) indent += "  ";
        list.options[list.options.length] = new Option(indent + group[1], group[0]);
    }
    if (page < maxPageNum) list.options[list.options.length] = new Option(more, "");
    form.GroupListCounter.value = page;
}
