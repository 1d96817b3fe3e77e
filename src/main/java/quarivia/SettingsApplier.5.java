package quarivia;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.Timer;

/**
 * Copies PhoneEngine parameters and flags onto the PhoneWindow widgets. Each step has its own try
 * block, so one failing step does not stop the rest.
 */
public class SettingsApplier {
    PhoneWindow phone = null;
    PhoneEngine settings = null;

    // applies the parameters and settings to the phone GUI at the end of initialization
    private void applySettings2() {
        try {
            PhoneEngine.appUrl = settings.getParam("wphoneappurl", PhoneEngine.appUrl);
            settings.realm = settings.getParam("realm", settings.realm);
            // The value "MD5AUTH" (any case) counts as no auth mode. Any other non-empty value
            // clears the password field instead of filling it.
            settings.authMode = settings.getString("md5");
            if (settings.authMode.equalsIgnoreCase("MD5AUTH")) settings.authMode = "";
            settings.webToJs = settings.getParam("webphonetojs", "webphonetojs");

            if (settings.authMode.length() > 0)
                phone.SetFieldPwd("");
            else {
                String tmp = settings.getParam("password", settings.defaultPwd);
                tmp = settings.getParam("f83bgg63sp", tmp).trim();
                // The literal pair PASSWORD/USERNAME counts as unset, so the empty result below
                // keeps whatever the field already holds.
                if (tmp != null && tmp.equals("PASSWORD") && settings.getString("username").equals("USERNAME"))
                    tmp = "";
                if (tmp != null) tmp = tmp.trim();
                if (settings.encryptLevel > 0)
                    tmp = settings.decryptPassword(false, tmp);
                // An empty or failed result never overwrites the field; the existing field value
                // is written back.
                if (tmp == null || tmp.length() < 1)
                    tmp = phone.GetFieldPwd();
                phone.SetFieldPwd(tmp);
            }
        } catch (Throwable e) {
            ;
        }
        try {
            // Mode 1 must become 2 (licensed) or 3 (unlicensed) here, because the volume block
            // below handles only 0, 3 and everything else.
            if (settings.phoneMode == 1) {
                if (settings.licensed)
                    settings.phoneMode = 2;
                else
                    settings.phoneMode = 3;
            }

            // Call target precedence, lowest to highest: current field, calltoOverride, then the
            // params callto, destination, to, nwn7a3plgt. Each getParam gets the previous value as
            // its default, so a later name wins.
            String v = phone.GetFieldCallto();
            if (settings.calltoOverride.length() > 0)
                v = settings.calltoOverride;
            v = settings.getParam("callto", v);
            v = settings.getParam("destination", v);
            v = settings.getParam("to", v);
            v = settings.getParam("nwn7a3plgt", v);
            if (v.length() > 0) phone.hascalltosetting = true;
            phone.SetFieldCallto(v, true);

        } catch (Throwable e) {
            ;
        }
        try {
            if (settings.readOnly) {

                phone.button2.setEnabled(false);
                phone.jButton15.setEnabled(false);
                phone.jButton13.setEnabled(false);
            }
            if (phone.iscompact) {
                phone.jButton14.setVisible(true);
                phone.jButton15.setVisible(true);
                phone.label4.setVisible(false);
                phone.field_server.setVisible(false);
                phone.label1.setVisible(false);
                phone.field_password.setVisible(false);
                phone.jCheckBox1.setSelected(false);

                phone.label2.setVisible(false);
                phone.field_username.setVisible(false);
                phone.label1.setVisible(false);
                phone.field_password.setVisible(false);
                phone.jLabel4.setVisible(false);
                phone.jLabel1.setVisible(false);
                phone.field_displayname.setVisible(false);
                phone.field_authusername.setVisible(false);
            } else {
                phone.jButton14.setVisible(false);
                phone.jButton15.setVisible(false);
                phone.label4.setVisible(true);
                phone.field_server.setVisible(true);
                phone.label1.setVisible(true);
                phone.field_password.setVisible(true);
                phone.jCheckBox1.setSelected(true);

                phone.label2.setVisible(true);
                phone.field_username.setVisible(true);
                phone.label1.setVisible(true);
                phone.field_password.setVisible(true);
            }

            // hide some buttons depending on the license and its level
            if (settings.licensed == false) {

                phone.jButton20.setVisible(false);

                phone.jButton21.setVisible(false);

                phone.jButton22.setVisible(false);

                phone.jButton24.setVisible(false);

            } else if (settings.licenseLevel < 1) {

                phone.jButton20.setVisible(false);

                phone.jButton21.setVisible(false);
                phone.jButton22.setVisible(false);
                phone.jButton24.setVisible(false);
            } else if (settings.licenseLevel < 2) {
                phone.jButton21.setVisible(false);
                phone.jButton22.setVisible(false);
                phone.jButton24.setVisible(false);
            } else if (settings.licenseLevel < 3) {

                phone.jButton22.setVisible(false);
                phone.jButton24.setVisible(false);
            } else if (settings.licenseLevel < 4) {

                phone.jButton24.setVisible(false);
            }

        } catch (Throwable e) {
            ;
        }

        // Runs after the compact/full block, so it overrides the visibility set there. The same
        // holds for hideLogin below.
        if (PhoneEngine.hideServer) {
            try {

                phone.label4.setVisible(false);
                phone.field_server.setVisible(false);

            } catch (Throwable e) {
                ;
            }
        }
        if (settings.hideLogin) {
            try {
                phone.field_username.setVisible(false);
                phone.field_password.setVisible(false);
                phone.field_server.setVisible(false); // also hide server
                phone.jCheckBox1.setVisible(false); // also hide the checkbox
                phone.label2.setVisible(false);
                phone.label1.setVisible(false);
            } catch (Throwable e) {
                ;
            }
        }
        try { // button visibility

            if (!settings.hasButton1) {
                phone.button1.setVisible(false);
            }
            if (!settings.hasButton25) {
                phone.jButton25.setVisible(false);
            }
            if (!settings.hasButton18) {
                phone.jButton18.setVisible(false);
            }
            if (!settings.hasButton19) {
                phone.jButton19.setVisible(false);
            }
            if (!settings.hasButton23) {
                phone.jButton23.setVisible(false);
            }


            if (settings.buttonMode == 0) {
                phone.jButton17.setVisible(false);
            }

        } catch (Throwable e) {
            ;
        }

        // volume and other components
        try {
            // Mode 0 hides every volume control. Mode 3 uses the icon buttons 26/27 instead of
            // sliders 1/2. Any other mode keeps sliders 1/2 and hides 3/4 and 26/27.
            if (settings.phoneMode == 0) {
                phone.jSlider1.setVisible(false);
                phone.jSlider2.setVisible(false);
                phone.jLabel2.setVisible(false);
                phone.jLabel3.setVisible(false);
                phone.jSlider3.setVisible(false);
                phone.jSlider4.setVisible(false);
                phone.jButton26.setVisible(false);
                phone.jButton27.setVisible(false);
            } else if (settings.phoneMode == 3) {
                phone.jSlider1.setVisible(false);
                phone.jSlider2.setVisible(false);
                phone.jLabel2.setVisible(false);
                phone.jLabel3.setVisible(false);
                // If an icon fails to load, both icon buttons are hidden, so none is left blank.
                if (settings.iconLevel >= 2 && PhoneEngine.guiEnabled) {
                    try {
                        ClassLoader classLoader = phone.getClass().getClassLoader();
                        URL imageURL = classLoader.getResource("quarivia/speaker.jpg");
                        URL imageURL2 = classLoader.getResource("quarivia/micro.jpg");
                        ImageIcon i = new ImageIcon(imageURL);
                        phone.jButton26.setIcon(i);
                        i = new ImageIcon(imageURL2);
                        phone.jButton27.setIcon(i);

                    } catch (Throwable t) {
                        settings.log(4, "phone.icons", t);
                        phone.jButton26.setVisible(false);
                        phone.jButton27.setVisible(false);
                    }
                }
            } else {
                phone.jSlider3.setVisible(false);
                phone.jSlider4.setVisible(false);
                phone.jButton26.setVisible(false);
                phone.jButton27.setVisible(false);
            }

            // Platform -1 is excluded, so it keeps buttons 15 and 13.
            if (PhoneEngine.platform != -1 && PhoneEngine.platform <= 4) {
                phone.jButton15.setVisible(false);
                phone.jButton13.setVisible(false);
            } else if (PhoneEngine.platform == 4 || PhoneEngine.platform == 5) {
                phone.jButton13.setText("SMS");
            }
            // Below level 2, buttons 14 and button2 are hidden, whatever the compact setting
            // chose.
            if (settings.minLevel < 2) {
                phone.jButton14.setVisible(false);
                phone.button2.setVisible(false);
            }
            if (settings.hasLogo && PhoneEngine.guiEnabled) {
                try {
                    URL imageURL = phone.getClass().getClassLoader().getResource("quarivia/logo.jpg");
                    ImageIcon i = new ImageIcon(imageURL);
                    phone.jButton28.setIcon(i);
                    phone.jButton28.setVisible(true);
                } catch (Throwable t) {
                    settings.log(4, "phone.logo", t);
                    phone.jButton28.setVisible(false);
                }
            } else phone.jButton28.setVisible(false);


        } catch (Throwable e) {
            ;
        }//ignore
        // set volume
        try {
            // Sliders 1 and 3 pass true, sliders 2 and 4 pass false. Unlike most blocks here, a
            // failure is logged.
            phone.jSlider1.setValue(settings.adjustVolume(true, phone.jSlider1.getValue()));
            phone.jSlider2.setValue(settings.adjustVolume(false, phone.jSlider2.getValue()));
            phone.jSlider3.setValue(settings.adjustVolume(true, phone.jSlider3.getValue()));
            phone.jSlider4.setValue(settings.adjustVolume(false, phone.jSlider4.getValue()));
        } catch (Throwable e) {
            settings.log(2, "phone.setvol", e);
        }
        // hide the extra components
        if (!PhoneEngine.showExtras) {
            phone.jTextArea1.setVisible(false);
            phone.button5.setVisible(false);
            phone.button3.setVisible(false);
            phone.button4.setVisible(false);
            phone.jTextArea1.setVisible(false);
            phone.jScrollPane1.setVisible(false);
        }
        // forced static fields
        try {
            // Forced values come after all parameters so they take precedence. The server is
            // forced unless it is locked and the field already has a value. Forced fields are also
            // disabled for editing.
            if (PhoneEngine.forcedServer.length() > 0) {
                if (!settings.serverLocked || phone.GetFieldServer().length() < 1) {
                    phone.SetFieldServer(PhoneEngine.forcedServer, true);
                    phone.field_server.setEnabled(false);
                }
            }
            if (PhoneEngine.forcedUser.length() > 0) {
                phone.SetFieldAuthusername(PhoneEngine.forcedUser);
                phone.field_authusername.setEnabled(false);
                phone.SetFieldUsername(PhoneEngine.forcedUser);
                phone.field_username.setEnabled(false);
            }
            if (PhoneEngine.forcedPwd.length() > 0) {
                phone.SetFieldPwd(PhoneEngine.forcedPwd);
                phone.field_password.setEnabled(false);
            }
            if (PhoneEngine.forcedCallto.length() > 0) {
                phone.SetFieldCallto(PhoneEngine.forcedCallto, true);
            }
            // The default server only fills an empty field, and runs after forcedServer, so a
            // forced server always wins.
            if (PhoneEngine.defaultServer.length() > 0 && phone.GetFieldServer().length() < 1) {
                phone.SetFieldServer(PhoneEngine.defaultServer, true);
            }
        } catch (Throwable e) {
            ;
        }
        // show logFrame first
        if (settings.logLevel > 2 && PhoneEngine.logVisible && phone.logframe != null)
            try {
                phone.logframe.setVisible(true);
            } catch (Throwable e) {
            }
        // load listeners to timer
        try {
            // runtimerdone stays 1 if the timer fails to start. Translation shares this try block,
            // so that failure also skips it.
            phone.runtimerdone = 1;
            // A Swing timer fires on the event dispatch thread every 100 ms.
            new Timer(100, new TimerTickListener(phone)).start();
            phone.runtimerdone = 2;

            // translation
            if (PhoneEngine.guiEnabled) phone.TranslateGUI();

        } catch (Throwable e) {
            ;
        }
        try {
            phone.PutToDebugLog(3, "EVENT," + PhoneEngine.version + " init finished2");
            // Marks init as finished. This line is skipped if the debug log call throws.
            phone.modulestatus = 2;

        } catch (Throwable e) {
            settings.log(2, "phone.autoactions", e);
        }
    }

}
