// Tabs of the properties page: General Information (mainDiv), Advanced (detailDiv) and
// Personal Area (preferencesDiv).
var PROPERTY_TABS = new Array("general", "mainDiv", "advanced", "detailDiv", "personal", "preferencesDiv");

function showGeneral() {
    showTab(PROPERTY_TABS, "general");
}

function showAdvanced() {
    showTab(PROPERTY_TABS, "advanced");
}

function showPersonal() {
    showTab(PROPERTY_TABS, "personal");
}

function init() {
    showGeneral();
}
