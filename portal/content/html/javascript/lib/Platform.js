// Tells the pages the client's platform: platform.isMac on a Macintosh.
var platform = new Object();
platform.isMac = navigator.platform.indexOf("Mac") != -1;
