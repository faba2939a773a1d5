/*
 * Stand-in for the installer program (the wizard of com.installshield.isjava.runtime) built for
 * the portal: it shows the pages of com.ca.portal.base.install one after the other in a window, runs
 * the install action into the folder given with the undo log it keeps there, and runs the action's
 * undo from that log.
 */
package com.installshield.isjava.runtime;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * The installer's window: its pages, then its action.
 */
public class Wizard extends Frame implements ActionListener {

    /** The pages and the action of the portal's installer, in their order. */
    public static final String[] PAGES = {"com.ca.portal.base.install.PropertyPanel",
            "com.ca.portal.base.install.PropertyDbPanel", "com.ca.portal.base.install.JavaPanel"};
    public static final String ACTION = "com.ca.portal.base.install.PropertyAction";

    private InfoPanel[] pages = new InfoPanel[PAGES.length];
    private int page = 0;
    private InstallContext context;
    private DataOutputStream log;

    /**
     * Installs the portal into the folder given first, asking through the installer's pages, or,
     * with -Ddefault.properties=answers, with those answers and without asking (silent); with a
     * second argument "undo" it removes the installation of that folder again.
     */
    public static void main(String[] args) throws Exception {
        File root = new File(args[0]).getAbsoluteFile();
        File undoLog = new File(root, "uninstall.log");
        if (args.length > 1 && args[1].equals("undo")) {
            DataInputStream in = new DataInputStream(new FileInputStream(undoLog));
            Action action = (Action) Class.forName(ACTION).newInstance();
            action.undo(new InstallContext(root.getPath(), Locale.getDefault(), null), in);
            in.close();
            undoLog.delete();
            return;
        }
        root.mkdirs();
        Wizard wizard = new Wizard(new InstallContext(root.getPath(), Locale.getDefault(),
                new DataOutputStream(new FileOutputStream(undoLog))));
        if (System.getProperty("default.properties") != null) {
            // silent: every page takes its answers as they stand
            for (int i = 0; i < wizard.pages.length; i++) {
                wizard.pages[i].enter(wizard.context);
                wizard.pages[i].verify(wizard.context);
            }
            wizard.install();
        } else {
            wizard.showPage(0);
        }
    }

    /**
     * Creates the installer's window and pages for an installation in the given context.
     */
    public Wizard(InstallContext context) throws Exception {
        super("Install");
        this.context = context;
        this.log = (DataOutputStream) context.getLog();
        for (int i = 0; i < PAGES.length; i++) {
            pages[i] = (InfoPanel) Class.forName(PAGES[i]).newInstance();
            if (pages[i] instanceof Localizable) {
                ((Localizable) pages[i]).localize(context);
            }
        }
        Button next = new Button("Next");
        next.addActionListener(this);
        add(next, BorderLayout.SOUTH);
        setSize(560, 420);
    }

    /**
     * Shows the page of the given number.
     */
    public void showPage(int number) {
        if (isVisible()) {
            remove(pages[page]);
        }
        page = number;
        pages[page].enter(context);
        add(pages[page], BorderLayout.CENTER);
        validate();
        setVisible(true);
    }

    /**
     * Next: leaves the page if it agrees, and installs after the last one.
     */
    public void actionPerformed(ActionEvent e) {
        if (!pages[page].verify(context)) {
            return;
        }
        if (page + 1 < pages.length) {
            showPage(page + 1);
        } else {
            dispose();
            install();
        }
    }

    /**
     * Runs the install action and closes its undo log.
     */
    public boolean install() {
        try {
            Action action = (Action) Class.forName(ACTION).newInstance();
            if (action instanceof Localizable) {
                ((Localizable) action).localize(context);
            }
            context.message(action.getActivityDescription());
            boolean done = action.execute(context);
            log.close();
            return done;
        } catch (Exception e) {
            context.showErrorMessage("", e.toString());
            return false;
        }
    }
}
