/*
 * Installer panel that looks in the platform folder for the search-engine, JRE and resource
 * archives. For each of the first two it offers a Yes/No choice if the archive is found, or a
 * "file not found" notice if it is not. enter must run before verify. enter records which archives
 * exist and builds the widgets once. verify then reads the radio buttons and the found flags and
 * writes install flags into the shared PropertyPanel property table.
 */
package com.ca.portal.base.install;

import com.installshield.isjava.Context;
import com.installshield.isjava.runtime.InfoPanel;
import com.installshield.isjava.runtime.InstallContext;
import com.installshield.isjava.runtime.Localizable;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.io.File;

public class JavaPanel extends InfoPanel implements Localizable {

    private static Checkbox jreYes = null;

    private static Checkbox jreNo = null;

    private static Checkbox searchEngineYes = null;

    private static Checkbox searchEngineNo = null;

    private static Checkbox svcb1 = null;

    private static Checkbox svcb2 = null;

    private static File fSourceDir = null;

    private File zipVerity;

    private File zipJre;

    private File zipResources;

    private static I18n g = null;

    private static InstallContext context = null;

    private static Label l1 = null;

    private static Label l2 = null;

    private static String sourceDir = null;

    /**
     * Static, so the widgets are built only on the first entry into any instance of this class,
     * and every instance shares them.
     */
    private static boolean inited = false;

    private Panel lower;

    private Panel middle;

    private Panel p = new Panel();

    private Panel pSE = new Panel();

    private Panel pSECheckBox;

    private Panel pSEText;

    private Panel pj = new Panel();

    private Panel pnj = new Panel();

    private Panel pnv = new Panel();

    private Panel pv = new Panel();

    private Panel separator = new Panel();

    private Panel upper;

    private String osName;

    private String installOs;

    /**
     * The found flags are only ever set to true, so a later entry cannot clear them for this
     * instance.
     */
    private boolean jresFound = false;

    private boolean resourcesFound = false;

    private boolean veritiesFound = false;

    public JavaPanel() {
        super();

        setLayout(new BorderLayout());
        // This FlowLayout replaces the BorderLayout set just before it, so it is the layout
        // manager in effect.
        setLayout(new FlowLayout(FlowLayout.LEFT));
    }

    public void enter(InstallContext ctx) {
        context = ctx;
        installOs = PropertyPanel.getCurrentOs();

        // The ".." is appended directly to the source dir, so the source dir is expected to end in
        // a separator. For example, "/media/portal/" with OS "linux" gives
        // "/media/portal/../install/platform/linux/".
        fSourceDir = new File(PropertyPanel.getSourceDir() + ".." + File.separatorChar + "install" + File.separatorChar + "platform" + File.separatorChar
                + installOs + File.separatorChar);
        zipVerity = new File(fSourceDir, "verity.zip");
        zipJre = new File(fSourceDir, "jre.zip");
        zipResources = new File(fSourceDir, "resources.zip");
        // The archives are checked on every entry, and verify relies on these flags to decide
        // whether the user's choice counts.
        if (zipVerity.exists()) {
            veritiesFound = true;
        }
        if (zipJre.exists()) {
            jresFound = true;
        }
        if (zipResources.exists()) {
            resourcesFound = true;
        }

        // Later entries refresh the found flags used by verify, but they keep the panels chosen on
        // the first entry.
        if (!inited) {
            // localize must run first, because every label below gets its text through g.
            localize(ctx);

            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridy = 0;
            c.weightx = 1.0;
            c.anchor = GridBagConstraints.NORTHWEST;
            p.setLayout(gridbag);

            pv.setLayout(new BorderLayout());
            // Each Yes/No pair shares a CheckboxGroup, so the two act as radio buttons, with Yes
            // selected at start.
            CheckboxGroup cbg1 = new CheckboxGroup();
            Panel pvText = new Panel(new GridLayout(4, 1));
            Panel pvCheckBox = new Panel(new FlowLayout(FlowLayout.LEFT));
            pvText.add(new Label(g.s("", "Portal utilizes a centralized search engine.")));
            pvText.add(new Label(g.s("63", "Only ONE search engine can be installed ")));
            pvText.add(new Label(g.s("64", "in a distributed enviroment.")));
            pvText.add(new Label(g.s("65", "Install search engine?")));
            searchEngineYes = new Checkbox(g.s("8", "Yes"), cbg1, true);
            pvCheckBox.add(searchEngineYes);
            searchEngineNo = new Checkbox(g.s("9", "No"), cbg1, false);
            pvCheckBox.add(searchEngineNo);
            pv.add(pvText, BorderLayout.CENTER);
            pv.add(pvCheckBox, BorderLayout.SOUTH);

            pj.setLayout(new BorderLayout());
            CheckboxGroup cbg2 = new CheckboxGroup();
            Panel pjText = new Panel(new GridLayout(4, 1));
            Panel pjCheckBox = new Panel(new FlowLayout(FlowLayout.LEFT));
            pjText.add(new Label(g.s("", "Portal requires Java JRE 1.2 to run.")));
            pjText.add(new Label(g.s("67", "If you choose not to install the JRE you will need")));
            pjText.add(new Label(g.s("68", "to configure the Portal manually.")));
            pjText.add(new Label(g.s("69", "Install Java virtual machine files?")));
            jreYes = new Checkbox(g.s("8", "Yes"), cbg2, true);
            pjCheckBox.add(jreYes);
            jreNo = new Checkbox(g.s("9", "No"), cbg2, false);
            pjCheckBox.add(jreNo);
            pj.add(pjText, BorderLayout.CENTER);
            pj.add(pjCheckBox, BorderLayout.SOUTH);

            pnv.setLayout(new GridLayout(2, 1));
            pnv.add(new Label(g.s("70", "Unable to install search engine.")));
            pnv.add(new Label(g.s("71", "File not found.")));

            pnj.setLayout(new GridLayout(2, 1));
            pnj.add(new Label(g.s("73", "Unable to install Java virtual machine.")));
            pnj.add(new Label(g.s("71", "File not found.")));

            // JRE status goes in the top row and search-engine status in the bottom row. For
            // example, verity.zip present with jre.zip missing shows the JRE not-found notice
            // above the search-engine question.
            if (veritiesFound && jresFound) {
                upper = pj;
                middle = separator;
                lower = pv;
            } else if (veritiesFound) {
                upper = pnj;
                middle = separator;
                lower = pv;
            } else if (jresFound) {
                upper = pj;
                middle = separator;
                lower = pnv;
            } else {
                upper = pnj;
                middle = separator;
                lower = pnv;
            }
            // Rows 0, 1 and 2 hold upper, the empty separator and lower, and the last row takes
            // the remaining height.
            p.add(upper, c);
            c.gridy = 1;
            p.add(middle, c);
            c.gridheight = GridBagConstraints.REMAINDER;
            c.gridy = 2;
            p.add(lower, c);
            add(p, BorderLayout.CENTER);

            add(p);

            inited = true;
        }
    }

    /**
     * Each flag is yes only when its archive was found and its Yes box is selected; a missing
     * archive forces no. Always returns true, so this panel never holds the user back. It reads
     * checkboxes created in enter.
     */
    public boolean verify(InstallContext ctx) {

        if (veritiesFound) {
            // searchEngineYes exists whenever the widgets were built, even when the notice panel
            // is shown in its place.
            if (searchEngineYes.getState()) {
                PropertyPanel.getProperties().put("%VERITY_INSTALL%", "yes");
                PropertyPanel.getProperties().put("%SEARCH_ENGINE%", "1");
            } else {
                PropertyPanel.getProperties().put("%VERITY_INSTALL%", "no");
                PropertyPanel.getProperties().put("%SEARCH_ENGINE%", "0");
            }
        } else {
            PropertyPanel.getProperties().put("%VERITY_INSTALL%", "no");
            PropertyPanel.getProperties().put("%SEARCH_ENGINE%", "0");
        }

        if (jresFound) {
            if (jreYes.getState()) {
                PropertyPanel.getProperties().put("%JRE_INSTALL%", "yes");
            } else {
                PropertyPanel.getProperties().put("%JRE_INSTALL%", "no");
            }
        } else {
            PropertyPanel.getProperties().put("%JRE_INSTALL%", "no");
        }

        // There is no else branch, so when resources.zip is absent %RESOURCES_INSTALL% keeps
        // whatever value the table already holds.
        if (resourcesFound) {
            PropertyPanel.getProperties().put("%RESOURCES_INSTALL%", "yes");
        }

        return true;
    }

    /**
     * Only caches the shared I18n from PropertyPanel in the static g.
     */
    public void localize(Context ctx) {
        g = PropertyPanel.getI18n();
    }

}
