package quarivia;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SettingsApplier {
    QuariVia phone = null;
    ConfigStore settings = null;
    boolean initialized = false;
    boolean configured = false;

    public SettingsApplier(QuariVia phone, ConfigStore settings) {
        this.phone = phone;
        this.settings = settings;
    }

    /**
     * Runs its steps once, in a fixed order: load parameters, apply startup values, then the
     * remaining apply steps. Each step has its own try, so a failure in one is logged and the
     * later steps still run.
     */
    public void initialize() {
        try {
            // The configured flag makes repeated calls return at once.
            if (configured) {
                return;
            }
            configured = true;
            if (settings != null) {
                settings.initComplete = false;
            }
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn000", ert);
        }

        try {
            loadParameters();
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn1", ert);
        }

        try {
            applyStartupParams();
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn2", ert);
        }

        try {
            this.applySettings();
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn3", ert);
        }

        try {
            this.applyServerSettings();
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn4", ert);
        }

        try {
            this.applyConfig();
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn5", ert);
        }

        try {
            this.applySettings3();
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn6", ert);
        }

        try {
            applySettings2();
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn7", ert);
        }
        try {
            // The command line has been consumed by now and is cleared, so a later init does not
            // apply it again.
            QuariVia.commandline = "";
            settings.initComplete = true;
            // initialized keeps this instance from being counted twice. More than one instance in
            // the same classloader is logged at the more prominent level 2.
            if (!initialized) {
                initialized = true;
                ConfigStore.instanceCount++;
                if (ConfigStore.instanceCount > 1) {
                    settings.log(2, "EVENT, conncurrent instances in the same classloader: " + ConfigStore.intToString(ConfigStore.instanceCount));
                } else {
                    settings.log(5, "EVENT, conncurrent instances in the same classloader: " + ConfigStore.intToString(ConfigStore.instanceCount));
                }
            }
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn888", ert);
        }
    }

    private void loadParameters() {
        // Returns early while modulestatus is between 1 and 9; otherwise it marks the module as
        // loading with 1.
        if ((phone.modulestatus >= 1) && (phone.modulestatus < 10)) {
            return;
        }
        phone.modulestatus = 1;
        try {
            // With no store given, one is created here and shared with the phone through
            // phone.common.
            if (settings == null) {
                settings = new ConfigStore();
                phone.common = settings;
                settings.attach(phone);
                phone.PutToDebugLog(4, "EVENT,common initialized1");
            }
        } catch (Throwable thr) {
            ConfigStore.logStaticError("ERROR: err424", thr);
        }
        try {
            Helper.init();
        } catch (Throwable thr) {
        }
        phone.PutToDebugLog(5, "EVENT,on init");
        try {
            // The system locale is saved before English may be forced, so that the locale value
            // "def" can restore it later.
            if (phone.deflocale == null) {
                phone.deflocale = Locale.getDefault();
            }
            if ((!ConfigStore.keepSystemLocale) && (!ConfigStore.embeddedMode) && (!ConfigStore.hostedMode)) {
                Locale.setDefault(Locale.ENGLISH);
            }
        } catch (Throwable ert) {
            settings.logError(5, "phone.setlocaledef", ert);
        }

        try {
            phone.blinkiglines = new int[6];
            for (int iii = 1; iii <= 4; iii++) {
                phone.blinkiglines[iii] = 0;
            }
        } catch (Throwable ert) {
        }

        try {
            // Command line entries are CRLF-separated. These lookups need a CRLF before the key,
            // so a key on the very first line is matched here only if the string starts with CRLF.
            if (QuariVia.commandline.length() > 0) {
                if (QuariVia.commandline.indexOf("\r\nloglevel=") >= 0) {
                    // The log level is applied before the files are parsed, so their parsing is
                    // logged at the requested level.
                    settings.logLevel = ConfigStore.toInt(settings.extractBetween(QuariVia.commandline, "\r\nloglevel=", "\r\n", false).trim(), settings.logLevel);
                    settings.applyLogLevel();
                }
                // A reset clears every cached parameter map and then refills fileParams from
                // cfgSettings, skipping entries whose key or value is empty.
                if (QuariVia.commandline.indexOf("\r\nresetsettings=true\r\n") >= 0) {
                    settings.resetSettings(true, true);
                    if (settings.paramCache != null) {
                        settings.paramCache.clear();
                    }
                    if (settings.paramOverrides != null) {
                        settings.paramOverrides.clear();
                    }
                    if (settings.fileParams != null) {
                        settings.fileParams.clear();
                    }
                    if (settings.cmdParams != null) {
                        settings.cmdParams.clear();
                    }
                    if ((settings.cfgSettings != null) && (settings.cfgSettings.size() > 0)) {
                        phone.PutToDebugLog(5, "EVENT,merge cfg settings c");
                        if (settings.fileParams == null) {
                            settings.fileParams = new Hashtable<>();
                        }
                        for (Map.Entry entryc : (Set<Map.Entry>) settings.cfgSettings.entrySet()) {
                            String keyNamec = (String) entryc.getKey();
                            String keyValuec = (String) entryc.getValue();
                            if ((keyNamec != null) && (keyNamec.length() >= 1) && (keyValuec.length() >= 1)) {
                                settings.fileParams.put(keyNamec, keyValuec);
                            }
                        }
                    }
                }
            }
        } catch (Throwable tr) {
            settings.logError(5, "phone preparse command line", tr);
        }

        try {
            String configfilename = "";
            // Only the first file found is read. The order is the working path, appDir,
            // shortUserDir, then userDir if it differs from shortUserDir, then altUserDir if it
            // differs from userDir.
            if (settings.fileExists(ConfigStore.iniFileName)) {
                configfilename = ConfigStore.iniFileName;
            } else if (settings.fileExists(settings.appDir + ConfigStore.iniFileName)) {
                configfilename = settings.appDir + ConfigStore.iniFileName;
            } else if ((settings.shortUserDir.length() > 0) && (settings.fileExists(settings.shortUserDir + ConfigStore.iniFileName))) {
                configfilename = settings.shortUserDir + ConfigStore.iniFileName;
            } else if ((settings.userDir.length() > 0) && (!settings.shortUserDir.equals(settings.userDir)) && (settings.fileExists(settings.userDir + ConfigStore.iniFileName))) {
                configfilename = settings.userDir + ConfigStore.iniFileName;
            } else if ((settings.altUserDir.length() > 0) && (!settings.altUserDir.equals(settings.userDir)) && (settings.fileExists(settings.altUserDir + ConfigStore.iniFileName))) {
                configfilename = settings.altUserDir + ConfigStore.iniFileName;
            }
            if (configfilename.length() > 0) {
                phone.PutToDebugLog(5, "EVENT,read config wpcfgini from " + configfilename);
                String params = settings.readFile(configfilename);
                String ms = "";
                String curr = "";
                String label = "";
                String value = "";
                params += "\r\n";
                // The file text is consumed one CRLF-terminated line per pass, and at most 2000
                // lines are taken. The CRLF appended above makes the last line terminated too.
                for (int i111 = 0; i111 < 2000; i111++) {
                    if (params.length() < 1) {
                        break;
                    }
                    curr = settings.substringBefore(params, "\r\n", false);
                    params = settings.substringAfter(params, "\r\n", false);
                    // Lines shorter than 3 characters are skipped. '=' is tried before ':'. A
                    // separator at position 0 does not count, so the label is never empty from the
                    // split itself.
                    if (curr.length() >= 3) {
                        label = "";
                        value = "";
                        if (curr.indexOf('=') > 0) {
                            label = settings.substringBefore(curr, "=", false);
                            value = settings.substringAfter(curr, "=", false);
                        } else if (curr.indexOf(':') > 0) {
                            label = settings.substringBefore(curr, ":", false);
                            value = settings.substringAfter(curr, ":", false);
                        }
                        label = label.trim();
                        value = value.trim();
                        // Labels starting with '#', '/' or '-' act as comments, and pairs with an
                        // empty label or value are ignored.
                        if ((label.length() < 1) || (value.length() < 1) || (label.charAt(0) == '#') || (label.charAt(0) == '/') || (label.charAt(0) == '-')) {
                            continue;
                        }
                        // A value already set through the API wins over the file, and the file
                        // value is only logged above log level 5.
                        ms = settings.getApiParam(label);
                        if (ms.length() > 0) {
                            if (settings.logLevel > 5) {
                                phone.PutToDebugLog(6, "EVENT,keep parameter for " + label + " set by API (" + ms + ") instead of from ini file (" + value + ")");
                            }
                        } else {
                            // Quotes are stripped only when both ends are quoted. For example, the
                            // line name = "a b" gives the label name and the value a b.
                            if ((value.length() > 1) && (value.charAt(0) == '"') && (value.charAt(value.length() - 1) == '"')) {
                                value = value.substring(1, value.length() - 1).trim();
                            }
                            if ((label.length() > 1) && (label.charAt(0) == '"') && (label.charAt(label.length() - 1) == '"')) {
                                label = label.substring(1, label.length() - 1).trim();
                            }
                            value = settings.decodeIniValue(value);
                            settings.putIniParam(label, value);
                            // The last argument tags the source: 1 for this file, 111 for the
                            // extra ini file and 777 for the command line.
                            settings.setParameter(label, value, false, 1);
                        }
                    }
                }
            }
        } catch (Throwable ert) {
            settings.logError(5, "phone.fileparams", ert);
        }
        try {
            String configfilename = "";
            if (settings.fileExists(ConfigStore.extraIniFileName)) {
                configfilename = ConfigStore.extraIniFileName;
            } else if (settings.fileExists(settings.appDir + ConfigStore.extraIniFileName)) {
                configfilename = settings.appDir + ConfigStore.extraIniFileName;
            } else if ((settings.userDir.length() > 0) && (settings.fileExists(settings.userDir + ConfigStore.extraIniFileName))) {
                configfilename = settings.userDir + ConfigStore.extraIniFileName;
            } else if ((settings.altUserDir.length() > 0) && (!settings.altUserDir.equals(settings.userDir)) && (settings.fileExists(settings.altUserDir + ConfigStore.extraIniFileName))) {
                configfilename = settings.altUserDir + ConfigStore.extraIniFileName;
            } else if (settings.fileExists(ConfigStore.extraIniFileName)) {
                configfilename = ConfigStore.extraIniFileName;
            }
            if (configfilename.length() > 0) {
                phone.PutToDebugLog(5, "EVENT,read config wpcfginisf from " + configfilename);
                String params = settings.readFile(configfilename);
                String ms = "";
                String curr = "";
                String label = "";
                String value = "";
                params += "\r\n";
                for (int i111 = 0; i111 < 2000; i111++) {
                    if (params.length() < 1) {
                        break;
                    }
                    curr = settings.substringBefore(params, "\r\n", false);
                    params = settings.substringAfter(params, "\r\n", false);
                    if (curr.length() >= 3) {
                        label = "";
                        value = "";
                        if (curr.indexOf('=') > 0) {
                            label = settings.substringBefore(curr, "=", false);
                            value = settings.substringAfter(curr, "=", false);
                        } else if (curr.indexOf(':') > 0) {
                            label = settings.substringBefore(curr, ":", false);
                            value = settings.substringAfter(curr, ":", false);
                        }
                        label = label.trim();
                        value = value.trim();
                        if ((label.length() < 1) || (value.length() < 1) || (label.charAt(0) == '#') || (label.charAt(0) == '/') || (label.charAt(0) == '-')) {
                            continue;
                        }
                        ms = settings.getApiParam(label);
                        if (ms.length() > 0) {
                            if (settings.logLevel > 5) {
                                phone.PutToDebugLog(6, "EVENT,keep parameter for " + label + " set by API (" + ms + ") instead of from ini file2 (" + value + ")");
                            }
                        } else {
                            if ((value.length() > 1) && (value.charAt(0) == '"') && (value.charAt(value.length() - 1) == '"')) {
                                value = value.substring(1, value.length() - 1).trim();
                            }
                            if ((label.length() > 1) && (label.charAt(0) == '"') && (label.charAt(label.length() - 1) == '"')) {
                                label = label.substring(1, label.length() - 1).trim();
                            }
                            value = settings.decodeIniValue(value);
                            settings.putIniParam(label, value);
                            settings.setParameter(label, value, false, 111);
                        }
                    }
                }
            }
        } catch (Throwable ert) {
            settings.logError(5, "phone.fileparams", ert);
        }
        try {
            if (QuariVia.commandline.length() > 0) {
                String ms = "";
                String curr = "";
                String label = "";
                String value = "";
                settings.log(5, "EVENT,read commandline parameters");
                // This loop consumes QuariVia.commandline in place. Unless more than 2000 lines
                // were given, the string is empty when the loop ends.
                for (int i111 = 0; i111 < 2000; i111++) {
                    if (QuariVia.commandline.length() < 1) {
                        break;
                    }
                    curr = settings.substringBefore(QuariVia.commandline, "\r\n", false);
                    QuariVia.commandline = settings.substringAfter(QuariVia.commandline, "\r\n", false);
                    if (curr.length() >= 3) {
                        label = "";
                        value = "";
                        if (curr.indexOf('=') > 0) {
                            label = settings.substringBefore(curr, "=", false);
                            value = settings.substringAfter(curr, "=", false);
                        } else if (curr.indexOf(':') > 0) {
                            label = settings.substringBefore(curr, ":", false);
                            value = settings.substringAfter(curr, ":", false);
                        }
                        label = label.trim();
                        value = value.trim();
                        if ((label.length() < 1) || (value.length() < 1) || (label.charAt(0) == '#') || (label.charAt(0) == '/') || (label.charAt(0) == '-')) {
                            continue;
                        }
                        ms = settings.getApiParam(label);
                        if (ms.length() > 0) {
                            if (settings.logLevel > 5) {
                                phone.PutToDebugLog(6, "EVENT,keep parameter for " + label + " set by API (" + ms + ") instead of cmdline (" + value + ")");
                            }
                            // Unlike the file loops, an API-set label ends this pass here, so
                            // nothing below runs for it.
                            continue;
                        }
                        if ((value.length() > 1) && (value.charAt(0) == '"') && (value.charAt(value.length() - 1) == '"')) {
                            value = value.substring(1, value.length() - 1).trim();
                        }
                        if ((label.length() > 1) && (label.charAt(0) == '"') && (label.charAt(label.length() - 1) == '"')) {
                            label = label.substring(1, label.length() - 1).trim();
                        }
                        // Command line values go through decodeCmdValue, not decodeIniValue like
                        // the file values.
                        value = settings.decodeCmdValue(value);
                        settings.putCmdParam(label, value);
                        settings.setParameter(label, value, false, 777);
                    }
                }
            }
        } catch (Throwable ert) {
            settings.logError(5, "phone.commandlineparams", ert);
        }

        if (!ConfigStore.skipDocParams) {
            try {
                URL udq = settings.getDocumentUrl();
                if (udq == null) {
                    udq = phone.getDocumentBase();
                }
                if (udq != null) {
                    String docAddress = udq.toString();
                    if ((docAddress != null) && (docAddress.indexOf("?") > -1)) {
                        settings.log(5, "EVENT,read doc parameters");
                        // Everything after the first '?' is handed over as the query. For example,
                        // page?a=1&b=2 passes a=1&b=2.
                        String params = docAddress.substring(docAddress.indexOf("?") + 1);
                        phone.parseDOCParams(params);
                    }
                }
            } catch (Throwable ert) {
                // URL errors stay silent when silentUrlErrors or embeddedMode is set.
                if ((!ConfigStore.silentUrlErrors) && (!ConfigStore.embeddedMode)) {
                    settings.logError(5, "phone.loadurlparams", ert);
                }
            }
        }

        // This is set even when some of the steps above failed, because each step catches its own
        // errors.
        settings.paramsLoaded = true;
    }

    private void applyStartupParams() {
        settings.singleInstance = settings.toBool(settings.getParam("singleinstance", "").toLowerCase().trim(), settings.singleInstance);
        String fn = settings.trimPath(settings.getParam("configfilename", ""));
        if (fn.length() > 0) {
            settings.configFileName = fn;
            settings.configFileNameEx = settings.trimPath(settings.getParam("configfilenameex", settings.deriveConfigFileNameEx(fn)));
        }
        settings.autoCfgSave = ConfigStore.toInt(settings.getParam("autocfgsave", "").toLowerCase().trim(), settings.autoCfgSave);
        ConfigStore.passPhrase = settings.getParam("passPhrase", ConfigStore.passPhrase);

        // userdirectory replaces both userDir and altUserDir. An empty result keeps the old
        // values.
        String udir = settings.trimPath(settings.expandPath(settings.getParam("userdirectory", settings.userDir)));
        if (udir.length() > 0) {
            settings.userDir = udir;
            settings.altUserDir = udir;
        }
        settings.shortUserDir = settings.trimPath(settings.expandPath(settings.getParam("shortuserdirectory", settings.shortUserDir)));
        settings.storageDir = settings.trimPath(settings.expandPath(settings.getParam("storagedir", settings.storageDir)));
        // The storage and log directories are created as soon as they are known, before anything
        // writes to them.
        if (settings.storageDir.length() > 0) {
            settings.makeDirs(settings.storageDir);
        }
        settings.logPath = settings.trimPath(settings.expandPath(settings.getParam("logpath", settings.logPath)));
        if (settings.logPath.length() > 0) {
            settings.makeDirs(settings.logPath);
        }
        try {
            ConfigStore.canOpenLogView = settings.toBool(settings.getParam("canopenlogview", ""), ConfigStore.canOpenLogView);
            ConfigStore.maxLogLevel = ConfigStore.toInt(settings.getParam("maxloglevel", "").toLowerCase().trim(), ConfigStore.maxLogLevel);
            ConfigStore.minLogLevel = ConfigStore.toInt(settings.getParam("minloglevel", "").toLowerCase().trim(), ConfigStore.minLogLevel);
            settings.logLevel = ConfigStore.toInt(settings.getParam("loglevel", "").toLowerCase().trim(), settings.logLevel);
            settings.logPolling = ConfigStore.toInt(settings.getParam("logpolling", "").toLowerCase().trim(), settings.logPolling);
            settings.applyLogLevel();
            ConfigStore.fromExe = settings.getBoolParam("fromexe", ConfigStore.fromExe);
            // An unknown platform value still resets the platform flags but sets neither web nor
            // desktop.
            String lv = settings.getParam("platform", "").toLowerCase().trim();
            if (lv.length() > 0) {
                settings.resetPlatformFlags();
                ConfigStore.platform = lv;
                if (lv.equals("web")) {
                    ConfigStore.webPlatform = true;
                    ConfigStore.desktopPlatform = false;
                } else if ((lv.equals("desktop")) || (lv.equals("windesktop")) || (lv.equals("winservice")) || (lv.equals("winsdk")) || (lv.equals("linmacservice")) || (lv.equals("macservice")) || (lv.equals("linservice")) || (lv.equals("linwinservice"))) {
                    ConfigStore.webPlatform = false;
                    ConfigStore.desktopPlatform = true;
                }
                if (lv.equals("winservice")) {
                    ConfigStore.serviceMode = true;
                }
                if ((lv.equals("linmacservice")) || (lv.equals("macservice")) || (lv.equals("linservice")) || (lv.equals("linwinservice"))) {
                    ConfigStore.serviceMode = true;
                    ConfigStore.unixService = true;
                    settings.enableUnixService();
                }
                if (lv.equals("winsdk")) {
                    ConfigStore.serviceMode = true;
                    ConfigStore.sdkMode = true;
                }
            }
            // pick the API ports that fit the detected platform
            if (ConfigStore.embeddedMode) {
                settings.apiPort = 0;
                settings.apiListenPort = 19422;
                settings.apiConnectPort = 19421;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m " + ConfigStore.intToString(settings.apiConnectPort));
            } else if (ConfigStore.sdkMode) {
                settings.apiPort = 18622;
                settings.apiListenPort = 18622;
                settings.apiConnectPort = 18621;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + ConfigStore.intToString(settings.apiConnectPort));
                settings.autoApiPort = false;
            } else if (ConfigStore.serviceMode) {
                settings.apiPort = 18522;
                settings.apiListenPort = 18522;
                settings.apiConnectPort = 18521;
                // This branch can also turn on unixService for the unix service platforms. The
                // same flags were already set in the platform block above, so for those values it
                // repeats that work.
                if ((lv.equals("linmacservice")) || (lv.equals("macservice")) || (lv.equals("linservice")) || (lv.equals("winlinservice"))) {
                    ConfigStore.unixService = true;
                    settings.enableUnixService();
                }
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nb " + ConfigStore.intToString(settings.apiConnectPort));
            } else if (ConfigStore.desktopPlatform && ((settings.apiPort == 19422) || (settings.apiListenPort == 0) || (settings.apiListenPort == 19422))) {
                settings.apiPort = 18422;
                settings.apiListenPort = 18422;
                settings.apiConnectPort = 18421;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + ConfigStore.intToString(settings.apiConnectPort));
            } else if (ConfigStore.webPlatform && (settings.apiPort == 18422)) {
                settings.apiPort = 19422;
                settings.apiListenPort = 0;
                settings.apiConnectPort = 19421;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to p " + ConfigStore.intToString(settings.apiConnectPort));
            }
            settings.encProxyMode = ConfigStore.toInt(settings.getParam("encv2_proxymode", "").toLowerCase().trim(), settings.encProxyMode);
            settings.encTMode = ConfigStore.toInt(settings.getParam("encv2_tmode", "").toLowerCase().trim(), settings.encTMode);
            // Log levels above 9 also switch on JSSE and HTTP connection debugging, and levels
            // above 7 enable verbose network logs.
            if (settings.logLevel > 9) {
                ConfigStore.setSystemProperty("javax.net.debug", "all");
                ConfigStore.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
            }
            if (settings.logLevel > 7) {
                ConfigStore.verboseNetLog = true;
            }
            // File logging is off below level 2 and on above 4; levels 2 to 4 keep the previous
            // choice. An explicit canlogtofile value below overrides both.
            if (settings.logLevel < 2) {
                settings.canLogToFile = false;
            } else if (settings.logLevel > 4) {
                settings.canLogToFile = true;
            }
            phone.generatedhkeys = ConfigStore.toInt(settings.getParam("generatedhkeys", ""), 0);
            settings.canLogToFile = settings.toBool(settings.getParam("canlogtofile", ""), settings.canLogToFile);
            // The log window is only built when uiLevel is above 2 and opening it is allowed. It
            // is created hidden.
            if ((settings.uiLevel > 2) && (ConfigStore.canOpenLogView)) {
                phone.jButton16.setVisible(true);
                phone.logframe = new LogFrame();
                phone.logframe.setLocationRelativeTo(phone);
                phone.logframe.setTitle(settings.translate("Logs"));
                phone.logframe.pack();
                phone.logframe.setSize(640, 480);
                phone.logframe.setVisible(false);
            } else {
                phone.jButton16.setVisible(false);
            }
            phone.LogEnvironment();
        } catch (Throwable ert) {
            settings.reportError(1, "phone.wp.logframe", ert);
        }
        try {
            // Empty forces English unless the system locale is kept or the mode is embedded or
            // hosted. "def" restores the saved locale, "x" leaves the locale unchanged, and any
            // other value becomes a new Locale. The value is lowercased first.
            String sloc = settings.getParam("locale", "").toLowerCase().trim();
            if (sloc.length() < 1) {
                if ((!ConfigStore.keepSystemLocale) && (!ConfigStore.embeddedMode) && (!ConfigStore.hostedMode)) {
                    Locale.setDefault(Locale.ENGLISH);
                }
            } else if (sloc.equalsIgnoreCase("def")) {
                Locale.setDefault(phone.deflocale);
            } else if (!sloc.equals("x")) {
                Locale newlocale = new Locale(sloc);
                Locale.setDefault(newlocale);
            }
        } catch (Throwable ert) {
            settings.logError(4, "phone.setlocale", ert);
        }
        try {
            String lang = settings.getParam("language", "").toLowerCase().trim();
            settings.setLanguage(lang);
        } catch (Throwable ert) {
            settings.reportError(2, "phone.lang", ert);
        }

        try {
            if (phone.mainthread != null) {
                phone.PutToDebugLog(3, "ERROR,maint thread is not null on init");
            }
        } catch (Throwable ert) {
        }

        settings.autoCfgSave = ConfigStore.toInt(settings.getParam("autocfgsave", "").toLowerCase().trim(), settings.autoCfgSave);
        settings.ftpAutoProvisioning = settings.getParam("ftp_autoprovisioning", "").trim();
        settings.ftpAddr = settings.getParam("ftp_addr", settings.ftpAddr).trim();
        settings.httpAddr = settings.getParam("http_addr", settings.httpAddr).trim();
        settings.ftpContacts = settings.getParam("ftp_contacts", settings.ftpContacts).trim();
        settings.autoProvisioning = ConfigStore.toInt(settings.getParam("fautoprovisioning", "").toLowerCase().trim(), settings.autoProvisioning);
        settings.loadContacts = ConfigStore.toInt(settings.getParam("loadcontacts", "").toLowerCase().trim(), settings.loadContacts);
        // autoProvisioning ends up as 3 or 0. For example, 2 with ftp_addr set gives 3. Without
        // ftp_addr and ftp_autoprovisioning, 2 gives 0.
        if ((settings.autoProvisioning > 3) || (settings.autoProvisioning > 1 && settings.ftpAddr.length() > 0) || (settings.autoProvisioning > 0 && settings.ftpAutoProvisioning.length() > 0)) {
            settings.autoProvisioning = 3;
        } else {
            settings.autoProvisioning = 0;
        }
        // loadContacts ends up as 4, 1, or unchanged when it is 1 or less. For example, 3 with
        // neither ftp value set gives 1.
        if ((settings.loadContacts > 4) || (settings.loadContacts > 2 && settings.ftpAddr.length() > 0) || (settings.loadContacts > 1 && settings.ftpContacts.length() > 0)) {
            settings.loadContacts = 4;
        } else if (settings.loadContacts > 1) {
            settings.loadContacts = 1;
        }

        phone.PutToDebugLog(3, "EVENT," + ConfigStore.productName + " init (loglevel is " + ConfigStore.intToString(settings.logLevel) + ")");
        settings.applyLogLevel();

        // The version checks below read phone.loadedcfgfileversion, so they have to stay after
        // LoadSettings.
        phone.LoadSettings();

        settings.resetOnVersionChange = ConfigStore.toInt(settings.getParam("resetsettingsonversionchange", "").toLowerCase().trim(), settings.resetOnVersionChange);
        // A reset needs the option above 1 and a loaded version from 10 to 100 that differs from
        // the current one. Versions below 10 are upgraded instead, except in hosted mode.
        if ((settings.resetOnVersionChange > 1) && (phone.loadedcfgfileversion != settings.cfgFileVersion) && (phone.loadedcfgfileversion >= 10) && (phone.loadedcfgfileversion <= 100)) {
            settings.resetForNewVersion(false);
        }
        if ((phone.loadedcfgfileversion < 10) && (!ConfigStore.hostedMode)) {
            settings.upgradeOldSettings();
        }

        // periodically, or after too many failures, reset the subscription counters
        try {
            settings.startCount++;
            // startCount goes up on every init. With subscriptions enabled, the counters reset on
            // every 101st start (101, 202 and so on) or once subsFailCount exceeds 30.
            if (ConfigStore.subsEnabled && (((settings.startCount % 101) == 0) || (settings.subsFailCount > 30))) {
                if (settings.subsFailCount > 30) {
                    phone.PutToDebugLog(3, "EVENT,reset counter because subs fails");
                } else {
                    phone.PutToDebugLog(3, "EVENT,reset counter because subs runs");
                }
                settings.subsState = 6;
                settings.subsIndex = -1;
                settings.subsRetries = 0;
                settings.subsOkCount = 0;
                settings.subsLastUser = "";
                settings.subsLastServer = "";
                settings.subsLastResult = "";
                settings.subsSentCount = 0;
                settings.subsRecvCount = 0;
                settings.subsErrCount = 0;
                settings.subsTimeoutCount = 0;
                settings.subsResendCount = 0;
                settings.subsStartTime = 0;
                settings.subsLastTime = 0;
                settings.subsPendingCount = 0;
                settings.subsResetCount = 0;
                settings.subsFailCount = 0;
                if ((settings.subsActive) && (settings.subsHandler != null)) {
                    settings.subsHandler.reset();
                }
                // The tick count is recorded in asynccfgsave after the reset.
                phone.asynccfgsave = ConfigStore.getTickCount();
            }
            // jbInit shares this try with the reset, so an exception thrown during the reset also
            // skips jbInit.
            phone.jbInit();
        } catch (Throwable ert) {
            settings.reportError(1, "jbinit", ert);
        }

    }

}
