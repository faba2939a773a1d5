// Tabs of the properties page of a saved search: General Information (mainDiv), Advanced
// (detailDiv), Personal Area (preferencesDiv) and Search (searchDiv).
var PROPERTY_TABS = new Array("general", "mainDiv", "advanced", "detailDiv", "personal", "preferencesDiv",
    "search", "searchDiv");

function showGeneral() {
    showTab(PROPERTY_TABS, "general");
}

function showAdvanced() {
    showTab(PROPERTY_TABS, "advanced");
}

function showPersonal() {
    showTab(PROPERTY_TABS, "personal");
}

function showSearch() {
    showTab(PROPERTY_TABS, "search");
}

function init() {
    showGeneral();
}
