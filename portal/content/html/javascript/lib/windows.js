// Windows opened and closed from the publish and properties pages.

// Opens the channel list at url in a window of its own.
function assignChannel(url) {
    window.open(url, "assignChannel", "width=500,height=400,scrollbars=yes,resizable=yes");
}

// Closes a properties page opened in a window of its own (POR_CLOSE_WINDOW true), else goes back.
function historyBackOrCloseWindow() {
    var detail = document.forms["DETAIL"];
    if (detail && detail.POR_CLOSE_WINDOW && detail.POR_CLOSE_WINDOW.value == "true") {
        window.close();
    } else {
        history.back();
    }
}
