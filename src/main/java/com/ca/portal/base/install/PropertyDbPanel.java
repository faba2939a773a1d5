/*
 * Installer panel for choosing the portal database and entering its connection details, or for
 * switching to a bundled Ingres setup. A Choice selects one of five database types, and each
 * change rebuilds the field panel from defaults in the PropertyPanel table. verify turns the
 * chosen type and field values into a SequeLink JDBC URL and credential properties. The
 * %INGRES_INSTALL% flag decides which of verify's two branches runs; it is reset to no on first
 * entry and toggled by the defDb checkbox. Widgets are static, so all instances share them and
 * they are built only once.
 */
package com.ca.portal.base.install;

import com.installshield.isjava.Context;
import com.installshield.isjava.runtime.InfoPanel;
import com.installshield.isjava.runtime.InstallContext;
import com.installshield.isjava.runtime.Localizable;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class PropertyDbPanel extends InfoPanel implements ItemListener, Localizable {

    /**
     * The item order fixes what each index means throughout: 0 Oracle, 1 SQL Server, 2 Informix, 3
     * DB2, 4 Ingres.
     */
    private static Choice cb;

    private static I18n g;

    private static Label dbNM;

    private static Label osPW;

    private static Label osUN;

    private static String defDbHost;

    private static String defDbPass;

    private static String defDbUser;

    private static String defOsUser = System.getProperty("user.name");

    private static String osName;

    private static TextField dbDriver;

    /**
     * Each rebuild in makePanel reassigns only the fields that panel contains; fields it lacks
     * keep their earlier widget or stay null.
     */
    private static TextField dbHost;

    private static TextField dbName;

    private static TextField dbPass;

    private static TextField dbPort;

    private static TextField dbUrl;

    private static TextField dbUser;

    private static TextField installDir;

    private static TextField osPass;

    private static TextField osUser;

    private static boolean inited = false;

    private Panel p;

    private Panel pRest;

    private static Checkbox defDb;

    /**
     * Written unchanged to %DATABASE_MAX_TEXT_LENGTH%. Only Informix and DB2 carry a setting; the
     * others give an empty string.
     */
    private static String oracleMaxTextLength = "";

    private static String mssqlMaxTextLength = "";

    private static String informixMaxTextLength = "database.max.text.length=254";

    private static String db2MaxTextLength = "database.max.text.length=254";

    private static String ingresMaxTextLength = "";

    public void enter(InstallContext ctx) {

        if (!inited) {
            localize(ctx);

            setLayout(new BorderLayout());
            p = new Panel(new FlowLayout(FlowLayout.LEFT));
            add(new Label(g.s("84", "Database Configuration")), BorderLayout.NORTH);
            cb = new Choice();
            cb.add("Oracle");
            cb.add("SQL Server");
            cb.add("Informix");
            cb.add("DB2");
            cb.add("Ingres");
            cb.addItemListener(this);

			// %DB_TYPE% must already be set, since equalsIgnoreCase is called on it. An
			// unrecognised value keeps index 0, Oracle.
			String dbType = PropertyPanel.getProperties().getProperty("%DB_TYPE%");

            int index = 0;
			if (dbType.equalsIgnoreCase("oracle")){
                index = 0;
            }else if(dbType.equalsIgnoreCase("mssql")){
                index = 1;
            }else if(dbType.equalsIgnoreCase("informix")){
                index = 2;
			}else if(dbType.equalsIgnoreCase("db2")){
				index = 3;
			}else if(dbType.equalsIgnoreCase("ingres")){
                // "ingres" is the fifth entry (index 4) in the choice list.
                index = 4;
			}

			// Selecting from code fires no item event, so the matching field panel is built
			// explicitly on the next line.
			cb.select(index);

            pRest = makePanel(index);
            p.add(pRest);

            add(p, BorderLayout.CENTER);

            // Every first entry starts on the normal database path; only the defDb checkbox
            // switches the flag to yes.
            PropertyPanel.getProperties().put("%INGRES_INSTALL%", "no");
            inited = true;
        }
    }

    public boolean verify(InstallContext ctx) {
        // Any value other than "no", including null, takes the fixed Ingres branch below.
        if ("no".equals(PropertyPanel.getProperties().getProperty("%INGRES_INSTALL%"))) {
            int idx = cb.getSelectedIndex();

            String database = "";
            String databaseMaxTextLength = "";
            String url = "";
            if (idx == 0) {
                database = "oracle";
                databaseMaxTextLength = oracleMaxTextLength;
            } else if (idx == 1) {
                database = "mssql";
                databaseMaxTextLength = mssqlMaxTextLength;
            } else if (idx == 2) {
                database = "informix";
                databaseMaxTextLength = informixMaxTextLength;
            } else if (idx == 3) {
                database = "db2";
                databaseMaxTextLength = db2MaxTextLength;
            } else if (idx == 4 ) {
				database = "ingres";
				databaseMaxTextLength = ingresMaxTextLength;
			}
            // %DB_TYPE% is written before the fields are checked, so it changes even when verify
            // then returns false.
            PropertyPanel.getProperties().put("%DB_TYPE%", database);
            // Read as (idx != 1 && both OS fields filled) || idx == 1. SQL Server skips the OS
            // credential check, while every other type needs both fields non-empty. setit counts a
            // null field as filled.
            if (idx != 1 && setit(osUser, "Operating System Username", ctx) && setit(osPass, "Operating System Password", ctx) || idx == 1) {
                // Because of short-circuit order, only the first empty field is reported and
                // focused.
                if (setit(dbHost, "Database Host", ctx) && setit(dbPort, "Database Port", ctx) && setit(dbUser, "Database Username", ctx) && setit(dbPass, "Database Password", ctx)) {
                    if (idx == 0) {
                        url = "jdbc:sequelink://" + dbHost.getText() + ":" + dbPort.getText() + "/[Oracle]" + ";OSUser=" + osUser.getText() + ";OSPassword=" + osPass.getText();
                    } else if (idx == 1) {
                        url = "jdbc:sequelink://" + dbHost.getText() + ":" + dbPort.getText() + "/[SQLServer]" + ";database=" + dbName.getText();
                    } else if (idx == 2) {
                        url = "jdbc:sequelink://" + dbHost.getText() + ":" + dbPort.getText() + "/[Informix]" + ";Database=" + dbName.getText() + ";OSUser=" + osUser.getText() + ";OSPassword="
                                + osPass.getText();
                    } else if (idx == 3) {
                        url = "jdbc:sequelink://" + dbHost.getText() + ":" + dbPort.getText() + "/[DB2 on UNIX]" + ";database=" + dbName.getText() + ";OSUser=" + osUser.getText() + ";OSPassword="
                                + osPass.getText();
                    } else if (idx == 4) {
						url = "jdbc:sequelink://" + dbHost.getText() + ":" + dbPort.getText() + "/[OpenINGRES]" + ";database=" + dbName.getText();
					}
                    // Every type uses the same SequeLink driver class; only the URL differs.
                    PropertyPanel.getProperties().put("%JDBC_DRIVER%", "intersolv.jdbc.sequelink.SequeLinkDriver");
                    PropertyPanel.getProperties().put("%JDBC_URL%", url);
                    PropertyPanel.getProperties().put("%DB_UN%", dbUser.getText());
                    PropertyPanel.getProperties().put("%DB_PW%", dbPass.getText());
                    PropertyPanel.getProperties().put("%SEQ_PORT%", dbPort.getText());
                    PropertyPanel.getProperties().put("%DATABASE_MAX_TEXT_LENGTH%", databaseMaxTextLength);
                    return true;
                }
            }
        }
        else
        {
            // The bundled Ingres path ignores the chosen type and every field except the host. It
            // takes the port from %INGRES_SEQ_PORT%, uses the database portal and fixed
            // credentials, and does not write %SEQ_PORT% or %DATABASE_MAX_TEXT_LENGTH%.
            PropertyPanel.getProperties().put("%JDBC_DRIVER%", "intersolv.jdbc.sequelink.SequeLinkDriver");
            PropertyPanel.getProperties().put("%DB_TYPE%", "ingres");
            String IngUrl = "jdbc:sequelink://"+dbHost.getText()+":"+PropertyPanel.getProperties().getProperty("%INGRES_SEQ_PORT%")+"/[OpenINGRES]"+";database=portal";
            PropertyPanel.getProperties().put("%JDBC_URL%", IngUrl);
            PropertyPanel.getProperties().put("%DB_UN%", "ingres");
            PropertyPanel.getProperties().put("%DB_PW%", "ingres");

            return true;

        }
        // Reached only when a required field is empty.
        return false;
    }

    /**
     * Builds a fresh grid of labels and fields for the given type, with new TextFields prefilled
     * from the property table. Text typed into the previous panel is not carried over. The shared
     * Choice cb is added to each new panel too. An index outside 0 to 4 gives an empty panel.
     */
    public Panel makePanel(int selected) {

        Panel mP = new Panel(new SimpleGridLayout());

        // The field sets differ by type: Oracle has no database name, SQL Server and Ingres have
        // no OS credentials, and Informix and DB2 have both. Each type reads its default port from
        // its own property key, and SQL Server reads it from %SEQ_PORT%.
        if (selected == 0) {
            mP.add(new Label(g.s("35", "Database:")));
            mP.add(cb);
            mP.add(new Label(g.s("36", "Database Host:")));
            mP.add(dbHost = new TextField(PropertyPanel.getProperties().getProperty("%HOST_NAME%"), 19));
            mP.add(new Label(g.s("37", "SequeLink Port:")));
            mP.add(dbPort = new TextField(PropertyPanel.getProperties().getProperty("%ORACLE_SEQ_PORT%")));
            mP.add(new Label(g.s("39", "Database Username:")));
            mP.add(dbUser = new TextField(PropertyPanel.getProperties().getProperty("%DB_UN%")));
            mP.add(new Label(g.s("40", "Database Password:")));
            mP.add(dbPass = new TextField(PropertyPanel.getProperties().getProperty("%DB_PW%")));
            // The echo character masks the password text on screen.
            dbPass.setEchoChar('*');
            mP.add(osUN = new Label(g.s("41", "OS Username:")));
            mP.add(osUser = new TextField(defOsUser));
            mP.add(osPW = new Label(g.s("42", "OS Password:")));
            mP.add(osPass = new TextField("( password )"));
            osPass.setEchoChar('*');
        } else if (selected == 1) {
            mP.add(new Label(g.s("35", "Database:")));
            mP.add(cb);
            mP.add(new Label(g.s("36", "Database Host:")));
            mP.add(dbHost = new TextField(PropertyPanel.getProperties().getProperty("%HOST_NAME%"), 19));
            mP.add(new Label(g.s("37", "SequeLink Port:")));
            mP.add(dbPort = new TextField(PropertyPanel.getProperties().getProperty("%SEQ_PORT%")));
            mP.add(dbNM = new Label(g.s("38", "Database Name:")));
            mP.add(dbName = new TextField(PropertyPanel.getProperties().getProperty("%DB_NAME%")));
            mP.add(new Label(g.s("39", "Database Username:")));
            mP.add(dbUser = new TextField(PropertyPanel.getProperties().getProperty("%DB_UN%")));
            mP.add(new Label(g.s("40", "Database Password:")));
            mP.add(dbPass = new TextField(PropertyPanel.getProperties().getProperty("%DB_PW%")));
            dbPass.setEchoChar('*');
        } else if (selected == 4) {
			mP.add(new Label(g.s("35", "Database:")));
			mP.add(cb);
			mP.add(new Label(g.s("36", "Database Host:")));
			mP.add(dbHost = new TextField(PropertyPanel.getProperties().getProperty("%HOST_NAME%"), 19));
			mP.add(new Label(g.s("37", "SequeLink Port:")));
			mP.add(dbPort = new TextField(PropertyPanel.getProperties().getProperty("%INGRES_SEQ_PORT%")));
			mP.add(dbNM = new Label(g.s("38", "Database Name:")));
			mP.add(dbName = new TextField(PropertyPanel.getProperties().getProperty("%DB_NAME%")));
			mP.add(new Label(g.s("39", "Database Username:")));
			mP.add(dbUser = new TextField(PropertyPanel.getProperties().getProperty("%DB_UN%")));
			mP.add(new Label(g.s("40", "Database Password:")));
			mP.add(dbPass = new TextField(PropertyPanel.getProperties().getProperty("%DB_PW%")));
			dbPass.setEchoChar('*');
		} else if (selected == 2) {
            mP.add(new Label(g.s("35", "Database:")));
            mP.add(cb);
            mP.add(new Label(g.s("36", "Database Host:")));
            mP.add(dbHost = new TextField(PropertyPanel.getProperties().getProperty("%HOST_NAME%"), 19));
            mP.add(new Label(g.s("37", "SequeLink Port:")));
            mP.add(dbPort = new TextField(PropertyPanel.getProperties().getProperty("%INFORMIX_SEQ_PORT%")));
            mP.add(dbNM = new Label(g.s("38", "Database Name:")));
            mP.add(dbName = new TextField(PropertyPanel.getProperties().getProperty("%DB_NAME%")));
            mP.add(new Label(g.s("39", "Database Username:")));
            mP.add(dbUser = new TextField(PropertyPanel.getProperties().getProperty("%DB_UN%")));
            mP.add(new Label(g.s("40", "Database Password:")));
            mP.add(dbPass = new TextField(PropertyPanel.getProperties().getProperty("%DB_PW%")));
            dbPass.setEchoChar('*');
            mP.add(osUN = new Label(g.s("41", "OS Username:")));
            mP.add(osUser = new TextField(defOsUser));
            mP.add(osPW = new Label(g.s("42", "OS Password:")));
            mP.add(osPass = new TextField("( password )"));
            osPass.setEchoChar('*');
        } else if (selected == 3) {
            mP.add(new Label(g.s("35", "Database:")));
            mP.add(cb);
            mP.add(new Label(g.s("36", "Database Host:")));
            mP.add(dbHost = new TextField(PropertyPanel.getProperties().getProperty("%HOST_NAME%"), 19));
            mP.add(new Label(g.s("37", "SequeLink Port:")));
            mP.add(dbPort = new TextField(PropertyPanel.getProperties().getProperty("%DB2_SEQ_PORT%")));
            mP.add(dbNM = new Label(g.s("38", "Database Name:")));
            mP.add(dbName = new TextField(PropertyPanel.getProperties().getProperty("%DB_NAME%")));
            mP.add(new Label(g.s("39", "Database Username:")));
            mP.add(dbUser = new TextField(PropertyPanel.getProperties().getProperty("%DB_UN%")));
            mP.add(new Label(g.s("40", "Database Password:")));
            mP.add(dbPass = new TextField(PropertyPanel.getProperties().getProperty("%DB_PW%")));
            dbPass.setEchoChar('*');
            mP.add(osUN = new Label(g.s("41", "OS Username:")));
            mP.add(osUser = new TextField(defOsUser));
            mP.add(osPW = new Label(g.s("42", "OS Password:")));
            mP.add(osPass = new TextField("( password )"));
            osPass.setEchoChar('*');
        }

        return mP;

    }

    /**
     * Events from the defDb checkbox toggle the Ingres flag; any other event is treated as a
     * change of database type.
     */
    public void itemStateChanged(ItemEvent e) {

        if (defDb == e.getItemSelectable()) {
            checkboxStateChanged();
        } else {

            int idx = cb.getSelectedIndex();
            itemStateChanged(idx);
        }

    }

    /**
     * Keeps the property flag and the enabled state of the field panel in step, so the branch
     * verify takes matches what the user can edit.
     */
    private void checkboxStateChanged() {

        if (defDb.getState()) {
            PropertyPanel.getProperties().put("%INGRES_INSTALL%", "yes");
            InstallMiscIO.disableAll(pRest);
        } else {
            PropertyPanel.getProperties().put("%INGRES_INSTALL%", "no");
            InstallMiscIO.enableAll(pRest);
        }

    }

    /**
     * Replaces the field panel in place; validate makes the container lay out the newly added
     * panel.
     */
    private void itemStateChanged(int idx) {

        p.remove(pRest);
        pRest = makePanel(idx);
        p.add(pRest);
        validate();
    }

    public void localize(Context ctx) {

        g = PropertyPanel.getI18n();

    }

    /**
     * When the field's text is empty, shows an error, focuses the field and returns false. A null
     * field counts as valid, so types without that field pass. The name put into the message is
     * the English label given by the caller.
     */
    private boolean setit(TextField tf, String name, InstallContext ctx) {
        if (tf != null) {
            String s = tf.getText();
            if (s == null || s.length() == 0) {
                ctx.showErrorMessage(g.s("", "Jasmine Portal Database Settings"), g.f("31", "Please set the {0}", name));
                tf.requestFocus();
                return false;
            }

        }
        return true;
    }

}
