// Tabs of the publish content page: General Information (mainDiv) and Advanced (detailDiv).
var PUBLISH_TABS = new Array("general", "mainDiv", "advanced", "detailDiv");

function showGeneral() {
    showTab(PUBLISH_TABS, "general");
}

function showAdvanced() {
    showTab(PUBLISH_TABS, "advanced");
}

function init() {
    showGeneral();
}
