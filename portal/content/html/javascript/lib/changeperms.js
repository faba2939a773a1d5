// Limits the Modify choices (PERMS_MOD) to those the chosen View permission (PERMS_VIEW) allows:
// public view allows public, workgroup and owner modify; workgroup view workgroup and owner;
// owner view the owner only. The arguments are the three labels.
function change_PERMS(publicLabel, workgroupLabel, ownerLabel) {
    var view = document.getElementById("PERMS_VIEW");
    var mod = document.getElementById("PERMS_MOD");
    var viewValue = view.options[view.selectedIndex].value;
    var old = mod.selectedIndex >= 0 ? mod.options[mod.selectedIndex].value : "";
    var labels = new Array(publicLabel, workgroupLabel, ownerLabel);
    var values = new Array("146", "144", "128");
    var first = (viewValue & 4) ? 0 : ((viewValue & 32) ? 1 : 2);
    mod.options.length = 0;
    for (var i = first; i < 3; i++) {
        mod.options[mod.options.length] = new Option(labels[i], values[i], false, values[i] == old);
    }
}
