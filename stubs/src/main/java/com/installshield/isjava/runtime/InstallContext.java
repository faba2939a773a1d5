/*
 * Stand-in for the installer program's runtime (com.installshield.isjava.runtime): the context
 * the host hands to the installer classes of com.ca.portal.base.install. A plain host stand-in:
 * it gives the install root, the locale and the undo log it was made with, and shows messages,
 * errors and questions on the console. Only what those classes call.
 */
package com.installshield.isjava.runtime;

import com.installshield.isjava.Context;

import java.io.BufferedReader;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * The running installation, as the installer steps see it.
 */
public class InstallContext implements Context {

    private String installRoot;
    private Locale locale;
    private DataOutput log;
    private BufferedReader console = null;

    /**
     * Creates the context of an installation into installRoot, in the given locale, whose
     * steps write what undoes them to log.
     */
    public InstallContext(String installRoot, Locale locale, DataOutput log) {
        this.installRoot = installRoot;
        this.locale = locale;
        this.log = log;
    }

    /**
     * Returns the directory the product is installed into.
     */
    public String getInstallRoot() {
        return installRoot;
    }

    /**
     * Returns the locale the installation runs in.
     */
    public Locale getCurrentLocale() {
        return locale;
    }

    /**
     * Returns the undo log of the installation.
     */
    public DataOutput getLog() {
        return log;
    }

    /**
     * Shows a progress message.
     */
    public void message(String message) {
        System.out.println(message);
    }

    /**
     * Adds a line to the summary shown at the end of the installation.
     */
    public void addSummary(String summary) {
        System.out.println(summary);
    }

    /**
     * Shows an error message under a title (the title may be empty).
     */
    public void showErrorMessage(String title, String message) {
        if (title != null && title.length() != 0) {
            System.err.println(title);
        }
        System.err.println(message);
    }

    /**
     * Asks a question and waits for one of the answers, typed as its number on the console.
     * @return the index of the chosen answer, or -1 if the console has no more input
     */
    public int query(String title, String message, String[] answers) {
        if (title != null && title.length() != 0) {
            System.out.println(title);
        }
        System.out.println(message);
        StringBuffer choices = new StringBuffer();
        for (int i = 0; i < answers.length; i++) {
            choices.append(" [").append(i + 1).append("] ").append(answers[i]);
        }
        try {
            if (console == null) {
                console = new BufferedReader(new InputStreamReader(System.in));
            }
            while (true) {
                System.out.println(choices.toString().trim());
                String line = console.readLine();
                if (line == null) {
                    return -1;
                }
                try {
                    int answer = Integer.parseInt(line.trim()) - 1;
                    if (answer >= 0 && answer < answers.length) {
                        return answer;
                    }
                } catch (NumberFormatException e) {
                    // asked again below
                }
            }
        } catch (IOException e) {
            return -1;
        }
    }
}
