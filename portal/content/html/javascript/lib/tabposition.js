// The tabbed publish and properties pages: one layer per tab, and forms whose fields are
// gathered into the form that is posted.

// Shows the layer of the tab "shown" and hides the others. tabs holds pairs of
// tab id and layer id; the tab colours TAB_SELECTED and TAB_DESELECTED are set by the page.
function showTab(tabs, shown) {
    for (var i = 0; i + 1 < tabs.length; i += 2) {
        var tab = document.getElementById(tabs[i]);
        var layer = document.getElementById(tabs[i + 1]);
        if (tab == null || layer == null) continue;
        layer.style.visibility = tabs[i] == shown ? "visible" : "hidden";
        tab.style.backgroundColor = tabs[i] == shown ? TAB_SELECTED : TAB_DESELECTED;
    }
}

// Copies each field of form "from" into the hidden field of the same name in form "to": the
// checked radio button, a checked box's value, the selected options joined by commas.
function copyFields(from, to) {
    for (var i = 0; i < from.elements.length; i++) {
        var field = from.elements[i];
        var target = field.name ? to.elements[field.name] : null;
        if (target == null || target.type != "hidden" || target == field) continue;
        if (field.type == "radio" || field.type == "checkbox") {
            if (field.checked) target.value = field.value;
            else if (field.type == "checkbox") target.value = "";
        } else if (field.type == "select-multiple") {
            var values = new Array();
            for (var j = 0; j < field.options.length; j++) {
                if (field.options[j].selected) values[values.length] = field.options[j].value;
            }
            target.value = values.join(",");
        } else if (field.type != "file") {
            target.value = field.value;
        }
    }
}
