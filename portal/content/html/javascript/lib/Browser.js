// Tells the pages which browser runs them: browser.isIE for Internet Explorer, browser.isNS for
// the Netscape family (which every other browser names itself).
var browser = new Object();
browser.isIE = navigator.userAgent.indexOf("MSIE") != -1 || navigator.userAgent.indexOf("Trident") != -1;
browser.isNS = navigator.appName == "Netscape";
