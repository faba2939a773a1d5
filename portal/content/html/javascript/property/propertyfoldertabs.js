// Tabs of the new folder and channel pages: General Information (mainDiv) and Advanced
// (detailDiv).
var FOLDER_TABS = new Array("general", "mainDiv", "advanced", "detailDiv");

function showGeneral() {
    showTab(FOLDER_TABS, "general");
}

function showAdvanced() {
    showTab(FOLDER_TABS, "advanced");
}

function init() {
    showGeneral();
}
