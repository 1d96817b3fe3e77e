package quarivia;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class SettingsApplier {
    /**
     * The window whose fields, buttons, sliders and labels the apply stages write to; it also
     * carries state read back here, such as modulestatus, deflocale, auto_call and auto_register.
     */
    QuariVia phone = null;
    /**
     * The engine that holds every parameter map and most settings fields. It may be null when the
     * object is built; loadParameters then creates one and hands it to the phone, but any stage
     * that runs before that and touches it would throw into its own catch.
     */
    PhoneEngine settings = null;
    /**
     * Guards the instance counter in initialize, so PhoneEngine.instanceCount is raised at most
     * once per SettingsApplier.
     */
    boolean initialized = false;
    /**
     * Makes initialize a one-shot: it is set before any stage runs, so a second call returns at
     * once even if the first call failed part-way through.
     */
    boolean configured = false;
    // set by applyAgain: the parts that run once per start (widgets, timer, dialogs, counters) are skipped
    boolean again = false;

    /**
     * Only stores the two references; no configuration is read until initialize or applyAgain is
     * called.
     */
    public SettingsApplier(QuariVia phone, PhoneEngine settings) {
        this.phone = phone;
        this.settings = settings;
    }

    /**
     * Runs the whole load-and-apply sequence once. Each stage sits in its own try with a distinct
     * log tag, so the tag in a logged error tells which stage threw, and a failure in one stage
     * never stops the ones after it.
     */
    public void initialize() {
        try {
            // A repeated call does nothing at all, not even resetting initComplete, because
            // configured stays true once set.
            if (configured) {
                return;
            }
            configured = true;
            if (settings != null) {
                // initComplete is held false for the whole sequence and set true again only after
                // the last stage, so other code that checks it can tell that settings are still
                // half applied.
                settings.initComplete = false;
            }
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn000", ert);
        }

        try {
            // Must run first: it fills the parameter maps that every later getString, getInt and
            // getBoolean call reads from.
            loadParameters();
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn1", ert);
        }

        try {
            // Runs before applySettings because it settles the log level, platform flags, API
            // ports and user directories that later stages rely on.
            applyStartupParams();
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn2", ert);
        }

        try {
            // The large per-key stage; any throw inside its single try skips the rest of its
            // reads, which is why it has its own outer catch here.
            this.applySettings();
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn3", ert);
        }

        try {
            // Runs after applySettings so that auto_call and the username fields it sets can
            // replace the values applySettings gave them.
            this.applyServerSettings();
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn4", ert);
        }

        try {
            // Depends on applyServerSettings having filled the server and username fields, because
            // the tunneling decision inside it reads those fields back from the phone.
            this.applyConfig();
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn5", ert);
        }

        try {
            // Delegates to PhoneConfigurator, which works on the same phone and settings
            // references.
            this.applySettings3();
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn6", ert);
        }

        try {
            // Runs last because it makes the final widget visibility decisions, starts the UI
            // timer and sets modulestatus to 2.
            applySettings2();
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn7", ert);
        }
        try {
            // The command line was consumed line by line in loadParameters; clearing it here drops
            // any lines left beyond that loop's cap, so they are never parsed on a later load.
            QuariVia.commandline = "";
            settings.initComplete = true;
            if (!initialized) {
                initialized = true;
                // instanceCount is static, so it counts SettingsApplier objects that completed
                // initialize in the same classloader; a count above 1 is logged at level 2 instead
                // of level 5, making it visible at lower log levels.
                PhoneEngine.instanceCount++;
                if (PhoneEngine.instanceCount > 1) {
                    settings.log(2, "EVENT, conncurrent instances in the same classloader: " + PhoneEngine.intToString(PhoneEngine.instanceCount));
                } else {
                    settings.log(5, "EVENT, conncurrent instances in the same classloader: " + PhoneEngine.intToString(PhoneEngine.instanceCount));
                }
            }
        } catch (Throwable ert) {
            settings.logError(5, "phone.OnInitInnn888", ert);
        }
    }

    /**
     * Runs the apply steps again over the settings, so that a parameter set through the API takes
     * effect as the same key from the ini file does (API values win through getString).
     */
    void applyAgain() {
        // The flag is set before the first step runs and is not cleared afterwards, so every step,
        // and any later call into these methods, sees it as true.
        again = true;
        // loadParameters is left out, so no file, command-line or URL input is reread; each step
        // only rereads the maps already filled. Each step gets its own try, so one failing step
        // does not stop the others, and all failures share one log tag.
        for (Runnable step : new Runnable[] {this::applyStartupParams, this::applySettings, this::applyServerSettings, this::applyConfig, this::applySettings3, this::applySettings2}) {
            try {
                step.run();
            } catch (Throwable ert) {
                settings.logError(5, "phone.applyagain", ert);
            }
        }
    }

    /**
     * Collects parameters from, in order: a command-line pre-scan for loglevel and resetsettings,
     * the main ini file, the extra ini file, the full command line and finally the document URL
     * query. Each source is parsed in its own try, so a bad file does not stop the next source.
     * Ini and command-line lines whose key already has an API value are skipped.
     */
    private void loadParameters() {
        // modulestatus 1 to 9 means loading has already started or finished; applySettings2 sets
        // it to 2 at the end of a full run, so a second call after a complete start returns here.
        // Values 0 and 10 or more let loading proceed and reset it to 1.
        if ((phone.modulestatus >= 1) && (phone.modulestatus < 10)) {
            return;
        }
        phone.modulestatus = 1;
        try {
            // Creates an engine only when none was passed in, and registers it with the phone in
            // both directions, through phone.common and attach.
            if (settings == null) {
                settings = new PhoneEngine();
                phone.common = settings;
                settings.attach(phone);
                phone.PutToDebugLog(4, "EVENT,common initialized1");
            }
        } catch (Throwable thr) {
            PhoneEngine.logStaticError("ERROR: err424", thr);
        }
        try {
            // Any failure of the helper thread setup is ignored without logging.
            Helper.initThread();
        } catch (Throwable thr) {
        }
        phone.PutToDebugLog(5, "EVENT,on init");
        try {
            // The system locale is saved once, before it may be forced to English below, so the
            // "def" value of the locale key in applyStartupParams can restore it later.
            if (phone.deflocale == null) {
                phone.deflocale = Locale.getDefault();
            }
            // English is forced as the default locale unless one of the three static modes asks to
            // keep the system locale; applyStartupParams repeats this decision once the locale key
            // is known.
            if ((!PhoneEngine.keepSystemLocale) && (!PhoneEngine.embeddedMode) && (!PhoneEngine.hostedMode)) {
                Locale.setDefault(Locale.ENGLISH);
            }
        } catch (Throwable ert) {
            settings.logError(5, "phone.setlocaledef", ert);
        }

        try {
            phone.blinkiglines = new int[6];
            for (int i = 1; i <= 4; i++) {
                phone.blinkiglines[i] = 0;
            }
        } catch (Throwable ert) {
        }

        try {
            // A quick pre-scan of the raw command line before the full parse. The log level is
            // applied first so the file and command-line parsing that follows is logged at the
            // requested level. Both markers need a CRLF in front, so a key on the very first line,
            // with nothing before it, is not found here.
            if (QuariVia.commandline.length() > 0) {
                if (QuariVia.commandline.indexOf("\r\nloglevel=") >= 0) {
                    // Takes the text between "\r\nloglevel=" and the next CRLF, so
                    // "\r\nloglevel=7\r\n" gives 7; a value toInt cannot parse keeps the current
                    // level.
                    settings.logLevel = PhoneEngine.toInt(settings.extractBetween(QuariVia.commandline, "\r\nloglevel=", "\r\n", false).trim(), settings.logLevel);
                    settings.applyLogLevel();
                }
                // Must be a whole line with CRLF on both sides; "resetsettings=TRUE" or a trailing
                // space does not match.
                if (QuariVia.commandline.indexOf("\r\nresetsettings=true\r\n") >= 0) {
                    // After the engine reset, all four parameter maps are emptied so nothing from
                    // earlier sources survives, then fileParams is refilled from cfgSettings so
                    // that configuration reappears as if read from a file.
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
                            // Entries with an empty key or an empty value are not copied, matching
                            // the parsers below, which also drop empty labels and values.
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
            // Search order for the main ini file: the bare name, the application directory, the
            // short user directory, the user directory when it differs from the short one, then
            // the alternate user directory when it differs from the user directory. The first file
            // found is the only one read; if none exists, this source is skipped silently.
            if (settings.fileExists(PhoneEngine.iniFileName)) {
                configfilename = PhoneEngine.iniFileName;
            } else if (settings.fileExists(settings.appDir + PhoneEngine.iniFileName)) {
                configfilename = settings.appDir + PhoneEngine.iniFileName;
            } else if ((settings.shortUserDir.length() > 0) && (settings.fileExists(settings.shortUserDir + PhoneEngine.iniFileName))) {
                configfilename = settings.shortUserDir + PhoneEngine.iniFileName;
            } else if ((settings.userDir.length() > 0) && (!settings.shortUserDir.equals(settings.userDir)) && (settings.fileExists(settings.userDir + PhoneEngine.iniFileName))) {
                configfilename = settings.userDir + PhoneEngine.iniFileName;
            } else if ((settings.altUserDir.length() > 0) && (!settings.altUserDir.equals(settings.userDir)) && (settings.fileExists(settings.altUserDir + PhoneEngine.iniFileName))) {
                configfilename = settings.altUserDir + PhoneEngine.iniFileName;
            }
            if (configfilename.length() > 0) {
                phone.PutToDebugLog(5, "EVENT,read config wpcfgini from " + configfilename);
                String params = settings.readFile(configfilename);
                String apiValue = "";
                String curr = "";
                String label = "";
                String value = "";
                // Appending a CRLF makes the last line end with the separator the loop splits on,
                // so a file without a final line break still has its last line parsed.
                params += "\r\n";
                // At most 2000 lines are taken; any lines after that are ignored without a log
                // entry.
                for (int i = 0; i < 2000; i++) {
                    if (params.length() < 1) {
                        break;
                    }
                    curr = settings.substringBefore(params, "\r\n", false);
                    params = settings.substringAfter(params, "\r\n", false);
                    // Lines shorter than three characters cannot hold a label, a separator and a
                    // value, so they are skipped; "a=b" is the shortest line kept.
                    if (curr.length() >= 3) {
                        label = "";
                        value = "";
                        // '=' is tried before ':', and only a separator after the first character
                        // counts, because indexOf must be above 0. A line with neither separator
                        // leaves label and value empty and is dropped by the next test.
                        if (curr.indexOf('=') > 0) {
                            label = settings.substringBefore(curr, "=", false);
                            value = settings.substringAfter(curr, "=", false);
                        } else if (curr.indexOf(':') > 0) {
                            label = settings.substringBefore(curr, ":", false);
                            value = settings.substringAfter(curr, ":", false);
                        }
                        label = label.trim();
                        value = value.trim();
                        // Empty labels and values are skipped, so a key cannot be set to an empty
                        // string from a file. Labels starting with '#', '/' or '-' are treated as
                        // comments.
                        if ((label.length() < 1) || (value.length() < 1) || (label.charAt(0) == '#') || (label.charAt(0) == '/') || (label.charAt(0) == '-')) {
                            continue;
                        }
                        // A value already set through the API wins: the file value is dropped, and
                        // the drop is only logged when the log level is above 5.
                        apiValue = settings.getApiParam(label);
                        if (apiValue.length() > 0) {
                            if (settings.logLevel > 5) {
                                phone.PutToDebugLog(6, "EVENT,keep parameter for " + label + " set by API (" + apiValue + ") instead of from ini file (" + value + ")");
                            }
                        } else {
                            // Matching double quotes are stripped after trimming, and the content
                            // is trimmed again; a value of "\" a b \"" becomes "a b". The length
                            // test keeps a lone quote character as it is.
                            if ((value.length() > 1) && (value.charAt(0) == '"') && (value.charAt(value.length() - 1) == '"')) {
                                value = value.substring(1, value.length() - 1).trim();
                            }
                            if ((label.length() > 1) && (label.charAt(0) == '"') && (label.charAt(label.length() - 1) == '"')) {
                                label = label.substring(1, label.length() - 1).trim();
                            }
                            value = settings.decodeIniValue(value);
                            settings.putIniParam(label, value);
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
            // Search order for the extra ini file: the bare name, the application directory, the
            // user directory, then the alternate user directory when it differs. The short user
            // directory is not searched for this file.
            if (settings.fileExists(PhoneEngine.extraIniFileName)) {
                configfilename = PhoneEngine.extraIniFileName;
            } else if (settings.fileExists(settings.appDir + PhoneEngine.extraIniFileName)) {
                configfilename = settings.appDir + PhoneEngine.extraIniFileName;
            } else if ((settings.userDir.length() > 0) && (settings.fileExists(settings.userDir + PhoneEngine.extraIniFileName))) {
                configfilename = settings.userDir + PhoneEngine.extraIniFileName;
            } else if ((settings.altUserDir.length() > 0) && (!settings.altUserDir.equals(settings.userDir)) && (settings.fileExists(settings.altUserDir + PhoneEngine.extraIniFileName))) {
                configfilename = settings.altUserDir + PhoneEngine.extraIniFileName;
            } else if (settings.fileExists(PhoneEngine.extraIniFileName)) {
                configfilename = PhoneEngine.extraIniFileName;
            }
            if (configfilename.length() > 0) {
                phone.PutToDebugLog(5, "EVENT,read config wpcfginisf from " + configfilename);
                // Parsed exactly like the main file, but afterwards, so for a key present in both
                // files setParameter is called a second time with this file's value.
                String params = settings.readFile(configfilename);
                String apiValue = "";
                String curr = "";
                String label = "";
                String value = "";
                params += "\r\n";
                for (int i = 0; i < 2000; i++) {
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
                        apiValue = settings.getApiParam(label);
                        if (apiValue.length() > 0) {
                            if (settings.logLevel > 5) {
                                phone.PutToDebugLog(6, "EVENT,keep parameter for " + label + " set by API (" + apiValue + ") instead of from ini file2 (" + value + ")");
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
                            // Source code 111 marks values from this second file in setParameter.
                            settings.setParameter(label, value, false, 111);
                        }
                    }
                }
            }
        } catch (Throwable ert) {
            settings.logError(5, "phone.fileparams", ert);
        }
        try {
            // The command line is parsed last of the local sources, after both ini files, so for a
            // key set in both places setParameter is called with the command-line value last.
            if (QuariVia.commandline.length() > 0) {
                String apiValue = "";
                String curr = "";
                String label = "";
                String value = "";
                settings.log(5, "EVENT,read commandline parameters");
                // This loop consumes QuariVia.commandline in place. Unless more than 2000 lines
                // were given, the string is empty when the loop ends.
                for (int i = 0; i < 2000; i++) {
                    if (QuariVia.commandline.length() < 1) {
                        break;
                    }
                    // Unlike the file loops, this takes lines directly off the static string, so
                    // whatever was parsed is gone afterwards; initialize then clears anything left
                    // over.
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
                        apiValue = settings.getApiParam(label);
                        if (apiValue.length() > 0) {
                            if (settings.logLevel > 5) {
                                phone.PutToDebugLog(6, "EVENT,keep parameter for " + label + " set by API (" + apiValue + ") instead of cmdline (" + value + ")");
                            }
                            // An API value wins here too: the command-line value is skipped before
                            // any unquoting or decoding.
                            continue;
                        }
                        if ((value.length() > 1) && (value.charAt(0) == '"') && (value.charAt(value.length() - 1) == '"')) {
                            value = value.substring(1, value.length() - 1).trim();
                        }
                        if ((label.length() > 1) && (label.charAt(0) == '"') && (label.charAt(label.length() - 1) == '"')) {
                            label = label.substring(1, label.length() - 1).trim();
                        }
                        // Command-line values go through decodeCmdValue instead of decodeIniValue
                        // and are kept in the command-line map.
                        value = settings.decodeCmdValue(value);
                        settings.putCmdParam(label, value);
                        settings.setParameter(label, value, false, 777);
                    }
                }
            }
        } catch (Throwable ert) {
            settings.logError(5, "phone.commandlineparams", ert);
        }

        // The document URL query is read only when skipDocParams is off. The engine's own URL is
        // preferred; the phone's document base is the fallback.
        if (!PhoneEngine.skipDocParams) {
            try {
                URL docUrl = settings.getDocumentUrl();
                if (docUrl == null) {
                    docUrl = phone.getDocumentBase();
                }
                if (docUrl != null) {
                    String docAddress = docUrl.toString();
                    if ((docAddress != null) && (docAddress.indexOf("?") > -1)) {
                        settings.log(5, "EVENT,read doc parameters");
                        phone.parseDOCParams(docAddress.substring(docAddress.indexOf("?") + 1));
                    }
                }
            } catch (Throwable ert) {
                // URL errors are logged unless silentUrlErrors or embeddedMode is set; in those
                // modes a failure here is silent.
                if ((!PhoneEngine.silentUrlErrors) && (!PhoneEngine.embeddedMode)) {
                    settings.logError(5, "phone.loadurlparams", ert);
                }
            }
        }

        // Set even when every source above failed, because each source catches its own errors; it
        // marks that loading was attempted, not that it succeeded.
        settings.paramsLoaded = true;
    }

    /**
     * Applies the settings that must exist before the rest: instance and config-file options,
     * directories, logging, platform flags, API ports, locale, language and provisioning modes. On
     * a first run it then loads stored settings, checks the config version, resets the
     * subscription counters when due and builds the GUI; on a rerun it stops before that part.
     */
    private void applyStartupParams() {
        settings.singleInstance = settings.toBool(settings.getString("singleinstance", "").toLowerCase().trim(), settings.singleInstance);
        // A config file name is only taken when the key is present; configfilenameex then defaults
        // to a name derived from it, so both stay consistent unless configfilenameex is given
        // explicitly.
        String fn = settings.trimPath(settings.getString("configfilename", ""));
        if (fn.length() > 0) {
            settings.configFileName = fn;
            settings.configFileNameEx = settings.trimPath(settings.getString("configfilenameex", settings.deriveConfigFileNameEx(fn)));
        }
        settings.autoCfgSave = PhoneEngine.toInt(settings.getString("autocfgsave", "").toLowerCase().trim(), settings.autoCfgSave);
        PhoneEngine.passPhrase = settings.getString("passPhrase", PhoneEngine.passPhrase);

        // The default is the current user directory, so an absent key leaves it as it is. A new
        // value replaces both the user and the alternate user directory, so they match afterwards.
        String udir = settings.trimPath(settings.expandPath(settings.getString("userdirectory", settings.userDir)));
        if (udir.length() > 0) {
            settings.userDir = udir;
            settings.altUserDir = udir;
        }
        settings.shortUserDir = settings.trimPath(settings.expandPath(settings.getString("shortuserdirectory", settings.shortUserDir)));
        settings.storageDir = settings.trimPath(settings.expandPath(settings.getString("storagedir", settings.storageDir)));
        // The storage and log directories are created when non-empty, so later writes into them
        // have an existing path.
        if (settings.storageDir.length() > 0) {
            settings.makeDirs(settings.storageDir);
        }
        settings.logPath = settings.trimPath(settings.expandPath(settings.getString("logpath", settings.logPath)));
        if (settings.logPath.length() > 0) {
            settings.makeDirs(settings.logPath);
        }
        try {
            PhoneEngine.canOpenLogView = settings.toBool(settings.getString("canopenlogview", ""), PhoneEngine.canOpenLogView);
            PhoneEngine.maxLogLevel = PhoneEngine.toInt(settings.getString("maxloglevel", "").toLowerCase().trim(), PhoneEngine.maxLogLevel);
            PhoneEngine.minLogLevel = PhoneEngine.toInt(settings.getString("minloglevel", "").toLowerCase().trim(), PhoneEngine.minLogLevel);
            settings.logLevel = PhoneEngine.toInt(settings.getString("loglevel", "").toLowerCase().trim(), settings.logLevel);
            settings.logPolling = PhoneEngine.toInt(settings.getString("logpolling", "").toLowerCase().trim(), settings.logPolling);
            // applyLogLevel runs after all four log values are read, so the bounds and the level
            // are applied together.
            settings.applyLogLevel();
            PhoneEngine.fromExe = settings.getBoolean("fromexe", PhoneEngine.fromExe);
            // A non-empty platform first clears the platform flags, then sets them from the name.
            // A value in neither list below, such as "mobile", only resets the flags and records
            // the name.
            String platform = settings.getString("platform", "").toLowerCase().trim();
            if (platform.length() > 0) {
                settings.resetPlatformFlags();
                PhoneEngine.platformName = platform;
                if (platform.equals("web")) {
                    PhoneEngine.webPlatform = true;
                    PhoneEngine.desktopPlatform = false;
                } else if ((platform.equals("desktop")) || (platform.equals("windesktop")) || (platform.equals("winservice")) || (platform.equals("winsdk")) || (platform.equals("linmacservice")) || (platform.equals("macservice")) || (platform.equals("linservice")) || (platform.equals("linwinservice"))) {
                    PhoneEngine.webPlatform = false;
                    PhoneEngine.desktopPlatform = true;
                }
                if (platform.equals("winservice")) {
                    PhoneEngine.serviceMode = true;
                }
                // These four names turn on both serviceMode and the Unix service handling, unlike
                // "winservice", which only sets serviceMode.
                if ((platform.equals("linmacservice")) || (platform.equals("macservice")) || (platform.equals("linservice")) || (platform.equals("linwinservice"))) {
                    PhoneEngine.serviceMode = true;
                    PhoneEngine.unixService = true;
                    settings.enableUnixService();
                }
                if (platform.equals("winsdk")) {
                    PhoneEngine.serviceMode = true;
                    PhoneEngine.sdkMode = true;
                }
            }
            // pick the API ports that fit the detected platform
            if (PhoneEngine.embeddedMode) {
                // The first matching mode wins. Embedded: listen 19422, connect 19421, apiPort 0.
                // SDK: 18622/18621 with automatic port choice off. Service: 18522/18521. Desktop
                // switches to 18422/18421 only when the current ports still hold the web values,
                // and web switches back to 19422/19421 with listen port 0 only when apiPort holds
                // the desktop value 18422. Example: desktop platform with apiPort 19422 ends with
                // 18422, 18422 and 18421.
                settings.apiPort = 0;
                settings.apiListenPort = 19422;
                settings.apiConnectPort = 19421;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m " + PhoneEngine.intToString(settings.apiConnectPort));
            } else if (PhoneEngine.sdkMode) {
                settings.apiPort = 18622;
                settings.apiListenPort = 18622;
                settings.apiConnectPort = 18621;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + PhoneEngine.intToString(settings.apiConnectPort));
                settings.autoApiPort = false;
            } else if (PhoneEngine.serviceMode) {
                settings.apiPort = 18522;
                settings.apiListenPort = 18522;
                settings.apiConnectPort = 18521;
                // platform here is the lowercased key read above; when the key was absent it is
                // empty, so only the flag check selects this branch and none of the names match.
                if ((platform.equals("linmacservice")) || (platform.equals("macservice")) || (platform.equals("linservice")) || (platform.equals("winlinservice"))) {
                    PhoneEngine.unixService = true;
                    settings.enableUnixService();
                }
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nb " + PhoneEngine.intToString(settings.apiConnectPort));
            } else if (PhoneEngine.desktopPlatform && ((settings.apiPort == 19422) || (settings.apiListenPort == 0) || (settings.apiListenPort == 19422))) {
                settings.apiPort = 18422;
                settings.apiListenPort = 18422;
                settings.apiConnectPort = 18421;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + PhoneEngine.intToString(settings.apiConnectPort));
            } else if (PhoneEngine.webPlatform && (settings.apiPort == 18422)) {
                settings.apiPort = 19422;
                settings.apiListenPort = 0;
                settings.apiConnectPort = 19421;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to p " + PhoneEngine.intToString(settings.apiConnectPort));
            }
            settings.encProxyMode = PhoneEngine.toInt(settings.getString("encv2_proxymode", "").toLowerCase().trim(), settings.encProxyMode);
            settings.encTMode = PhoneEngine.toInt(settings.getString("encv2_tmode", "").toLowerCase().trim(), settings.encTMode);
            if (settings.logLevel > 9) {
                // Above level 9 the JSSE debug property and the HTTP connection log level are set
                // for the whole JVM, not only this phone.
                PhoneEngine.setSystemProperty("javax.net.debug", "all");
                PhoneEngine.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
            }
            if (settings.logLevel > 7) {
                PhoneEngine.verboseNetLog = true;
            }
            // File logging follows the level: below 2 it is off, above 4 it is on, and 2 to 4 keep
            // the previous value. The canlogtofile key read just after overrides all three cases.
            if (settings.logLevel < 2) {
                settings.canLogToFile = false;
            } else if (settings.logLevel > 4) {
                settings.canLogToFile = true;
            }
            // generatedhkeys is reset to 0 whenever the key is absent, because 0 is the default
            // here instead of the current value.
            phone.generatedhkeys = PhoneEngine.toInt(settings.getString("generatedhkeys", ""), 0);
            settings.canLogToFile = settings.toBool(settings.getString("canlogtofile", ""), settings.canLogToFile);
            // On a rerun the log window is neither created nor hidden again. On the first run it
            // is built only when uiLevel is above 2 and opening it is allowed; it starts hidden at
            // 640 by 480, and button 16 is shown or hidden to match whether it exists.
            if (again) {
            } else if ((settings.uiLevel > 2) && (PhoneEngine.canOpenLogView)) {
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
            settings.logError(1, "phone.wp.logframe", ert);
        }
        try {
            // Locale rules: no key forces English unless a keep-locale mode is on; "def" restores
            // the locale saved in loadParameters; "x" leaves the current default as it is; any
            // other value becomes a new Locale, so "de" gives German.
            String sloc = settings.getString("locale", "").toLowerCase().trim();
            if (sloc.length() < 1) {
                if ((!PhoneEngine.keepSystemLocale) && (!PhoneEngine.embeddedMode) && (!PhoneEngine.hostedMode)) {
                    Locale.setDefault(Locale.ENGLISH);
                }
            } else if (sloc.equalsIgnoreCase("def")) {
                Locale.setDefault(phone.deflocale);
            } else if (!sloc.equals("x")) {
                Locale.setDefault(new Locale(sloc));
            }
        } catch (Throwable ert) {
            settings.logError(4, "phone.setlocale", ert);
        }
        try {
            // The language is applied after the locale so that translations are chosen for the
            // final setting.
            settings.setLanguage(settings.getString("language", "").toLowerCase().trim());
        } catch (Throwable ert) {
            settings.logError(2, "phone.lang", ert);
        }

        try {
            // mainthread is only checked and logged here; nothing is stopped or reset when it is
            // already set.
            if (phone.mainthread != null) {
                phone.PutToDebugLog(3, "ERROR,maint thread is not null on init");
            }
        } catch (Throwable ert) {
        }

        settings.autoCfgSave = PhoneEngine.toInt(settings.getString("autocfgsave", "").toLowerCase().trim(), settings.autoCfgSave);
        settings.ftpAutoProvisioning = settings.getString("ftp_autoprovisioning", "").trim();
        settings.ftpAddr = settings.getString("ftp_addr", settings.ftpAddr).trim();
        settings.httpAddr = settings.getString("http_addr", settings.httpAddr).trim();
        settings.ftpContacts = settings.getString("ftp_contacts", settings.ftpContacts).trim();
        settings.autoProvisioning = PhoneEngine.toInt(settings.getString("fautoprovisioning", "").toLowerCase().trim(), settings.autoProvisioning);
        settings.loadContacts = PhoneEngine.toInt(settings.getString("loadcontacts", "").toLowerCase().trim(), settings.loadContacts);
        // autoProvisioning ends as 3 or 0: it becomes 3 when it is above 3, above 1 with an ftp
        // address, or above 0 with ftp_autoprovisioning text. Example: 2 with no ftp address and
        // no ftp_autoprovisioning gives 0; 1 with ftp_autoprovisioning set gives 3.
        if ((settings.autoProvisioning > 3) || (settings.autoProvisioning > 1 && settings.ftpAddr.length() > 0) || (settings.autoProvisioning > 0 && settings.ftpAutoProvisioning.length() > 0)) {
            settings.autoProvisioning = 3;
        } else {
            settings.autoProvisioning = 0;
        }
        // loadContacts becomes 4 when above 4, above 2 with an ftp address, or above 1 with an ftp
        // contacts value; otherwise any value above 1 drops to 1, while 0, 1 and negatives stay.
        // Example: 3 with neither address set gives 1; 2 with ftp_contacts set gives 4.
        if ((settings.loadContacts > 4) || (settings.loadContacts > 2 && settings.ftpAddr.length() > 0) || (settings.loadContacts > 1 && settings.ftpContacts.length() > 0)) {
            settings.loadContacts = 4;
        } else if (settings.loadContacts > 1) {
            settings.loadContacts = 1;
        }

        phone.PutToDebugLog(3, "EVENT," + PhoneEngine.productName + " init (loglevel is " + PhoneEngine.intToString(settings.logLevel) + ")");
        settings.applyLogLevel();
        // A rerun stops here, so stored settings are not reloaded, the version checks do not
        // repeat, startCount is not raised again and the GUI is not rebuilt.
        if (again) return;

        // Loads the stored configuration; the version checks below read loadedcfgfileversion,
        // which this call is expected to have filled in.
        phone.LoadSettings();

        settings.resetOnVersionChange = PhoneEngine.toInt(settings.getString("resetsettingsonversionchange", "").toLowerCase().trim(), settings.resetOnVersionChange);
        // A reset happens only when the option is above 1, the stored version differs from the
        // current one, and the stored version lies from 10 to 100; a stored version outside that
        // range never triggers it.
        if ((settings.resetOnVersionChange > 1) && (phone.loadedcfgfileversion != settings.cfgFileVersion) && (phone.loadedcfgfileversion >= 10) && (phone.loadedcfgfileversion <= 100)) {
            settings.resetForNewVersion(false);
        }
        // Stored versions below 10 go through the upgrade path instead, except in hosted mode.
        if ((phone.loadedcfgfileversion < 10) && (!PhoneEngine.hostedMode)) {
            settings.upgradeOldSettings();
        }

        // periodically, or after too many failures, reset the subscription counters
        try {
            // startCount goes up on every first run. With subscriptions enabled, the counters are
            // reset whenever startCount is a multiple of 101 (101, 202, and so on) or more than 30
            // failures were counted; the reset also stamps asynccfgsave with the current time.
            settings.startCount++;
            if (PhoneEngine.subsEnabled && (((settings.startCount % 101) == 0) || (settings.subsFailCount > 30))) {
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
                phone.asynccfgsave = PhoneEngine.currentTimeMs();
            }
            // jbInit shares the try with the counter reset, so a throw in the reset also skips
            // building the GUI and is logged under the "jbinit" tag.
            phone.jbInit();
        } catch (Throwable ert) {
            settings.logError(1, "jbinit", ert);
        }

    }





	// Reads the configuration parameters into the engine and adjusts the GUI to them.
	private void applySettings() {
		// Above ui level 4 the extended UI is on, buttons 29 and 16 are shown and label 7 is
		// hidden; the header code just below can still write text into the hidden label.
		if (settings.uiLevel > 4) {
			settings.extendedUi = true;
			phone.jButton29.setEnabled(true);
			phone.jButton29.setVisible(true);
			phone.jButton16.setVisible(true);
			phone.label7.setVisible(false);
		}

		try {
			// Header modes 0 to 2 use label 7: it shows formatted header text when there is some
			// and is hidden when the text is empty. Modes 3 and above leave the label untouched.
			if (PhoneEngine.headerMode < 3) {
				if (PhoneEngine.headerText.length() > 0) {
					phone.label7.setText(settings.formatText(PhoneEngine.headerText));
				} else {
					phone.label7.setVisible(false);
				}
			}
		} catch (Throwable e) {
		}

		try {
			// The default of the compact key depends on defaultCompact. Boolean.valueOf gives true
			// only for "true" in any case, so "1" or "yes" mean false. Auto-calling follows the
			// compact flag unless disableAutoStart turns it off.
			if ((settings != null) && settings.defaultCompact) {
				phone.iscompact = Boolean.valueOf(settings.getString("compact", "true"));
			} else {
				phone.iscompact = Boolean.valueOf(settings.getString("compact", "false"));
			}
			phone.auto_call = phone.iscompact;

			if (PhoneEngine.disableAutoStart) {
				phone.auto_call = false;
			}
		} catch (Throwable e) {
		}

		try {
			PhoneEngine.serverAddress = settings.getString("serveraddress", PhoneEngine.preconfigServerAddress).trim();

			settings.displaySipUsername = settings.getBoolean("displaysipusername", settings.displaySipUsername);
			settings.displayDisplayName = settings.getBoolean("displaydisplayname", settings.displayDisplayName);

			settings.fastEncrypt = settings.getBoolean("fastencrypt", settings.fastEncrypt);
			PhoneEngine.fastEncryptKey = settings.getString("fastencryptkey", PhoneEngine.fastEncryptKey);

			// The key bytes are derived after the key itself is read, so a configured key replaces
			// both the string and its byte form.
			settings.fastEncryptKeyData = PhoneEngine.strToBytes(PhoneEngine.fastEncryptKey);

			// Hiding the field only affects the display; the field's value stays as it is.
			if (!settings.displaySipUsername) {
				phone.jLabel1.setVisible(false);
				phone.field_authusername.setVisible(false);
			}

			if (!settings.displayDisplayName) {
				phone.jLabel4.setVisible(false);
				phone.field_displayname.setVisible(false);
			}
		} catch (Throwable e) {
			settings.logError(3, "cannot load displayauthname", e);
		}

		try {
			PhoneEngine.debug = settings.getBoolean("debug", PhoneEngine.debug);
			settings.allowHttpUserInteraction = settings.getBoolean("allowhttpuserinteraction", settings.allowHttpUserInteraction);
		} catch (Throwable e) {
		}

		try {
			settings.startSipStack = settings.getInt("startsipstack", settings.startSipStack);
			String registerValue = settings.getString("register", "");
			// The register value is applied twice. toBool sets a first guess, then exact
			// matches override it. Only the literal strings "false", "0", "true" and "2" settle
			// registration directly. Anything else, including an empty value, clears
			// registerAttempts and decides from the credentials found below.
			if (settings.toBool(registerValue, false)) {
				// The register key is not forced to lower case, so "TRUE" or "False" can only act
				// through toBool's first guess, then fall into the credentials branch below.
				if (phone.auto_register < 1) {
					phone.auto_register = 1;
				}
				if (settings.autoRegister < 1) {
					settings.autoRegister = 1;
				}
			} else {
				// This first guess can zero both values, but the exact matches and the credentials
				// branch below may raise them again.
				phone.auto_register = 0;
				settings.autoRegister = 0;
			}

			if (registerValue.equals("false") || registerValue.equals("0")) {
				phone.auto_register = 0;
				settings.autoRegister = 0;
				settings.mustConnect = false;
			} else if (registerValue.equals("true") || registerValue.equals("2")) {
				// "true" and "2" only raise registration to at least 1, so a higher value already
				// set stays; "2" also turns on mustConnect, while "true" leaves it unchanged.
				if (phone.auto_register < 1) {
					phone.auto_register = 1;
				}
				if (settings.autoRegister < 1) {
					settings.autoRegister = 1;
				}
				if (registerValue.equals("2")) {
					settings.mustConnect = true;
				}
			} else {
				// The username is looked for in this order: the phone's username field, its auth
				// username field, then the keys username and t47r41, and only if all are still
				// empty the keys sipusername, authusername, sipuser, user, usr and callerid. Only
				// some of these values go through decodeValue.
				settings.registerAttempts = 0;

				String username = phone.GetFieldUsername();

				if (username.length() < 1) {
					username = phone.GetFieldAuthusername();
				}

				if (username.length() < 1) {
					username = settings.decodeValue(settings.getString("username", username));
				}

				if (username.length() < 1) {
					username = settings.decodeValue(settings.getString("t47r41", username).trim());
				}

				if (username.length() < 1) {
					username = settings.decodeValue(settings.getString("sipusername", username));
					if (username.length() < 1) {
						username = settings.decodeValue(settings.getString("authusername", username));
					}

					if (username.length() < 1) {
						username = settings.decodeValue(settings.getString("sipuser", username));
					}

					if (username.length() < 1) {
						username = settings.getString("user", username);
					}

					if (username.length() < 1) {
						username = settings.getString("usr", username);
					}

					if (username.length() < 1) {
						username = settings.decodeValue(settings.getString("callerid", username)); 
					}
				}

				// Password order: the password key with the saved password as default, then
				// sippassword, pwd, f83bgg63sp and md5, each tried only while the result is still
				// empty.
				String password = settings.decodeValue(settings.getString("password", settings.savedPassword));

				if (password.length() < 1) {
					password = settings.decodeValue(settings.getString("sippassword", password).trim());
					if (password.length() < 1) {
						password = settings.getString("pwd", password).trim();
					}
				}

				if (password.length() < 1) {
					password = settings.decodeValue(settings.getString("f83bgg63sp", password).trim());
				}

				if (password.length() < 1) {
					password = settings.getString("md5", password);
				}

				// With auto start disabled, registration is cleared unless it is already 2 or
				// more. Otherwise an MD5 credential or a username and password pair, not both
				// placeholders, turns registration on.
				if (PhoneEngine.disableAutoStart) {
					if (phone.auto_register < 2) {
						phone.auto_register = 0; 
					}
					if (settings.autoRegister < 2) {
						settings.autoRegister = 0;
					}
				} else if ((username != null) && (settings.md5Credential != null)
						&& ((username.length() > 0) && (settings.md5Credential.length() > 0))
						&& !username.equals("USERNAME")
						&& !settings.md5Credential.equalsIgnoreCase("MD5AUTH")) {
					if (phone.auto_register < 1) {
						phone.auto_register = 1;
					}
					if (settings.autoRegister < 1) {
						settings.autoRegister = 1;
					}
				} else if ((username != null) && (password != null) 
						&& (username.length() > 0)
						&& (password.length() > 0)) {
					// Only the pair USERNAME with PASSWORD counts as unconfigured; USERNAME with a
					// real password, or a real user with PASSWORD, still registers.
					if (!username.equals("USERNAME")
							|| !password.equals("PASSWORD")) {
						if (phone.auto_register < 1) {
							phone.auto_register = 1;
						}
						if (settings.autoRegister < 1) {
							settings.autoRegister = 1;
						}
					} else {
						if (phone.auto_register < 2) {
							phone.auto_register = 0;
						}
						if (settings.autoRegister < 2) {
							settings.autoRegister = 0;
						}
					}
				} else {
					if (phone.auto_register < 2) {
						phone.auto_register = 0;
					}
					if (settings.autoRegister < 2) {
						settings.autoRegister = 0;
					}
				}
			}

			// Whatever the branches above did to settings.autoRegister, the phone's value is
			// copied over it here, so the two always agree after this point.
			settings.autoRegister = phone.auto_register;

			// Boolean.valueOf again, so only "true" in any case turns these on.
			phone.auto_capabilityrequest = Boolean.valueOf(settings.getString("capabilityrequest", "false"));
			phone.auto_natkeepalive = Boolean.valueOf(settings.getString("natkeepalive", "false"));

		} catch (Throwable e) {
		}

		try {
			settings.wpapiConnectToAddress = settings.getString("wpapiconnecttoaddress", settings.wpapiConnectToAddress).trim();
			settings.wpapiAllowedOrigins = settings.getString("wpapiallowedorigins", settings.wpapiAllowedOrigins).trim();
			settings.wpapiListenPort = settings.getInt("wpapilistenport", settings.wpapiListenPort);
			settings.wpapiListenPortTls = settings.getInt("wpapilistenporttls", settings.wpapiListenPortTls);
			PhoneEngine.wpapiForceTls = settings.getInt("wpapiforcetls", PhoneEngine.wpapiForceTls);
			settings.wpapiUdpListenPort = settings.getInt("wpapiudplistenport", settings.wpapiUdpListenPort);
			settings.maxLogSize = settings.getLong("maxlogsize", settings.maxLogSize);
			settings.wpapiConnectPort = settings.getInt("wpapiconnectport", settings.wpapiConnectPort);

			// applyApiPorts runs only when at least one of the three keys is present; setting only
			// wpapilistenport does not trigger it.
			if ((settings.getString("wpapiconnectport", "").length() > 0) || (settings.getString("wpapilistenporttls", "").length() > 0) 
					|| (settings.getString("wpapiudplistenport", "").length() > 0)) {
				settings.applyApiPorts();
				if ((settings.logLevel >= 5) && (settings.getString("wpapiconnectport", "").length() > 0)) {
					settings.log(5, "EVENT, wpapiconnectport set to w " 
							+ PhoneEngine.intToString(settings.wpapiConnectPort));
				}
			}

			settings.techPrefix = settings.getString("techprefix", settings.techPrefix).trim();
			// filters is read first and numrewriterules second with the first result as default,
			// so numrewriterules wins when both are set.
			settings.numRewriteRules = settings.getString("filters", settings.numRewriteRules).trim();
			settings.numRewriteRules = settings.getString("numrewriterules", settings.numRewriteRules).trim();
			settings.numRewriteRulesAdv = settings.getString("numrewriterulesadv", settings.numRewriteRulesAdv).trim();

			settings.blacklist = settings.getString("blacklist", settings.blacklist).trim();

			settings.mediaEncHext = settings.getString("mediaenchext", settings.mediaEncHext).trim();

			PhoneEngine.brandId = settings.getInt("brandid", PhoneEngine.brandId);

			// Brand settings are applied after the brand id is read, so a configured brandid takes
			// effect in this same pass.
			settings.applyBrand();

			// Presence values of 3 or more are fixed and cannot be changed by the key; lower
			// values are replaced by it. enableBlf below follows the same rule.
			if (PhoneEngine.enablePresence < 3) {
				PhoneEngine.enablePresence = settings.getInt("enablepresence", PhoneEngine.enablePresence);
			}

			settings.enablePresenceSip = settings.getInt("enablepresencesip", settings.enablePresenceSip);
			// With presence mode 1, a per-account key can override the general value; its name is
			// "enablepresencesip_" plus the normalized value that valueById returns.
			if (PhoneEngine.enablePresence == 1) {
				settings.enablePresenceSip = settings.getInt("enablepresencesip_"
						+ settings.normalizeKey(settings.valueById(75149)), settings.enablePresenceSip);
			}

			if (PhoneEngine.enableBlf < 3) {
				PhoneEngine.enableBlf = settings.getInt("enableblf", PhoneEngine.enableBlf);
			}

			String systemUsername = settings.getString("systemusername", "").trim();
			// A system username is stored only when it is non-empty, differs from the current one
			// and is not the placeholder USERNAME; it is then written back with putString.
			if (((systemUsername.length() > 0)
					&& !PhoneEngine.systemUsername.equals(systemUsername))
					&& !systemUsername.equals("USERNAME")) {
				PhoneEngine.systemUsername = systemUsername;
				settings.putString("systemusername", PhoneEngine.systemUsername);
			}

			PhoneEngine.packageName = settings.getString("packagename", PhoneEngine.packageName)
					.trim();
			PhoneEngine.fcmClientId = settings.getString("fcmclientid", PhoneEngine.fcmClientId)
					.trim();
			PhoneEngine.fcmGateway = settings.getString("fcmgateway", PhoneEngine.fcmGateway)
					.trim();

			// lasthasfcm is read only while the static still holds -5, so once it has another
			// value a rerun does not reread it.
			if (PhoneEngine.lastHasFcm == -5) {
				PhoneEngine.lastHasFcm = settings.getInt("lasthasfcm", PhoneEngine.lastHasFcm);
			}

			// Push settings are applied on the first pass, or again when a reload was requested.
			if (settings.reloadPush || !settings.pushInitialized) {
				settings.applyPushNotifications(settings.getInt("pushnotifications",
						PhoneEngine.pushNotifications), 7);
			}

			// brandnamestr is read first and brandname second, so brandname wins when both are
			// set.
			PhoneEngine.brandName = settings.getString("brandnamestr", PhoneEngine.brandName).trim();
			PhoneEngine.brandName = settings.getString("brandname", PhoneEngine.brandName).trim();

			PhoneEngine.licenseId = settings.getString("licenseid", PhoneEngine.licenseId).trim();

			PhoneEngine.tunnelServerAddress = settings.getString("tunnelserveraddress",
					PhoneEngine.tunnelServerAddress).trim();

			PhoneEngine.preconfigServerAddress = settings.getString("preconfig_serveraddress",
					PhoneEngine.preconfigServerAddress).trim();

			settings.opusExt = settings.getString("opusext", settings.opusExt).trim();

			String presence = settings.getString("lastpresence", settings.presenceStatus);
			// An empty stored presence leaves the status unchanged. Entering invisible stamps the
			// current time; any other status clears the stamp to 0.
			if (presence.length() > 0) {
				settings.presenceStatus = presence;
				if (settings.presenceStatus.equalsIgnoreCase("invisible")) {
					settings.invisibleSince = PhoneEngine.currentTimeMs();
				} else {
					settings.invisibleSince = 0L;
				}
			}

			settings.proxyUsername = settings.getString("proxyusername", settings.proxyUsername).trim();
			settings.proxyPassword = settings.getString("proxypassword", settings.proxyPassword).trim();

			settings.remoteProxyUsername = settings.getString("remoteproxyusername", settings.remoteProxyUsername).trim();
			settings.remoteProxyPassword = settings.getString("remoteproxypassword", settings.remoteProxyPassword).trim();

			settings.acceptText = settings.getString("accepttext", settings.acceptText).trim();
			settings.rejectText = settings.getString("rejecttext", settings.rejectText).trim();
			settings.getSockLocalIp = settings.getInt("getsocklocalip", settings.getSockLocalIp);

			settings.opusPayload = settings.getInt("opuspayload", settings.opusPayload);
			settings.opusWbPayload = settings.getInt("opuswbpayload", settings.opusWbPayload);
			settings.opusUwbPayload = settings.getInt("opusuwbpayload", settings.opusUwbPayload);
			settings.opusSwbPayload = settings.getInt("opusswbpayload", settings.opusSwbPayload);

			int opusallpayload = settings.getInt("opusallpayload", 0);
			// A positive opusallpayload overrides all four Opus payload numbers at once, after
			// each was read on its own.
			if (opusallpayload > 0) {
				settings.opusPayload = opusallpayload;
				settings.opusWbPayload = opusallpayload;
				settings.opusUwbPayload = opusallpayload;
				settings.opusSwbPayload = opusallpayload;
			}
			settings.opusChannels = settings.getInt("opuschannels", settings.opusChannels);

			PhoneEngine.userAgent = settings.getString("useragent", PhoneEngine.userAgent).trim();
			settings.rDeviceId = settings.getString("rdeviceid", settings.rDeviceId).trim();

			settings.supportList = settings.getString("supportlist", settings.supportList).trim();

			settings.deviceAddress = settings.getString("deviceaddress", settings.deviceAddress).trim();
			settings.email = settings.getString("email", settings.email).trim();

			PhoneEngine.sipProto = settings.getString("sipproto", PhoneEngine.sipProto).trim();
			PhoneEngine.ims3gp = settings.getInt("ims3gp", PhoneEngine.ims3gp);

			PhoneEngine.ims3gpMinPhoneLen = settings
					.getInt("ims3gpminphonelen", PhoneEngine.ims3gpMinPhoneLen);

			settings.tlsVersion = settings.getString("tlsversion", settings.tlsVersion).trim();

			// The raw transport value is stored as read, even when negative. The internal
			// transport falls back to the saved transport, then the current internal one, then 0;
			// example: -1 with savedTransport 2 gives 2. The itransport key can still replace the
			// result.
			int transport = settings.getInt("transport", settings.transport);
			settings.transport = transport;
			if (transport < 0) {
				transport = settings.savedTransport;
			}
			if (transport < 0) {
				transport = settings.internalTransport;
			}
			if (transport < 0) {
				transport = 0;
			}
			settings.internalTransport = transport;

			settings.internalTransport = settings.getInt("itransport", settings.internalTransport);

			settings.mediaEncryption = settings.getInt("mediaenc", settings.mediaEncryption);
			settings.mediaEncryption = settings.getInt("mediaencryption", settings.mediaEncryption);
			// The media encryption value is kept as configured here, after both keys are read and
			// before anything else changes it.
			settings.configuredMediaEncryption = settings.mediaEncryption;

			settings.strictSrtp = settings.getInt("strictsrtp", settings.strictSrtp);

			settings.canCreateMultipleTcpClients = settings.getInt("cancreatemultipletcpclients",
					settings.canCreateMultipleTcpClients);

			settings.udpPacketLoss1 = settings.getInt("autotransport_udppacketloss1",
					settings.udpPacketLoss1);
			settings.udpPacketLoss2 = settings.getInt("autotransport_udppacketloss2",
					settings.udpPacketLoss2);
			settings.translateMode = settings.getInt("translatemode", settings.translateMode);
			settings.udpReadTimeout = settings.getInt("udpreadtimeout", settings.udpReadTimeout);

			PhoneEngine.showServerInput = settings.getInt("showserverinput", PhoneEngine.showServerInput);
			PhoneEngine.autoProvisioning = settings.getInt("autoprovisioning", PhoneEngine.autoProvisioning);
			// A show-server-input value of 1 is resolved now: 0 when a fixed server address
			// exists, otherwise 2.
			if (PhoneEngine.showServerInput == 1) {
				if (PhoneEngine.fixedServerAddress.length() > 0)
					PhoneEngine.showServerInput = 0;
				else
					PhoneEngine.showServerInput = 2;
			}

			PhoneEngine.autoTransportDetect = settings.getBoolean("autotransportdetect",
					PhoneEngine.autoTransportDetect);

			settings.canTransportSwitch = settings.getBoolean("canstransportswitch",
					settings.canTransportSwitch);

			settings.canTryUdpDirectEp = settings.getBoolean("cantryudpdirectep",
					settings.canTryUdpDirectEp);

			PhoneEngine.allowSimpleUdpEncrypt = settings.getBoolean("allowsimpleudpencrypt",
					PhoneEngine.allowSimpleUdpEncrypt);

			// ssidCodeMatched is only ever set to 1 here, when a non-empty code matches the key
			// ignoring case; a mismatch leaves the previous value.
			if ((PhoneEngine.ssidCode.length() > 0)
					&& settings
							.getString("ssidcode", "")
							.trim()
							.equalsIgnoreCase(PhoneEngine.ssidCode)) {
				PhoneEngine.ssidCodeMatched = 1;
			}

			settings.autoTransportUdp = settings.getBoolean("autotransport_udp",
					settings.autoTransportUdp);
			settings.autoTransportTcpDirect = settings.getBoolean("autotransport_tcpdirect",
					settings.autoTransportTcpDirect);
			settings.autoTransportTcpDirect2 = settings.getBoolean("autotransport_tcpdirect2",
					settings.autoTransportTcpDirect2);
			settings.autoTransportTcpProxy = settings.getBoolean("autotransport_tcpproxy",
					settings.autoTransportTcpProxy);
			settings.autoTransportTcpProxySocks = settings
					.getBoolean("autotransport_tcpproxysocks", settings.autoTransportTcpProxySocks);
			settings.autoTransportTcpRemoteProxySocks = settings.getBoolean("autotransport_tcpremoteproxysocks",
					settings.autoTransportTcpRemoteProxySocks);
			settings.autoTransportRemoteProxyConnect = settings
					.getBoolean("autotransport_remoteproxyconnect", settings.autoTransportRemoteProxyConnect);
			settings.autoTransportTls = settings.getBoolean("autotransport_tls",
					settings.autoTransportTls);
			settings.autoTransportRemoteTunnel = settings
					.getBoolean("autotransport_remotetunnel", settings.autoTransportRemoteTunnel);
			settings.autoTransportProxyConnect = settings
					.getBoolean("autotransport_proxyconnect", settings.autoTransportProxyConnect);
			PhoneEngine.autoTransportHttp = settings.getBoolean("autotransport_http",
					PhoneEngine.autoTransportHttp);

			PhoneEngine.directServerAddress = settings.getString("directserveraddress",
					PhoneEngine.directServerAddress).trim();
			PhoneEngine.directServerDomain = settings.getString("directserverdomain",
					PhoneEngine.directServerDomain).trim();
			PhoneEngine.backupServer = settings.getString("backupserver",
					PhoneEngine.backupServer).trim();
			PhoneEngine.backupServerDomain = settings.getString("backupserverdomain",
					PhoneEngine.backupServerDomain).trim();
			// serveraddressfirst is only a fallback when no direct server address was configured.
			if (PhoneEngine.directServerAddress.length() < 1) {
				PhoneEngine.directServerAddress = settings.getString("serveraddressfirst", "")
						.trim();
			}

			settings.audioDeviceIn = settings.getString("audiodevicein", settings.audioDeviceIn)
					.trim();
			settings.audioDeviceOut = settings.getString("audiodeviceout", settings.audioDeviceOut)
					.trim();
			settings.audioDeviceRing = settings.getString("audiodevicering", settings.audioDeviceRing)
					.trim();
			settings.profileStatusText = settings.getString("profilestatustext", settings.profileStatusText)
					.trim();

			settings.changeCodecForConf = settings.getInt("changecodecforconf",
					settings.changeCodecForConf);
			settings.allowRuntimeCodecChange = settings.getInt("allowruntimecodecchange",
					settings.allowRuntimeCodecChange);

			// Transports 3, 4 and 5 without a direct server address switch to connect mode 2 and
			// disable STUN unless useStun is 5 or more. The STUN keys read just below can turn it
			// back on.
			if (((settings.currentTransport() == 3) || (settings.currentTransport() == 4))
					|| (settings.currentTransport() == 5)) {
				if (PhoneEngine.directServerAddress.length() < 1) {
					settings.connectMode = 2;
					if (PhoneEngine.useStun < 5) {
						PhoneEngine.useStun = 0;
					}
				}
			}

			settings.useRport = settings.getInt("userport", settings.useRport);
			settings.useRport = settings.getInt("use_rport", settings.useRport);

			PhoneEngine.useStun = settings.getInt("usestun",
					PhoneEngine.useStun);
			PhoneEngine.useStun = settings.getInt("use_stun",
					PhoneEngine.useStun);
			PhoneEngine.useStun = settings.getInt("use_fast_stun",
					PhoneEngine.useStun);

			// useStun values above 5 are brought back to 2, so 7 gives 2 while 5 stays 5.
			if (PhoneEngine.useStun > 5) {
				PhoneEngine.useStun = 2;
			}
			
			// The phone's own parameters decide here, with each later name defaulting to the
			// earlier one; a final value below 1 disables RTP STUN, and the rtpstun key can still
			// restore it.
			int usestun = phone.getParameter("usestun", 1);
			int use_stun = phone.getParameter("use_stun", usestun);
			int use_fast_stun = phone.getParameter("use_fast_stun", use_stun);
			
			if (use_fast_stun < 1) {
				PhoneEngine.rtpStun = 0;
			}

			PhoneEngine.rtpStun = settings.getInt("rtpstun",
					PhoneEngine.rtpStun);
			// With RTP STUN off, peer-to-peer RTP is cleared unless it is 2 or more; the p2prtp,
			// fast_ice and use_fast_ice keys read below still override it.
			if (PhoneEngine.rtpStun == 0) {
				if (PhoneEngine.p2pRtp < 2) {
					PhoneEngine.p2pRtp = 0;
				}
			}

			// Mode 1 becomes -1 when the resolved address is a LAN address or the local address
			// matches the second looked-up value, so RTP STUN is not used on a LAN.
			if (PhoneEngine.rtpStun == 1) {
				if (settings.isLanAddress(
						settings.resolveValue(45561, false)) || settings.matchesAddress(settings.localAddress(), 
								settings.valueById(4555))) {
					PhoneEngine.rtpStun = -1;
					settings.log(5, "EVENT, turn off rtp stun on lan");
				}
			}

			settings.dnsRecordTimeout = settings.getInt("dnsrecordtimeout",
					settings.dnsRecordTimeout);

			PhoneEngine.p2pRtp = settings.getInt("p2prtp",
					PhoneEngine.p2pRtp);
			PhoneEngine.p2pSignaling = settings.getInt("p2psignaling",
					PhoneEngine.p2pSignaling);

			PhoneEngine.p2pRtp = settings.getInt("fast_ice",
					PhoneEngine.p2pRtp);
			PhoneEngine.p2pRtp = settings.getInt("use_fast_ice",
					PhoneEngine.p2pRtp);
			PhoneEngine.p2pRtpEncrypt = settings.getInt("p2prtpencryt",
					PhoneEngine.p2pRtpEncrypt);

			if (PhoneEngine.p2pRtp < 1) {
				settings.log(5, "EVENT, not using p2prtp");
			}

			settings.aqTest = settings.getInt("aqtest",
					settings.aqTest);
			// A positive aqtest turns off both peer-to-peer RTP and STUN, after every key that
			// could set them.
			if (settings.aqTest > 0) {
				PhoneEngine.p2pRtp = 0;
				PhoneEngine.useStun = 0;
			}

			settings.waitForStun = settings.getInt("waitforstun",
					settings.waitForStun);
			settings.waitForMediaEnch = settings.getInt("waitformediaench",
					settings.waitForMediaEnch);

			settings.doubleSendRtp = settings.getInt("doublesendrtp",
					settings.doubleSendRtp);

			settings.disableNagle = settings.getInt("disablenagle",
					settings.disableNagle);

			settings.allowShortPackets = settings.getInt("allowshortpackets",
					settings.allowShortPackets);
			settings.allowEcho = settings.getInt("allowecho",
					settings.allowEcho);

			settings.checkSystemHttpProxy = settings.getInt("checksystemhttpproxy",
					settings.checkSystemHttpProxy);

			settings.pastMaxCallCount = settings.getInt("pastmaxcallcount",
					settings.pastMaxCallCount);

			settings.multipleRtp = settings.getInt("multiplertp",
					settings.multipleRtp);

			settings.userDirType = settings.getInt("userdirtype",
					settings.userDirType);

			// Each codec is read under two spellings; the underscore form is read second, so it
			// wins when both are set.
			settings.useGsm = settings
					.getInt("usegsm", settings.useGsm);

			settings.useGsm = settings
					.getInt("use_gsm", settings.useGsm);

			settings.useIlbc = settings
					.getInt("useilbc", settings.useIlbc);

			settings.useIlbc = settings
					.getInt("use_ilbc", settings.useIlbc);

			settings.useSpeex = settings
					.getInt("usespeex", settings.useSpeex);

			settings.useSpeex = settings
					.getInt("use_speex", settings.useSpeex);

			settings.useSpeexWb = settings
					.getInt("usespeexwb", settings.useSpeexWb);

			settings.useSpeexWb = settings
					.getInt("use_speexwb", settings.useSpeexWb);

			settings.useSpeexUwb = settings
					.getInt("usespeexuwb", settings.useSpeexUwb);

			settings.useSpeexUwb = settings
					.getInt("use_speexuwb", settings.useSpeexUwb);

			settings.useOpus = settings
					.getInt("useopus", settings.useOpus);

			settings.useOpus = settings
					.getInt("use_opus", settings.useOpus);

			settings.useOpusWb = settings
					.getInt("useopuswb", settings.useOpusWb);

			settings.useOpusWb = settings.getInt("use_opuswb",
					settings.useOpusWb);

			settings.useOpusUwb = settings
					.getInt("useopusuwb", settings.useOpusUwb);

			settings.useOpusUwb = settings
					.getInt("use_opusuwb", settings.useOpusUwb);

			settings.useOpusSwb = settings
					.getInt("useopusswb", settings.useOpusSwb);

			settings.useOpusSwb = settings
					.getInt("use_opusswb", settings.useOpusSwb);
			
			settings.opusFec = settings
					.getInt("opus_cfg_fec", settings.opusFec);
			
			settings.opusAutoBiw = settings
					.getInt("opus_autobiw",
					settings.opusAutoBiw);
			
			settings.opusDtx = settings
					.getInt("opus_cfg_dtx",
							settings.opusDtx);
			settings.opusVbr = settings
					.getInt("opus_cfg_vbr",
							settings.opusVbr);
			settings.opusLoss = settings
					.getInt("opus_cfg_loss",
							settings.opusLoss);
			settings.opusComplexity = settings
					.getInt("opus_cfg_complexity",
							settings.opusComplexity);

			settings.opusSampleRate = settings.getInt(
					      			"opus_cfg_samplerate", settings.opusSampleRate);
			settings.opusBitrate = settings.getInt(
								"opus_cfg_bitrate", settings.opusBitrate);
			settings.opusBw = settings.getInt(
								"opus_cfg_bw", settings.opusBw);

			settings.wrongPubRegDetected = settings.getInt(
							"wrongpubregdetected",
							settings.wrongPubRegDetected);

			settings.strictIp = settings.getBoolean("strictip",
					settings.strictIp);

			settings.needUnregister = settings.getBoolean(
							"needunregister",
							settings.needUnregister);

			settings.showToasts = settings.getBoolean(
					"showtoasts", settings.showToasts);

			settings.disableWbForPstn = settings.getInt(
					"disablewbforpstn",
					settings.disableWbForPstn);

			settings.optimizeCodecOnConf = settings
					.getInt("optimizecodeconconf",
							settings.optimizeCodecOnConf);

			settings.detectLanPeers = settings.getInt(
					"detectlanpeers",
					settings.detectLanPeers);

			settings.disableWbOnMac = settings.getInt(
					"disablewbonmac",
					settings.disableWbOnMac);

			settings.releaseAfterWidebandCheck = settings.getBoolean(
					"releaseafterwidebandcheck",
					settings.releaseAfterWidebandCheck);

			settings.reopenWithDifferentSampleRate = settings
					.getInt("reopenwithdifferentsamplerate",
							settings.reopenWithDifferentSampleRate);

			settings.callRetryOnReject = settings.getInt(
					"callretryonreject",
					settings.callRetryOnReject);

			settings.canLoadG729 = settings.getInt(
					"canloadg729",
					settings.canLoadG729);

			settings.canLoadGsm = settings.getInt(
					"canloadgsm",
					settings.canLoadGsm);
			
			PhoneEngine.alwaysAllowLowCodec = settings.getInt("alwaysallowlowcodec", PhoneEngine.alwaysAllowLowCodec);
			// A value of 1 is cleared as soon as any of the listed codec keys is present, so an
			// explicit codec choice turns off the low-codec allowance.
			if ((PhoneEngine.alwaysAllowLowCodec == 1) && ((settings.getString("useg729", "")
						.length() > 0)
						|| (settings.getString("use_g729", "")
								.length() > 0)
						|| (settings.getString("use_pcmu", "")
								.length() > 0)
						|| (settings.getString("usepcmu", "")
								.length() > 0)
						|| (settings.getString("use_pcma", "")
								.length() > 0)
						|| (settings.getString("use_opus", "")
								.length() > 0)
						|| (settings.getString("use_opuswb", "")
								.length() > 0)
						|| (settings.getString("use_opusuwb", "")
								.length() > 0)
						|| (settings.getString("use_speexwb", "")
								.length() > 0)
						|| (settings.getString("usespeex",
								"").length() > 0)
						|| (settings.getString("use_speexuwb", "")
								.length() > 0)
						|| (settings.getString("use_gsm", "")
								.length() > 0)
						|| (settings.getString("use_ilbc", "")
								.length() > 0))) {
				PhoneEngine.alwaysAllowLowCodec = 0;
			}

			settings.useG729 = settings
					.getInt("useg729", settings.useG729);
			settings.useG729 = settings
					.getInt("use_g729", settings.useG729);

			settings.playRing = settings.getInt(
					"playring", settings.playRing);
			settings.playDisc = settings.getInt(
					"playdisc", settings.playDisc);

			settings.usePcmu = settings
					.getInt("usepcmu", settings.usePcmu);
			settings.usePcmu = settings
					.getInt("use_pcmu", settings.usePcmu);

			settings.usePcma = settings
					.getInt("usepcma", settings.usePcma);
			settings.usePcma = settings
					.getInt("use_pcma", settings.usePcma);

			settings.useH264 = settings.getInt(
					"use_h264", settings.useH264);
			settings.useH261 = settings.getInt(
					"use_h261", settings.useH261);

			settings.useH263 = settings.getInt(
					"use_h263", settings.useH263);

			settings.useMpeg4 = settings.getInt(
					"use_mpeg4", settings.useMpeg4);

			settings.useMpeg2 = settings.getInt(
					"use_mpeg2", settings.useMpeg2);

			settings.useMpeg1 = settings.getInt(
					"use_mpeg1", settings.useMpeg1);

			settings.useV8 = settings
					.getInt("use_v8", settings.useV8);

			settings.useTheora = settings.getInt(
					"use_theora", settings.useTheora);

			settings.maxJitterPackets = settings
					.getInt("maxjitterpackets",
							settings.maxJitterPackets);

			settings.codecRetry = settings.getBoolean(
					"codecretry", settings.codecRetry);

			// redialonfail defaults to 2, which leaves allowRecall unchanged; 0 caps it at 1 and 1
			// raises it to at least 3. The allowrecall key read next still overrides either
			// result.
			int redialOnFail = settings.getInt(
					"redialonfail", 2);

			if (redialOnFail == 0) {
				if (settings.allowRecall > 1) {
					settings.allowRecall = 1;
				}
			} else if (redialOnFail == 1) {
				if (settings.allowRecall < 3)
					settings.allowRecall = 3;
			}

			settings.allowRecall = settings.getInt(
					"allowrecall", settings.allowRecall);

			 settings.jitterSize = settings.getInt(
					"jittersize", settings.jitterSize);
			
			 // Jitter sizes outside 0 to 6 fall back to 3.
			 if ((settings.jitterSize < 0) || (settings.jitterSize > 6)) {
				 settings.jitterSize = 3;
			 }
			 
			settings.rtpPort = settings.getInt("rtpport",
					settings.rtpPort);
			settings.incRtpPort = settings.getInt(
					"incrtpport", settings.incRtpPort);

			settings.signalingPort = settings.getInt(
					"signalingport",
					settings.signalingPort);

			settings.fawLocalIp = settings.getString("fawlocalip",
					settings.fawLocalIp).trim();

			settings.localIp = settings.getString("localip",
					settings.localIp).trim();

			// The local IP is applied through setLocalIp right after it is read, not only stored
			// in the field.
			settings.setLocalIp(settings.localIp);

			settings.bindToLocalIp = settings.getInt(
					"bindtolocalip",
					settings.bindToLocalIp);

			settings.disableWriteToDesktop = settings.getInt(
					"disablewritetodesktop",
					settings.disableWriteToDesktop);

			settings.natOpenPackets = settings.getInt(
					"natopenpackets",
					settings.natOpenPackets);

			settings.sendMediaType = settings.getInt(
					"sendmedia_type",
					settings.sendMediaType);

			settings.sendMediaLine = settings.getInt(
					"sendmedia_line",
					settings.sendMediaLine);

			settings.sendMediaInTo = settings.getInt(
					"sendmediain_to",
					settings.sendMediaInTo);

			settings.sendMediaOutTo = settings.getInt(
					"sendmediaout_to",
					settings.sendMediaOutTo);

			settings.sendMediaFrom = settings.getInt(
					"sendmedia_from",
					settings.sendMediaFrom);

			settings.sendMediaToIp = settings.getString(
					"sendmedia_to_ip",
					settings.sendMediaToIp);

			settings.natOpenPacketType = settings.getInt(
					"natopenpackettype",
					settings.natOpenPacketType);

			settings.rejectCallTo = settings.getInt(
					"rejectcallto",
					settings.rejectCallTo);

			settings.setRInstance = settings.getInt(
					"setrinstance",
					settings.setRInstance);

			settings.setInstanceId = settings.getInt(
					"setinstanceid",
					settings.setInstanceId);

			settings.setRoutePath = settings.getInt(
					"setroutepath",
					settings.setRoutePath);

			settings.ciscoTest = settings.getInt(
					"ciscotest",
					settings.ciscoTest);

			// The extra register accounts and old FCM accounts are only read above feature level
			// 30.
			if (settings.featureLevel > 30) {
				settings.extraRegisterAccounts = settings.getString(
								"extraregisteraccounts",
								settings.extraRegisterAccounts);

				settings.oldFcmAccounts = settings.getString(
								"oldfcmaccounts",
								settings.oldFcmAccounts);
			}

			settings.acceptSrvExpire = settings.getInt(
					"acceptsrvexpire",
					settings.acceptSrvExpire);

			settings.registerInterval = settings.getLong(
					"registerinterval",
					settings.registerInterval);

			settings.allowList = settings.getString(
					"allowlist",
					settings.allowList);

			settings.blfUserList = settings.getString(
					"blfuserlist",
					settings.blfUserList);

			settings.presenceUserList = settings.getString(
					"presenceuserlist",
					settings.presenceUserList);

			settings.exContactList = settings.getString(
					"excontactlist",
					settings.exContactList);

			settings.authType = settings.getInt(
					"authtype",
					settings.authType);

			settings.newDialogForRefer = settings.getInt(
					"newdialogforrefer",
					settings.newDialogForRefer);

			settings.useServerDomainForRefer = settings
					.getInt("useserverdomainforrefer",
							settings.useServerDomainForRefer);

			settings.allowRecordRouteComma = settings.getInt(
					"allowrecordroutecomma",
					settings.allowRecordRouteComma);

			settings.maxLines = settings.getInt(
					"maxlines",
					settings.maxLines);

			settings.discMode = settings.getInt(
					"discmode",
					settings.discMode);

			settings.checkLastSdpConnect = settings.getInt(
					"checklastsdpconnect",
					settings.checkLastSdpConnect);

			settings.transferType = settings.getInt(
					"transfertype",
					settings.transferType);

			settings.allowReplace = settings.getInt(
					"allowreplace",
					settings.allowReplace);

			settings.enableDirectCalls = settings.getInt(
					"enabledirectcalls",
					settings.enableDirectCalls);

			settings.fineTuneHistory = settings.getString(
					"finetunehistory",
					settings.fineTuneHistory);

			PhoneEngine.askForWhitelist = settings.getInt(
					"askforwhitelist",
					PhoneEngine.askForWhitelist);

			PhoneEngine.scheduledWakeupStarted = settings.getInt(
					"scheduledwakeupstarted",
					PhoneEngine.scheduledWakeupStarted);

			PhoneEngine.serviceClassName = settings.getString(
					"serviceclassname",
					PhoneEngine.serviceClassName);

			PhoneEngine.operationMode = settings.getInt(
					"operation_mode",
					PhoneEngine.operationMode);

			PhoneEngine.runService = settings.getInt(
					"runservice",
					PhoneEngine.runService);

			PhoneEngine.scheduledWakeup = settings.getInt(
					"scheduledwakeup",
					PhoneEngine.scheduledWakeup);

			settings.checkViaAddress = settings.getInt(
					"checkviaaddress",
					settings.checkViaAddress);

			settings.audioBufferLength = settings.getInt(
					"audiobufferlength",
					settings.audioBufferLength);
			settings.enableAudioStreams = settings.getInt(
					"enableaudiostreams",
					settings.enableAudioStreams);

			settings.hideUsernamePwdInput = settings.getBoolean(
					"hideusernamepwdinput",
					settings.hideUsernamePwdInput);

			settings.transferDelay = settings.getInt(
					"transferdelay",
					settings.transferDelay);
			settings.transferWithReplace = settings.getInt(
					"transfwithreplace",
					settings.transferWithReplace);
			settings.inverseTransfer = settings.getInt(
					"inversetransfer",
					settings.inverseTransfer);

			settings.disconIncomingRefer = settings.getInt(
					"disconincomingrefer",
					settings.disconIncomingRefer);

			settings.subscribeForTransfer = settings.getInt(
					"subscribefortransfer",
					settings.subscribeForTransfer);

			PhoneEngine.webrtcServerAddress = settings.getString(
					"webrtcserveraddress",
					PhoneEngine.webrtcServerAddress);

			settings.vcodec = settings.getString(
					"vcodec",
					settings.vcodec);

			settings.videoBandwidth = settings.getInt(
					"video_bandwidth",
					settings.videoBandwidth);

			settings.videoWidth = settings.getInt(
					"video_width",
					settings.videoWidth);
			settings.videoHeight = settings.getInt(
					"video_height",
					settings.videoHeight);

			settings.videoMinWidth = settings.getInt(
					"video_min_width",
					settings.videoMinWidth);

			settings.videoMinHeight = settings
					.getInt("video_min_height",
					settings.videoMinHeight);

			settings.videoMaxWidth = settings.getInt(
					"video_max_width",
					settings.videoMaxWidth);

			settings.videoMaxHeight = settings
					.getInt("video_max_height",
					settings.videoMaxHeight);

			settings.holdOnTransfer = settings.getInt(
					"holdontransfer",
					settings.holdOnTransfer);

			settings.waitForTransferNotify = settings.getInt(
					"waitfortransfernotify",
					settings.waitForTransferNotify);

			settings.holdType = settings.getInt(
					"holdtypeonhold",
					settings.holdType);

			settings.holdType = settings.getInt(
					"holdtype",
					settings.holdType);

			settings.muteOnHold = settings.getInt(
					"muteonhold",
					settings.muteOnHold);

			settings.defMute = settings.getInt(
					"defmute",
					settings.defMute);

			settings.defSetMuted = settings.getInt(
					"defsetmuted",
					settings.defSetMuted);

			settings.defSetHolded = settings.getInt(
					"defsetholded",
					settings.defSetHolded);
			
			PhoneEngine.allowCallRedirect = settings.getInt("allowcallredirect", PhoneEngine.allowCallRedirect);

			PhoneEngine.upnpNat = settings.getInt(
					"upnpnat",
					PhoneEngine.upnpNat);
			
			PhoneEngine.checkVolumeLevel = settings.getInt("checkvolumelevel", PhoneEngine.checkVolumeLevel);
			
			PhoneEngine.useCommDevice = settings.getInt("usecommdevice", PhoneEngine.useCommDevice);
			
			// usecommdevice 0 gives focusAudio 1 and 1 gives 2; other values leave it. The
			// focusaudio key read later can still override both.
			if (PhoneEngine.useCommDevice == 0) {
				settings.focusAudio = 1;
			} else if (PhoneEngine.useCommDevice == 1) {
				settings.focusAudio = 2;
			}

			PhoneEngine.disableSameCall = settings.getInt("disablesamecall", PhoneEngine.disableSameCall);
			settings.forceReregister = settings.getInt("forcereregister", settings.forceReregister);

			settings.enableIpv6 = settings.getBoolean("enableipv6",
					settings.enableIpv6);

			settings.searchForLocalAddress = settings
					.getBoolean("searchforlocaladdress", settings.searchForLocalAddress);
			settings.acceptHoldChange = settings
					.getInt("acceptholdchange", settings.acceptHoldChange);
			settings.addContactToRoute = settings.getInt(
					"addcontacttoroute", settings.addContactToRoute);
			settings.httpContentLength = settings.getInt(
					"httpcontentlength", settings.httpContentLength);

			settings.voiceRecording = settings.getInt(
					"voicerecording", settings.voiceRecording);

			settings.keepRecFiles = settings.getInt(
					"keeprecfiles", settings.keepRecFiles);
			
			// On Android, androidvoicerecording overrides voicerecording only when the key is
			// present: true gives 1 and anything else gives 0.
			if (PhoneEngine.isAndroid && settings.getString("androidvoicerecording", "").length() > 0) {
				if (settings.getBoolean("androidvoicerecording", false)) {
					settings.voiceRecording = 1;
				} else {
					settings.voiceRecording = 0;
				}
			}
			
			String voiceRecUpload = settings
					.getString("voicerecupload", "").trim();
			// An upload target is set through setVoiceRecUpload only when the key is non-empty;
			// otherwise the current one stays.
			if (voiceRecUpload.length() > 0) {
				settings.setVoiceRecUpload(voiceRecUpload);
			}

			settings.voiceRecFormat = settings.getInt(
					"voicerecformat", settings.voiceRecFormat);

			settings.syncVoiceRec = settings.getInt(
					"syncvoicerec", settings.syncVoiceRec);

			settings.maxVoiceRecDiff = settings.getInt(
					"maxvoicerecdiff", settings.maxVoiceRecDiff);
			
			// Synchronized voice recording is turned off when audio streams are below level 3,
			// after the key was read.
			if (settings.enableAudioStreams < 3) {
				settings.syncVoiceRec = 0;
			}

			settings.voiceRecordingBuff = settings.getInt(
					"voicerecordingbuff", settings.voiceRecordingBuff);

			settings.voiceRecFilename = settings.getInt(
					"voicerecfilename",
					settings.voiceRecFilename);

			settings.voiceRecordingUploadSec = settings.getInt(
					"voicerecordinguploadsec",
					settings.voiceRecordingUploadSec);

			// ftpretry is read first and uploadretry second, so uploadretry wins when both are
			// set.
			settings.uploadRetry = settings.getInt(
					"ftpretry", settings.uploadRetry);
			
			settings.uploadRetry = settings
					.getInt("uploadretry", settings.uploadRetry);
			
			settings.httpUploadMode = settings.getInt(
					"httpuploadmode",
					settings.httpUploadMode);
			
			settings.voiceRecFilenamePrefix = settings.getString(
					"voicerecfilenameprefix",
					settings.voiceRecFilenamePrefix);

			settings.voiceRecFtpAddr = settings.getString("voicerecftp_addr",
					settings.voiceRecFtpAddr).trim();

			settings.voiceRecHttpAddr = settings.getString(
					"voicerechttp_addr",
					settings.voiceRecHttpAddr).trim();

			settings.httpRecStreaming = settings.getInt(
					"httprecstreaming",
					settings.httpRecStreaming);

			settings.waitForUnregister = settings.getLong(
					"waitforunregister",
					settings.waitForUnregister);

			settings.clearCredentialsOnUnreg = settings
					.getInt("clearcredentialsonunreg", settings.clearCredentialsOnUnreg);

			settings.callerIdDisplay = settings.getInt(
					"calleriddisplay",
					settings.callerIdDisplay);
			
			PhoneEngine.autoUnregister = settings.getLong(
					"autounregister",
					PhoneEngine.autoUnregister);

			settings.rejectAction = settings.getInt(
					"rejectaction", settings.rejectAction);
			
			settings.useHttpProxy = settings.getInt(
					"usehttpproxy", settings.useHttpProxy);
			
			settings.useHttpProxy = settings.getInt(
					"use_httpproxy", settings.useHttpProxy);

			settings.httpMode = settings.getInt(
					"httpmode", settings.httpMode);
			
			settings.favorizeContactAddr = settings.getInt(
					"favorizecontactaddr",
					settings.favorizeContactAddr);

			settings.contactAddress = settings.getInt(
					"contactaddress",
					settings.contactAddress);
			
			settings.contactAddressTransport = settings.getInt(
					"contactaddresstransport",
					settings.contactAddressTransport);

			settings.contactAddressFailback = settings.getInt(
					"contactaddressfailback",
					settings.contactAddressFailback);

			settings.unbindBeforeReregister = settings.getInt(
					"unbindbeforereregister",
					settings.unbindBeforeReregister);
			
			settings.audioRecThread = settings.getInt(
					"audiorecthread",
					settings.audioRecThread);

			settings.audioPlayThread = settings.getInt(
					"audioplaythread",
					settings.audioPlayThread);

			settings.audioPlayThread2 = settings.getInt(
					"audioplaythread2",
					settings.audioPlayThread2);
			
			settings.asyncAudioOpen = settings
					.getInt("asyncaudioopen",
							settings.asyncAudioOpen);

			settings.discOnTransfer = settings.getInt(
					"discontransfer",
					settings.discOnTransfer);

			settings.allowVendorServices = settings.getInt(
					"allowmizuservices",
					settings.allowVendorServices);

			settings.checkSubscriptionState = settings.getInt(
					"checksubscriptionstate",
					settings.checkSubscriptionState);

			settings.ackForAuthRequest = settings.getInt(
					"ackforauthrequest",
					settings.ackForAuthRequest);

			settings.timer = settings.getLong(
					"timer", settings.timer);
			// A timer below 1 falls back to 10.
			if (settings.timer < 1L) {
				settings.timer = 10L;
			}

			settings.timer2 = settings.getLong(
					"timer2", settings.timer2);
			// timer2 outside 1 to 1000 falls back to 10. Only a value other than 10 recomputes the
			// period as timer2 times 12000, so 5 gives 60000; with 10 the period keeps its current
			// value.
			if ((settings.timer2 < 1L) || (settings.timer2 > 1000L)) {
				settings.timer2 = 10L;
			}

			if ((settings.timer2 != 10L)) {
				settings.timer2Period = (settings.timer2 * 12000L);
			}

			settings.audioRecorder = settings.getInt(
					"audiorecorder",
					settings.audioRecorder);

			settings.useRoutingApi = settings.getInt(
					"useroutingapi",
					settings.useRoutingApi);
			
			settings.audioPlayer = settings.getInt(
					"audioplayer",
					settings.audioPlayer);

			settings.speakerphonePlayer = settings.getInt(
					"speakerphoneplayer",
					settings.speakerphonePlayer);

			settings.speakerphoneOutput = settings.getInt(
					"speakerphoneoutput",
					settings.speakerphoneOutput);
			
			settings.incomingCallAlert = settings.getInt(
					"incomingcallalert",
					settings.incomingCallAlert);
			
			settings.forceWifi = settings.getInt(
					"forcewifi",
					settings.forceWifi);

			settings.honorDataSaver = settings.getInt(
					"honordatasaver",
					settings.honorDataSaver);

			settings.honorDnd = settings.getInt(
					"honordnd",
					settings.honorDnd);
			
			settings.dndExceptions = settings.getString(
					"dndexceptions",
					settings.dndExceptions);
			
			settings.honorAirplane = settings.getInt(
					"honorairplan",
					settings.honorAirplane);

			settings.aSpeakerMode = settings.getInt(
					"aspeakermode",
					settings.aSpeakerMode);

			settings.autoUseBluetooth = settings.getInt(
					"autousebluetooth",
					settings.autoUseBluetooth);
			
			settings.acceptHeader = settings.getString(
					"acceptheader",
					settings.acceptHeader);
			
			settings.allowEventsHeader = settings.getString(
					"alloweventsheader",
					settings.allowEventsHeader);

			PhoneEngine.charsetSip = settings.getString("charset",
					PhoneEngine.charsetSip);
			PhoneEngine.charsetSip = settings.getString(
					"charset_sip", PhoneEngine.charsetSip);
			PhoneEngine.charsetBytes = settings.getString(
					"charset_bytes",
					PhoneEngine.charsetBytes);
			PhoneEngine.charsetMedia = settings.getString(
					"charset_media", PhoneEngine.charsetMedia);

			// An unsupported SIP charset falls back to UTF-8, or to ISO-8859-1 when UTF-8 itself
			// was named, and to an empty string when the fallback is unsupported too.
			// Charset.isSupported throws for an illegal name, which is logged here and leaves the
			// value unchanged. The bytes charset below follows the same rules.
			if (PhoneEngine.charsetSip.length() > 0) {
				try {
					if (!Charset.isSupported(PhoneEngine.charsetSip)) {
						if (!PhoneEngine.charsetSip.equalsIgnoreCase("UTF-8")) {
							PhoneEngine.charsetSip = "UTF-8";
						} else
							PhoneEngine.charsetSip = "ISO-8859-1";
						if (!Charset
								.isSupported(PhoneEngine.charsetSip)) {
							PhoneEngine.charsetSip = "";
						}
					}
				} catch (Throwable e) {
					settings.logError(5,
							"phone.charset_sip not supported", e);
				}
			}

			if (PhoneEngine.charsetBytes.length() > 0) {
				try {
					if (!Charset.isSupported(PhoneEngine.charsetBytes)) {
						if (!PhoneEngine.charsetBytes.equalsIgnoreCase("UTF-8")) {
							PhoneEngine.charsetBytes = "UTF-8";
						} else
							PhoneEngine.charsetBytes = "ISO-8859-1";
						if (!Charset
								.isSupported(PhoneEngine.charsetBytes)) {
							PhoneEngine.charsetBytes = "";
						}
					}
				} catch (Throwable e) {
					settings.logError(5,
							"phone.charset_bytes not supported", e);
				}
			}

			settings.focusAudio = settings.getInt(
					"focusaudio",
					settings.focusAudio);
			settings.speakerMode = settings.getInt(
					"speakermode",
					settings.speakerMode);

			settings.rtcp = settings.getBoolean("rtcp",
					settings.rtcp);
			settings.prack = settings.getBoolean("prack",
					settings.prack);

			settings.sendRegistrationEvent = settings.getBoolean("sendregistrationevent", settings.sendRegistrationEvent);
			
			PhoneEngine.alternateLocalPorts = settings.getString("alternatelocalports",
					PhoneEngine.alternateLocalPorts);

			settings.hasConnect = settings.getBoolean("hasconnect", settings.hasConnect);
			PhoneEngine.hasGui = settings.getBoolean("hasgui",
					PhoneEngine.hasGui);

			settings.localAddrFromSock = settings.getInt(
					"localaddrfromsock",
					settings.localAddrFromSock);

			settings.udpConnect = settings.getInt(
					"udpconnect",
					settings.udpConnect);
			
			settings.optionsAnswer = settings.getInt(
					"optionsanswer",
					settings.optionsAnswer);

			settings.voicemail = settings.getInt(
					"voicemail", settings.voicemail);

			settings.voicemailFailed = settings.getInt(
					"voicemailfailed", settings.voicemailFailed);

			int adbtlc = settings.getInt("adbtlc", 0);
			// Only these two exact values call the matching API method; any other value, including
			// the default 0, does nothing.
			if (adbtlc == 741) {
				phone.API_SetBChange();
			} else if (adbtlc == 914) {
				phone.API_SetAChange();
			}			
	
			// Voicemail is turned off below feature level 30, after the key was read.
			if (settings.featureLevel < 30) {
				settings.voicemail = 0;			}
			
			PhoneEngine.voicemailNum = settings.getString(
					"voicemailnum",
					PhoneEngine.voicemailNum);

			settings.mustConnect = settings.getBoolean(
					"mustconnect",
					settings.mustConnect);
			
			settings.preferUserSettings = settings.getBoolean(
					"preferusersettings",
					settings.preferUserSettings);
			
			settings.hasHold = settings
					.getBoolean("hashold", settings.hasHold);
			
			settings.hasMute = settings
					.getBoolean("hasmute", settings.hasMute);
			
			settings.checkSrvRecords = settings.getInt(
					"checksrvrecords",
					settings.checkSrvRecords);

			settings.checkMultiARecords = settings.getInt(
					"checkmultiarecords",
					settings.checkMultiARecords);

			settings.dnsCanFailover = settings.getInt(
					"dnscanfailower",
					settings.dnsCanFailover);

			settings.dnsCanFailover = settings.getInt(
					"srvcanfailower",
					settings.dnsCanFailover);

			settings.srvAllWeight = settings.getInt(
					"srvallweight",
					settings.srvAllWeight);

			settings.hasRedial = settings
					.getBoolean("hasredial", settings.hasRedial);

			settings.useAudioDevicePlayback = settings.getBoolean(
					"useaudiodeviceplayback",
					settings.useAudioDevicePlayback);

			settings.useAudioDeviceRecord = settings.getBoolean(
					"useaudiodevicerecord",
					settings.useAudioDeviceRecord);

			settings.hasConference = settings.getBoolean(
					"hasconference",
					settings.hasConference);

			settings.hasAudio = settings.getBoolean(
					"hasaudio",
					settings.hasAudio);

			PhoneEngine.logToConsole = settings.getInt(
					"logtoconsole",
					PhoneEngine.logToConsole);

			settings.changeAudioDevImmediate = settings.getBoolean(
					"changeaudiodevimmediate",
					settings.changeAudioDevImmediate);

			settings.forceGc = settings.getInt(
					"forcegc",
					settings.forceGc);
			
			settings.invRecordRoute = settings.getBoolean(
					"invrecordroute",
					settings.invRecordRoute);

			settings.changeSpToRing = settings.getInt(
					"changesptoring",
					settings.changeSpToRing);

			PhoneEngine.sendSessionProgress = settings.getInt(
					"sendsessionprogress",
					PhoneEngine.sendSessionProgress);

			settings.discCode = settings.getInt(
					"disccode", settings.discCode);

			settings.disableLocalhostQuery = settings.getInt(
					"disablelocalhostquery",
					settings.disableLocalhostQuery);

			settings.userRejectDiscCode = settings.getInt(
					"userrejectdisccode",
					settings.userRejectDiscCode);

			settings.keepAliveInterval = settings.getLong(
					"keepaliveival",
					settings.keepAliveInterval);

			// Turning off sipkeepalive sets the interval to 0 after keepaliveival was read, so it
			// overrides that key.
			if (!settings.getBoolean("sipkeepalive", true)) {
				settings.keepAliveInterval = 0L;
			}

			settings.rtpKeepAliveInterval = settings.getLong(
					"rtpkeepaliveival",
					settings.rtpKeepAliveInterval);

			settings.keepAliveType = settings.getInt(
					"keepalivetype",
					settings.keepAliveType);

			settings.presenceExpire = settings.getLong(
					"presenceexpiresec",
					settings.presenceExpire);
			settings.presenceExpire = settings.getLong(
					"presenceexpire",
					settings.presenceExpire);

			settings.ringTimeout = settings.getLong(
					"ringtimeot",
					settings.ringTimeout);
			settings.ringTimeout = settings.getLong(
					"ringtimeout",
					settings.ringTimeout);

			settings.callTimeout = settings.getLong(
					"calltimeout",
					settings.callTimeout);
			// A call timeout below 1 gives the fixed maximum call duration 64800000; otherwise the
			// timeout itself is the maximum.
			if (settings.callTimeout < 1L) {
				settings.maxCallDuration = 64800000L;
			} else {
				settings.maxCallDuration = settings.callTimeout;
			}

			// Three boolean spellings are read in turn, each defaulting to the previous result,
			// then the integer key decides when present: 1 or more means true, 0 means false, and
			// the default -1 leaves the result.
			settings.hasIncomingCallPopup = settings
					.getBoolean("hasincomigcall",
					settings.hasIncomingCallPopup);

			settings.hasIncomingCallPopup = settings
					.getBoolean("hasincomingcall",
					settings.hasIncomingCallPopup);

			settings.hasIncomingCallPopup = settings.getBoolean(
					"hasincomingcallpopup",
					settings.hasIncomingCallPopup);
			
			int incomingCallPopup = settings
					.getInt("incomingcallpopup", -1);
			if (incomingCallPopup >= 1) {
				settings.hasIncomingCallPopup = true;
			} else if (incomingCallPopup == 0) {
				settings.hasIncomingCallPopup = false;
			}

			settings.hasLogo = settings.getBoolean(
					"haslogo", settings.hasLogo);
			
			settings.stereoMode = settings.getBoolean(
					"stereomode", settings.stereoMode);
			
			settings.startRecordingFirst = settings.getBoolean(
					"startrecordingfirst",
					settings.startRecordingFirst);

			settings.enableAecOnMac = settings.getBoolean(
					"enableaeconmac",
					settings.enableAecOnMac);

			settings.opusOnMac32bit = settings.getBoolean(
					"opusonmac32bit",
					settings.opusOnMac32bit);

			settings.sendRtpOnMuted = settings.getBoolean(
					"sendrtponmuted",
					settings.sendRtpOnMuted);
			
			settings.checkHeadset = settings.getBoolean(
					"checkheadset",
					settings.checkHeadset);
			
			PhoneEngine.fcmSent = settings
					.getInt("fcmsent", PhoneEngine.fcmSent);

			settings.sendRtpOnFailed = settings.getInt(
					"sendrtponfailed",
					settings.sendRtpOnFailed);

			String messageDlg = settings.getString(
					"messagedlg", "");
			// The message is shown as a modal dialog only on the first run, and the calling thread
			// waits until it is closed.
			if (messageDlg.length() > 0 && !again) {
				JOptionPane.showConfirmDialog(
						null, messageDlg,
						"Quarivia -Message", JOptionPane.DEFAULT_OPTION);
			}

			settings.sendMac = settings.getBoolean(
					"sendmac", settings.sendMac);
			
			settings.sendSipLine = settings.getString(
					"sendsipline",
					settings.sendSipLine);
			
			settings.ringtone = settings.getString(
					"ringtone", settings.ringtone);

			settings.playDtmfSound = settings.getInt(
					"playdtmfsound", settings.playDtmfSound);

			settings.beepOnConnect = settings.getInt(
					"beeponconnect",
					settings.beepOnConnect);
			
			settings.beepOnIncoming = settings.getInt(
					"beeponincoming",
					settings.beepOnIncoming);

			settings.ringInCall = settings.getInt(
					"ringincall", settings.ringInCall);

			settings.geolocation = settings.getInt(
					"geolocation",
					settings.geolocation);
			
			settings.altExternPublicIp = settings.getInt(
					"altexternpublicip",
					settings.altExternPublicIp);
			
			settings.extCheckLocalIp = settings.getInt(
					"extchecklocalip",
					settings.extCheckLocalIp);
			
			settings.beepType = settings.getInt(
					"beeptype", settings.beepType);

			settings.vadStatInterval = settings.getLong(
					"vadstat_ival",
					settings.vadStatInterval);

			settings.enableNoMicVoiceWarning = settings.getInt(
					"enablenomicvoicewarning",
					settings.enableNoMicVoiceWarning);

			settings.vadStat = settings.getInt(
					"vadstat", settings.vadStat);

			// A VAD statistics value of 1 is raised to 2 when the network delay is above 1500.
			if (settings.vadStat == 1) {
				if (settings.networkDelay() > 1500) {
					settings.vadStat = 2;
				}
			}

			// Statistics above 1 raise vad to 4 unless it is already 4 or more, or exactly 1; the
			// alwaysvad and vad keys read next still override.
			if ((settings.vadStat > 1) && (settings.vad < 4)
					&& (settings.vad != 1)) {
				settings.vad = 4;
			}

			settings.vad = settings.getInt(
					"alwaysvad", settings.vad);

			settings.vad = settings.getInt(
					"vad", settings.vad);

			settings.proximitySensor = settings.getInt(
					"proximitysensor", settings.proximitySensor);
			
			settings.plc = settings.getBoolean(
					"plc", settings.plc);

			settings.aec = settings.getInt("aec",
					settings.aec);

			// aec2 defaults to 1. Below 1 it turns fast AEC off; above 1 it sets fast AEC to 2,
			// and above 2 also sets the AEC volume to 2; at exactly 1 fast AEC becomes 2 only when
			// aec is above 2.
			int aec2 = settings.getInt("aec2", 1);

			if (aec2 < 1) {
				settings.aecFast = 0;
			} else {
				if (aec2 > 1) {
					settings.aecFast = 2;
					if (aec2 > 2) {
						settings.aecVolume = 2;
					}
				} else if (settings.aec > 2) {
					settings.aecFast = 2;
				}
			}

			// Fast mode 1 with AEC on moves to 2 when the AEC is not available.
			if ((settings.aecFast == 1) && (settings.aec > 0)
					&& !settings.isAecAvailable()) {
				settings.aecFast = 2;
			}

			settings.aecFast = settings
					.getInt("aec_fast", settings.aecFast);

			settings.aecVolume = settings
					.getInt("aec_volume", settings.aecVolume);

			// With AEC off, a fast mode of 1 is cleared, after both explicit keys were read.
			if ((settings.aec < 1)
					&& (settings.aecFast == 1)) {
				settings.aecFast = 0;
			}

			settings.denoise = settings.getInt(
					"denoise", settings.denoise);


			settings.silenceSuppress = settings.getInt(
					"silencesupress", settings.silenceSuppress);
			// -1 means automatic: suppression starts off and is turned on only for a delay above
			// 1000 with speed level below 1, unless the force value is 0. The force value tested
			// here is the one from before the key is read below.
			if (settings.silenceSuppress == -1) {
				settings.silenceSuppress = 0;
				if (settings.networkDelay() > 1000) {
					if (settings.networkSpeedLevel() < 1) {
						if (settings.silenceSuppressForce != 0) {
							phone.PutToDebugLog(5,
									"EVENT, auto enable silence supress on slow network");
							settings.silenceSuppress = 1;
						}
					}
				}
			}

			settings.silenceSuppressForce = settings.getInt(
					"silencesupressforce",
					settings.silenceSuppressForce);

			// Force 0 or 1 decides suppression outright, overriding both the key and the automatic
			// choice.
			if (settings.silenceSuppressForce == 0)
				settings.silenceSuppress = 0;
			else if (settings.silenceSuppressForce == 1) {
				settings.silenceSuppress = 1;
			}

			// Slow network mode is raised to 3 when the delay is above 2000 and the mode is still
			// below 3.
			if ((PhoneEngine.slowNetworkMode < 3)
					&& (settings.networkDelay() > 2000)) {
				PhoneEngine.slowNetworkMode = 3;
			}

			settings.agc = settings.getInt("agc",
					settings.agc);

			settings.denoise = settings.getInt(
					"denoise", settings.denoise);

			// The fast suppression value defaults to the main suppression result, not to its own
			// previous value.
			settings.silenceSuppressFast = settings.getInt(
					"silencesupress_fast",
					settings.silenceSuppress);

			settings.agc = settings.getInt("agc",
					settings.agc);
			settings.agcFast = settings.getInt(
					"agc_fast", settings.agcFast);

			// With AEC below 3 and no AEC available, AEC, denoise, silence suppression and AGC are
			// all turned off, after every key for them was read.
			if ((settings.aec < 3)
					&& !settings.isAecAvailable()) {
				phone.PutToDebugLog(5,
						"EVENT, aeccfg aec dis 0");
				settings.aec = 0;
				settings.denoise = 0;
				settings.silenceSuppress = 0;
				settings.agc = 0;
			}

			settings.codecFrameCount = settings.getInt(
					"codecframecount",
					settings.codecFrameCount);

			settings.useLastRecvFrameCount = settings.getInt(
					"uselastrecvframecount",
					settings.useLastRecvFrameCount);
			
			settings.ptime = settings.getInt(
					"ptime", settings.ptime);
			
			settings.incCodecFrameCount = settings.getInt(
					"inccodecframecount",
					settings.incCodecFrameCount);

			settings.incCodecFrameCountHttp = settings.getInt(
					"inccodecframecounthttp",
					settings.incCodecFrameCountHttp);

			settings.autoServerSelect = settings
					.getBoolean("autoserverselect",
					settings.autoServerSelect);

			settings.hasVolume = settings
					.getInt("hasvolume",
					settings.hasVolume);

			int hasChat = settings.getInt(
					"haschat", -2);
			int textMessaging = settings
					.getInt("textmessaging", -2);

			// textmessaging at -1 or above is used directly. Otherwise haschat maps 0 to 0, 1 to
			// 3, 2 to 5, 3 to 6 and 4 to -1; other values, and both keys absent, leave it
			// unchanged.
			if (textMessaging >= -1) {
				PhoneEngine.textMessaging = textMessaging;
			} else if (hasChat >= 0) {

				switch (hasChat) {
				case 0:
					PhoneEngine.textMessaging = 0;
					break;
				case 1:
					PhoneEngine.textMessaging = 3;
					break;
				case 2:
					PhoneEngine.textMessaging = 5;
					break;
				case 3:
					PhoneEngine.textMessaging = 6;
					break;
				case 4:
					PhoneEngine.textMessaging = -1;
				}

			}

			settings.hasCall = settings
					.getInt("hascall", settings.hasCall);

			settings.volumeIcons = settings.getInt(
					"volumeicons",
					settings.volumeIcons);

			settings.pwdEncrypted = settings.getInt(
					"pwdencrypted",
					settings.pwdEncrypted);

			PhoneEngine.encryptionMethod = settings.getInt(
					"encryptionmethod",
					PhoneEngine.encryptionMethod);

			PhoneEngine.encryptionSeries = settings.getInt(
					"encryptionseries",
					PhoneEngine.encryptionSeries);

			if (PhoneEngine.encryptionSeries > 1) {
				settings.initEncryptionSeries();
			}

			settings.aecRecBuffCount = settings.getInt(
					"aecrecbuffcount",
					settings.aecRecBuffCount);

			settings.stats = settings
					.getInt("stats", settings.stats);
			settings.stats = settings.getInt(
					"jsscripstats",
					settings.stats);

			settings.rtpStat = settings.getInt(
					"rtpstat", settings.rtpStat);
			
			settings.quariviaToJsMode = settings.getInt(
					"webphonetojsmode",
					settings.quariviaToJsMode);

			settings.keepDeviceAwakeInCall = settings.getInt(
					"keepdeviceawakeincall",
					settings.keepDeviceAwakeInCall);

			settings.httpSessionTimeout = settings
					.getLong(
							"httpsessiontimeout",
							settings.httpSessionTimeout);

			settings.aecFilterLength = settings.getInt(
					"aecfilterlength",
					settings.aecFilterLength);

			settings.checkIfSdpReceived = settings.getInt(
					"checkifsdpreceived",
					settings.checkIfSdpReceived);

			// The checkbox is only ever hidden here, never shown again.
			if (settings.checkboxMode == 0) {
				phone.jCheckBox1.setVisible(false);
			}

			settings.unlockPhone = settings
					.getBoolean("unlockphone", settings.unlockPhone);

			settings.multilineGui = settings
					.getBoolean("multilinegui", settings.multilineGui);

			settings.handleAppletStop = settings
					.getBoolean("handleappletstop", settings.handleAppletStop);

			settings.cpuAlwaysPartialLock = settings
					.getBoolean("cpualwayspartiallock",
							settings.cpuAlwaysPartialLock);

			settings.cpuPartialLock = settings.getBoolean(
					"cpupartiallock",
					settings.cpuPartialLock);

			settings.autoMute = settings.getInt(
					"automute", settings.autoMute);

			settings.autoAccept = settings.getBoolean(
					"autoaccept", settings.autoAccept);
			settings.autoAcceptSipHeader = settings.getString(
					"autoacceptsipheader", settings.autoAcceptSipHeader).toLowerCase();

			settings.autoIgnore = settings.getInt(
					"autoignore", settings.autoIgnore);

			settings.checkNativeCall = settings.getInt(
					"checknativecall",
					settings.checkNativeCall);

			settings.hideAutoCalls = settings.getInt(
					"hideautocalls",
					settings.hideAutoCalls);

			settings.useNativeAudio = settings.getInt(
					"usenativeaudio",
					settings.useNativeAudio);

			PhoneEngine.checkVolumeSettings = settings.getInt(
					"checkvolumesettings",
					PhoneEngine.checkVolumeSettings);

			PhoneEngine.separateChatDiag = settings.getInt(
					"separatechatdiag",
					PhoneEngine.separateChatDiag);

			settings.rejectOnPhoneBusy = settings.getInt(
					"rejectonphonebusy",
					settings.rejectOnPhoneBusy);

			int rejectOnVoipBusy = 3;
			// This key is only used when present. 3 picks automatically: a delay below 770 gives
			// 0, otherwise 1. 0 turns reject-on-busy on and any other value turns it off. The
			// rejectonbusy key read below still overrides.
			if (settings.getString("rejectonvoipbusy", "").length() > 0) {
				rejectOnVoipBusy = settings.getInt(
						"rejectonvoipbusy", 3);
				if (rejectOnVoipBusy == 3) {
					if (settings.networkDelay() < 770) {
						rejectOnVoipBusy = 0;
					} else {
						rejectOnVoipBusy = 1;
					}
				}

				if (rejectOnVoipBusy == 0)
					settings.rejectOnBusy = true;
				else {
					settings.rejectOnBusy = false;
				}
			}

			settings.callForwardOnBusy = settings.getString(
					"callforwardonbusy",
					settings.callForwardOnBusy).trim();

			settings.callForwardAlways = settings.getString(
					"callforwardalways",
					settings.callForwardAlways).trim();

			settings.callForwardOnNoAnswer = settings.getString(
					"callforwardonnoanswer",
					settings.callForwardOnNoAnswer).trim();

			settings.callForwardOnNoAnswerTimeout = settings.getInt(
					"callforwardonnoanswertimeout",
					settings.callForwardOnNoAnswerTimeout);

			settings.allowTransferNotConnectedCalls = settings.getBoolean(
					"allowtransfernotconnectedcalls",
					settings.allowTransferNotConnectedCalls);

			settings.rejectOnBusy = settings.getBoolean(
					"rejectonbusy",
					settings.rejectOnBusy);

			settings.maxSimCalls = settings.getInt(
					"maxsimcalls",
					settings.maxSimCalls);

			settings.autoHold = settings.getInt(
					"autohold",
					settings.autoHold);

			settings.detectDtmf = settings.getInt(
					"detectdtmf",
					settings.detectDtmf);

			int autoAnswerForward = settings
					.getInt("autoanswer_forward",
							-1);

			// autoanswer_forward chooses one mode: 0 clears forwarding and auto-accept; 1 clears
			// forwarding and turns auto-accept on; 2 moves the first non-empty busy, timed or
			// no-answer target into forward-always; 3 moves forward-always or busy into timed
			// forwarding; 4 and 5 clear forwarding and set autoIgnore to 1 or 2. The default -1
			// changes nothing.
			if (autoAnswerForward >= 0) {
				if ((autoAnswerForward == 0)) {
					settings.callForwardAlways = "";
					settings.callForwardTimed = "";
					settings.callForwardOnNoAnswer = "";
					settings.autoIgnore = 0;
					settings.autoAccept = false;
				} else if (autoAnswerForward == 1) {
					settings.callForwardAlways = "";
					settings.callForwardTimed = "";
					settings.callForwardOnNoAnswer = "";
					settings.autoIgnore = 0;
					settings.autoAccept = true;
				} else if (autoAnswerForward == 2) {
					if (settings.callForwardAlways.length() < 1) {
						settings.callForwardAlways = settings.callForwardOnBusy;
					}
					if (settings.callForwardAlways.length() < 1) {
						settings.callForwardAlways = settings.callForwardTimed;
					}
					if (settings.callForwardAlways.length() < 1) {
						settings.callForwardAlways = settings.callForwardOnNoAnswer;
					}
					settings.callForwardTimed = "";
					settings.autoIgnore = 0;
					settings.autoAccept = false;
				} else if (autoAnswerForward == 3) {
					if (settings.callForwardTimed
							.length() < 1) {
						settings.callForwardTimed = settings.callForwardAlways;
					}
					if (settings.callForwardTimed
							.length() < 1) {
						settings.callForwardTimed = settings.callForwardOnBusy;
					}
					settings.callForwardAlways = "";
					settings.autoIgnore = 0;
					settings.autoAccept = false;
				} else if (autoAnswerForward == 4) {
					settings.callForwardAlways = "";
					settings.callForwardTimed = "";
					settings.autoIgnore = 1;
					settings.autoAccept = false;
				} else if (autoAnswerForward == 5) {
					settings.callForwardAlways = "";
					settings.callForwardTimed = "";
					settings.autoIgnore = 2;
					settings.autoAccept = false;
				}

			}

			PhoneEngine.xdidChange = settings.getInt(
					"xdidchange",
					PhoneEngine.xdidChange);

			// A positive value is lowered by one and written back on each first run, so a stored 3
			// becomes 2 and reaches 0 after three starts; reruns do not count.
			if (PhoneEngine.xdidChange > 0 && !again) {
				PhoneEngine.xdidChange = PhoneEngine.xdidChange - 1;
				settings.writeIntSetting("xdidchange", PhoneEngine.xdidChange);
			}

			settings.recAudioBuffers = settings.getInt(
					"recaudiobuffers",
					settings.recAudioBuffers);

			settings.recAudioMode = settings
					.getInt("recaudiomode",
							settings.recAudioMode);

			settings.polling = settings
					.getInt("polling", settings.polling);
			settings.polling = settings.getInt(
					"jsscriptpoll",
					settings.polling);
			
			// The initial polling value is captured after both polling keys, so it holds the
			// configured value, not the built-in default.
			settings.pollingInitial = settings.polling;
			// Four event key spellings are read in turn, each defaulting to the previous result,
			// so javascriptevents wins when several are set.
			settings.jsEvents = settings
					.getInt("events", settings.jsEvents);
			settings.jsEvents = settings.getInt(
					"jsscriptevents",
					settings.jsEvents);
			settings.jsEvents = settings
					.getInt("jsscriptevent",
							settings.jsEvents);
			settings.jsEvents = settings.getInt(
					"javascriptevents",
					settings.jsEvents);

			settings.setFinalCodec = settings.getInt(
					"setfinalcodec",
					settings.setFinalCodec);

			settings.dtmfMode = settings.getInt(
					"dtmfmode", settings.dtmfMode);

			settings.dtmfWait = settings
					.getInt("dtmfwait",
							settings.dtmfWait);
			
			settings.callReceiver = settings.getInt(
					"callreceiver",
					settings.callReceiver);
			
			// backgroundcalls overrides callreceiver: -1 gives -1, 0 gives 1 unless it is already
			// 0, and 1 gives 2. The default -2 and other values leave it.
			switch (settings.getInt("backgroundcalls", -2)) {
				case -1:
					settings.callReceiver = -1;
				break;
				case 0:
					if (settings.callReceiver != 0) {
						settings.callReceiver = 1;
					}
				break;
				case 1:
					settings.callReceiver = 2;
				break;
			}			

			// The same key is read twice, once kept as text and once as a number.
			settings.sendEarlyDtmfText = settings.getString(
					"sendearlydtmf",
					settings.sendEarlyDtmfText);
			
			settings.sendEarlyDtmf = settings.getInt(
					"sendearlydtmf",
					settings.sendEarlyDtmf);
			
			settings.pcmaEncMode = settings.getInt(
					"pcmaencmode",
					settings.pcmaEncMode);
			
			settings.mediaTimeout = settings.getLong(
					"mediatimeout",
					settings.mediaTimeout);
			
			// With no media timeout the notify value comes from the key with default 0; otherwise
			// the current value is the default.
			if (settings.mediaTimeout < 1L) {
				settings.mediaTimeoutNotify = settings.getInt(
						"mediatimeoutnotify", 0);
			} else {
				settings.mediaTimeoutNotify = settings.getLong(
					                  "mediatimeoutnotify",
						settings.mediaTimeoutNotify);
			}

			settings.maxSipMessageSize = settings.getInt(
					"maxsipmessagesize",
					settings.maxSipMessageSize);

			PhoneEngine.normalizeNumber = settings.getInt(
					"normalizenumber",
					PhoneEngine.normalizeNumber);

			settings.canCloseAudioLine = settings
					.getInt(
							"cancloseaudioline",
							settings.canCloseAudioLine);

			settings.noStopRing = settings.getInt(
					"nostopring",
					settings.noStopRing);

			settings.stopRingBeforePlay = settings.getInt(
					"stopringbeforeplay",
					settings.stopRingBeforePlay);

			settings.singleAudioStream = settings.getInt(
					"singleaudiostream",
					settings.singleAudioStream);

			settings.forceSingleAudioStream = settings.getInt(
					"forcesingleautiostream",
					settings.forceSingleAudioStream);

			settings.strictAudioCheck = settings.getInt(
					"strictaudiocheck",
					settings.strictAudioCheck);

			settings.jsAsyncSend = settings.getInt(
					"jsasyncsend",
					settings.jsAsyncSend);

			settings.separateAudioPlayerForEp = settings.getInt(
					"separateaudioplayerforep",
					settings.separateAudioPlayerForEp);

			settings.dnsLookup = settings.getInt(
					"dnslookup",
					settings.dnsLookup);

			settings.saveDnsResults = settings.getInt(
					"savednsresults",
					settings.saveDnsResults);

			settings.waitForClose = settings.getInt(
					"waitforclose",
					settings.waitForClose);

			settings.tlsPolicy = settings.getInt(
					"tlspolicy",
					settings.tlsPolicy);

			settings.tlsContext = settings.getString(
					"tlscontext",
					settings.tlsContext);

			settings.sipDomain = settings.getString("sipdomain",
					settings.sipDomain);

			PhoneEngine.ssidVal = settings.getString("ssidval",
					PhoneEngine.ssidVal);

			settings.changeSpToRing = settings.getInt(
					"changesptoring",
					settings.changeSpToRing);

			settings.increasePriority = settings.getBoolean(
					"increasepriority",
					settings.increasePriority);

			PhoneEngine.offlineChat = settings.getInt(
					"offlinechat",
					PhoneEngine.offlineChat);
			
			PhoneEngine.offlineChatText = settings.getString(
					"offlinechat", PhoneEngine.offlineChatText).trim();

			PhoneEngine.base64Chat = settings.getInt(
					"base64chat", PhoneEngine.base64Chat);

			String sendEarlyMediaValue = settings.getString("sendearlymedia", "");

			// "true" gives 5 and "false" gives 2. Otherwise a number 0 or above is used, with
			// positive values shifted up by 3, so 1 gives 4 and 2 gives 5. The earlymedia key is
			// read only in this branch and overrides the result.
			if (sendEarlyMediaValue.equals("true")) {
				settings.sendEarlyMedia = 5;
			} else if (sendEarlyMediaValue.equals("false")) {
				settings.sendEarlyMedia = 2;
			} else {
				int sendEarlyMedia = settings.getInt(
						"sendearlymedia", -1);

				if (sendEarlyMedia >= 0) {

					if (sendEarlyMedia > 0) {
						sendEarlyMedia += 3;
					}
					settings.sendEarlyMedia = sendEarlyMedia;
				}

				settings.sendEarlyMedia = settings.getInt(
						"earlymedia", settings.sendEarlyMedia);
			}
		} catch (Throwable e) {
			// Any throw inside the big block above skips every later read in it and marks the init
			// error as 3.
			settings.initError = 3;
			settings.logError(3, "init 0", e);
		}
	}

    /**
     * Applies configuration from PhoneEngine to a QuariVia. It fills in server, proxy, auto-call,
     * provisioning and username fields, and it also writes back into PhoneEngine statics and stored
     * settings.
     */





    private void applyServerSettings() {
        /* apply server settings */
        String tmp="";
        // step records how far the first block got, so the logged error shows which call failed.
        int step=0;
        try {
            step=1;

            // The return leaves the whole method, so with no phone none of the server settings
            // below are applied.
            if (phone==null) {
                step=2;
                settings.log(1,"ERROR, wp is null on init");
                return;
            }

            step=3;
            phone.InitJSObj();

            step=4;
            // Volume settings are loaded twice, once with true and once with false.
            phone.LoadVolumeSettings(true);
            phone.LoadVolumeSettings(false);

        }
        catch(Throwable e){
            settings.logError(3,"init 43434 ("+PhoneEngine.intToString(step)+")",e);

        }
        try {

            // With more than one server, auto-calling defaults to on; with exactly one, to off;
            // with none, it keeps its current value. A non-empty call key always beats autocall.
            if (settings.serverCount>0) {

                if (settings.serverCount>1) {
                    if (settings.getString("call","").length()>0) {
                        phone.auto_call=settings.getBoolean("call",true);
                    }
                    else {
                        phone.auto_call=settings.getBoolean("autocall",true);
                    }
                }
                else {
                    if (settings.getString("call","").length()>0) {
                        phone.auto_call=settings.getBoolean("call",false);
                    }
                    else {
                        phone.auto_call=settings.getBoolean("autocall",false);
                    }

                }

            }
            else {


                if (settings.getString("call","").length()>0) {
                    phone.auto_call=settings.getBoolean("call",phone.auto_call);
                }
                else {
                    phone.auto_call=settings.getBoolean("autocall",phone.auto_call);
                }

            }



        }
        catch(Throwable e){}


        try{
            /* set upper server */
            settings.upperServer=settings.getString("upperserver",settings.upperServer).toLowerCase().trim();
            PhoneEngine.upperServerDomain=settings.getString("upperserverdomain",PhoneEngine.upperServerDomain).toLowerCase().trim();
            PhoneEngine.upperProxy=settings.getString("upperproxy",PhoneEngine.upperProxy).toLowerCase().trim();

            settings.log(5,"EVENT, upper server set0 to "+settings.upperServer+" / "+PhoneEngine.upperServerDomain+" / "+PhoneEngine.upperProxy);


            //  add the upper servers to the domain list if it asks for them
            if (settings.upperServer.length()>0) {
                if (PhoneEngine.domainList.length()>0) {
                    if (PhoneEngine.domainList.indexOf(settings.upperServer)<0) {
                        if (PhoneEngine.domainList.indexOf("uppersrv")>=0) {
                            PhoneEngine.domainList=PhoneEngine.domainList+","+(settings.upperServer.toLowerCase())+",";
                        }
                    }
                }
            }
            if (PhoneEngine.upperServerDomain.length()>0) {
                if (PhoneEngine.domainList.length()>0) {
                    if (PhoneEngine.domainList.indexOf(PhoneEngine.upperServerDomain)<0) {
                        if (PhoneEngine.domainList.indexOf("uppersrv")>=0) {
                            PhoneEngine.domainList=PhoneEngine.domainList+","+(PhoneEngine.upperServerDomain.toLowerCase())+",";
                        }
                    }
                }
            }


            // The starting address comes from serveraddress_orig, then serveraddress, then
            // serveraddress_user, each tried when the previous is empty; the s63g45 key then
            // overrides with that as its default. One reserved short name expands to "voip." plus
            // the engine's domain.
            String serveraddr="";
            String serveraddr_user=settings.getString("serveraddress_user","").trim();
            String serveraddr_orig=settings.getString("serveraddress_orig",PhoneEngine.defaultServer).trim();
            if (serveraddr_orig.trim().length()<1) {
                serveraddr_orig=settings.getString("serveraddress",PhoneEngine.defaultServer).trim();
                if (serveraddr_orig.trim().length()<1) {
                    serveraddr_orig=serveraddr_user;
                }
            }
            tmp=settings.getString("s63g45",serveraddr_orig).trim();
            if (tmp.length()>0) {
                serveraddr=tmp;
                if (serveraddr.length()>0) {
                    if (serveraddr.equalsIgnoreCase("mizu")) {
                        serveraddr="voip."+settings.domain;
                    }
                }
            }


            phone.wrongserveraddress=false;
            // Known placeholder values are treated as no address: the address is cleared, the
            // phone is marked as wrongly configured and the status line says so.
            if (serveraddr.equalsIgnoreCase("YOURSIPDOMAIN.COM") || serveraddr.equalsIgnoreCase("serveraddress") ||
                serveraddr.equalsIgnoreCase("YOURSIPDOMAIN") || serveraddr.equalsIgnoreCase("mydomain.com") ||
                serveraddr.indexOf("ENTER ")==0 || serveraddr.indexOf("SERVERADDRESS")==0
            ) {
                phone.wrongserveraddress=true;
                serveraddr="";
                settings.log(1,"ERROR, the serveraddress is not configured");
                phone.SetStatusText("Serveraddress is not configured");
            }




            //  an address without a dot is resolved and marks the provisioning case
            boolean isProv=false;
            if (serveraddr_user.length()>0 && serveraddr_user.indexOf(".")<0) {
                isProv=true;
                settings.resolvedAddress=settings.resolveAddress(serveraddr_user);
            }
            else if (serveraddr.length()>0 && serveraddr.indexOf(".")<0) {
                isProv=true;
                settings.resolvedAddress=settings.resolveAddress(serveraddr);
            }
            else if (settings.upperServer.length()>0 && settings.upperServer.indexOf(".")<0 && PhoneEngine.upperLevel>0) {
                isProv=true;
                settings.resolvedAddress=settings.resolveAddress(settings.upperServer);
            }
            else if (PhoneEngine.upperServerDomain.length()>0 && PhoneEngine.upperServerDomain.indexOf(".")<0 && PhoneEngine.upperLevel>0) {
                isProv=true;
                settings.resolvedAddress=settings.resolveAddress(PhoneEngine.upperServerDomain);
            }
            //  stored values
            else if (settings.getStoredString("serveraddress").length()>0 && settings.getStoredString("serveraddress").indexOf(".")<0) {
                isProv=true;
                settings.resolvedAddress=settings.resolveAddress(settings.getStoredString("serveraddress"));
            }
            else if (settings.getStoredString("upperserver").length()>0 && settings.getStoredString("upperserver").indexOf(".")<0 && PhoneEngine.upperLevel>0) {
                isProv=true;
                settings.resolvedAddress=settings.resolveAddress(settings.getStoredString("upperserver"));
            }
            else if (settings.getStoredString("upperserverdomain").length()>0 && settings.getStoredString("upperserverdomain").indexOf(".")<0
                    && PhoneEngine.upperLevel>0) {
                isProv=true;
                settings.resolvedAddress=settings.resolveAddress(settings.getStoredString("upperserverdomain"));
            }
            else if (serveraddr_user.length()>0) {
                settings.resolvedAddress=settings.resolveAddress(serveraddr_user);
            }
            else if (serveraddr.length()>0) {
                settings.resolvedAddress=settings.resolveAddress(serveraddr);
            }
            else if (settings.upperServer.length()>0) {
                settings.resolvedAddress=settings.resolveAddress(settings.upperServer);
            }
            else if (PhoneEngine.upperServerDomain.length()>0) {
                settings.resolvedAddress=settings.resolveAddress(PhoneEngine.upperServerDomain);
            }


            // An empty or dotless address is replaced by the user's address when that has a dot
            // past its first character.
            if (serveraddr.length()<1 || serveraddr.indexOf(".")<0) {
                if (serveraddr_user.length()>0 && serveraddr_user.indexOf(".")>0) {
                    serveraddr=serveraddr_user;
                }
            }
            // A call domain replaces the address when the user's server is not to be used, or when
            // no address is left.
            if (PhoneEngine.callDomain.length()>0 && (settings.useUserServer==false || serveraddr.length()<1)) {
                serveraddr=PhoneEngine.callDomain;
            }

            // The default server is the last fallback and is only taken when it has a dot past its
            // first character.
            if (serveraddr.length()<1 || serveraddr.indexOf(".")<0) {
                //  fall back to the default server address
                if (PhoneEngine.defaultServer.length()>0 && PhoneEngine.defaultServer.indexOf(".")>0) {
                    serveraddr=PhoneEngine.defaultServer;
                }
            }

            // With a provisioning server and upperLevel above 0, an upper server without a dot
            // past its first character is replaced by the upper server domain when that has one,
            // else by the fallback server, but only when upperLevel is above 1.
            if (settings.provisionServer.length()>0) {
                if (PhoneEngine.upperLevel>0) {
                    if (settings.upperServer.length()<1 || settings.upperServer.indexOf(".")<1) {
                        if (PhoneEngine.upperServerDomain.length()>0 && PhoneEngine.upperServerDomain.indexOf(".")>0) {
                            settings.upperServer=PhoneEngine.upperServerDomain;
                            settings.log(5,"EVENT, upper server set1 to "+settings.upperServer);
                        }
                        else if (settings.upperServer.length()<1 || settings.upperServer.indexOf(".")<1) {
                            if (PhoneEngine.fallbackServer.length()>0 && PhoneEngine.fallbackServer.indexOf(".")>0) {
                                if (PhoneEngine.upperLevel>1) {
                                    settings.upperServer=PhoneEngine.fallbackServer;
                                    settings.log(5,"EVENT, upper server set2 to "+settings.upperServer);
                                }
                            }
                        }
                    }
                }
            }


            // auto-prov
            settings.autoProvResult=0;
            // Result codes: 1 means check, 3 and 4 mean provision at once, 2 is 3 with a
            // provisioning server set. Example: level 1 with isProv and a dotless address gives 4,
            // which calls provision with the immediate flags.
            if (PhoneEngine.autoProvLevel>0) {
                if (isProv || PhoneEngine.autoProvLevel>=2) {

                    settings.autoProvResult=1;

                    // Provisioning state 1 or noAutoProv keeps the result at 0, so nothing is
                    // provisioned.
                    if (PhoneEngine.noAutoProv==false && settings.provState!=1) {

                        if (serveraddr.length()<1 || serveraddr.indexOf(".")<0) {
                            settings.autoProvResult=4;
                        }
                        else if (PhoneEngine.autoProvLevel>=3) {
                            settings.autoProvResult=3;
                        }
                        else if (settings.provisionServer.length()>0 && PhoneEngine.upperLevel>1
                                && (settings.upperServer.length()<1 || settings.upperServer.indexOf(".")<0)) {
                            settings.autoProvResult=3;
                        }
                        else if (settings.resolvedAddress.length()>0) {
                            settings.lastOpCode=settings.getStoredString("lastopcode");
                            if (settings.lastOpCode.length()>0) {
                                // A resolved address that differs from the stored lastopcode
                                // forces provisioning; no stored opcode leaves the result at 1.
                                if (settings.resolvedAddress.equals(settings.lastOpCode)==false) {
                                    settings.autoProvResult=3;
                                }

                            }

                        }

                    }
                    else {
                        settings.autoProvResult=0;
                    }



                    if (settings.autoProvResult==3) {
                        if (settings.provisionServer.length()>0) {
                            settings.autoProvResult=2;
                        }
                    }

                    settings.log(5,"EVENT, autoprovisioning check "+PhoneEngine.intToString(PhoneEngine.autoProvLevel)+" "+PhoneEngine.intToString(settings.autoProvResult)+" "+serveraddr+" "+settings.upperServer);

                    if (settings.autoProvResult>=3) {

                        // A non-empty provisioning result replaces the server address and lowers a
                        // result above 1 to 1; an empty result leaves the address and only the
                        // immediate case logs an error.
                        settings.provision(settings.resolvedAddress,true,false,1);
                        if (settings.provisionResult.length()>0) {
                            if (settings.autoProvResult>1) {
                                settings.autoProvResult=1;
                            }
                            serveraddr=settings.provisionResult;
                            settings.log(5,"EVENT, upperserver after autoprovisioning a is: "+serveraddr);
                        }
                        else {
                            settings.log(1,"ERROR, autoprovisioning failed");
                            phone.SetStatusText("Autoprovisioning failed");

                            settings.log(5,"EVENT, upperserver after autoprovisioning b is: "+serveraddr);
                        }

                    }
                    else if (settings.autoProvResult>=1) {

                        settings.provision(settings.resolvedAddress,false,true,2);
                        if (settings.provisionResult.length()>0) {
                            if (settings.autoProvResult>1) {
                                settings.autoProvResult=1;
                            }
                            serveraddr=settings.provisionResult;
                            settings.log(5,"EVENT, upperserver after autoprovisioning c is: "+serveraddr);
                        }
                        else {
                            settings.log(5,"EVENT, upperserver after autoprovisioning d is: "+serveraddr);
                        }
                    }

                }
            }


            // The placeholder check repeats after provisioning, because provision may have
            // returned one of those values.
            if (serveraddr.length()<1) {
                phone.wrongserveraddress=true;
            }
            else {
            if (serveraddr.equalsIgnoreCase("YOURSIPDOMAIN.COM") || serveraddr.equalsIgnoreCase("serveraddress") ||
                serveraddr.equalsIgnoreCase("YOURSIPDOMAIN") || serveraddr.equalsIgnoreCase("mydomain.com") ||
                serveraddr.indexOf("ENTER ")==0 || serveraddr.indexOf("SERVERADDRESS")==0
            ) {
                phone.wrongserveraddress=true;
                serveraddr="";
                settings.log(1,"ERROR, the serveraddress is not configured correctly");
                phone.SetStatusText("Serveraddress is not configured correctly");
            }
            }
            // The tunnel server is the last fallback for an empty or dotless address.
            if (serveraddr.length()<1 || serveraddr.indexOf(".")<0) {
                //  fall back to the tunnel server address
                if (settings.tunnelServer.length()>0 && settings.tunnelServer.indexOf(".")>0) {
                    serveraddr=settings.tunnelServer;
                    settings.log(5,"EVENT, set serveraddr after tunnel server addr: "+serveraddr);
                }
            }


            // An address containing the engine's domain raises prefix below 3 to 7, sets wsMode 2
            // and a register timeout of at least 40. An empty domain is found in every string by
            // indexOf, so this branch is then taken for any address.
            if (serveraddr.indexOf(settings.domain)>=0) {
                if (PhoneEngine.prefix<3) {
                    PhoneEngine.prefix=7;
                }
                PhoneEngine.wsMode=2;

                if (settings.registerTimeout<40) {
                    settings.registerTimeout=40;
                }

                settings.log(5,"EVENT,set iswsptrt1 to "+PhoneEngine.intToString(PhoneEngine.prefix));
            }
            else {
                // Leaving that domain restores the saved default only when prefix still holds 7
                // and the saved value is 0 or above.
                if (PhoneEngine.prefix==7) {
                    if (PhoneEngine.defaultWsPtrt>=0) {
                        //  restore the previous value
                        PhoneEngine.prefix=PhoneEngine.defaultWsPtrt;
                        settings.log(5,"EVENT,set iswsptrt2 to "+PhoneEngine.intToString(PhoneEngine.prefix));
                    }
                }
            }

            // The second key of each pair is read with the first result as default, so it wins
            // when both are set.
            PhoneEngine.gateway=settings.getString("gateway",PhoneEngine.gateway).trim();
            PhoneEngine.gateway=settings.getString("trough_serverdomainandport",PhoneEngine.gateway).trim();
            PhoneEngine.gatewayAddr=settings.getString("gatewayaddr",PhoneEngine.gatewayAddr).trim();
            PhoneEngine.gatewayAddr=settings.getString("trough_serveraddr",PhoneEngine.gatewayAddr).trim();
            PhoneEngine.proxyAddress=settings.getString("proxyaddress",PhoneEngine.proxyAddress).trim();
            // Proxy fallback order is proxyaddress, then sipproxy, then PhoneEngine.proxyAddress.
            phone.cfgproxyaddress=settings.getString("proxyaddress","").trim();
            if (phone.cfgproxyaddress.length()<1) {
                phone.cfgproxyaddress=settings.getString("sipproxy","").trim();
            }
            if (phone.cfgproxyaddress.length()<1) {
                phone.cfgproxyaddress=PhoneEngine.proxyAddress;
            }

            // The configured call target only fills an empty call field; a value already in the
            // field stays.
            if (PhoneEngine.callTo.length()>0) {
                if (phone.GetFieldCallto().length()<1) {
                    phone.SetFieldCallto(PhoneEngine.callTo,true);
                }
            }

            if (phone.cfgproxyaddress.length()>0) {
                // The configured proxy becomes the phone's proxy when there is no call domain, or
                // when it equals the engine's proxy ignoring case; origproxyaddress keeps a copy
                // of it.
                if (PhoneEngine.callDomain.length()<1 || phone.cfgproxyaddress.equalsIgnoreCase(PhoneEngine.proxyAddress)==true) {
                    phone.usr_proxydomainandport=phone.cfgproxyaddress;
                    phone.origproxyaddress=phone.usr_proxydomainandport;
                }
            }



            //  TLS: add the default port where none is given
            if (settings.proxyType==2) {

                if (phone.cfgproxyaddress.length()>0) {
                    if (phone.cfgproxyaddress.indexOf(':')<0) {
                        phone.cfgproxyaddress+=":5061";
                    }
                }

                if (phone.usr_proxydomainandport.length()>0) {
                    if (phone.usr_proxydomainandport.indexOf(':')<0) {
                        phone.usr_proxydomainandport+=":5061";
                    }
                }

                if (serveraddr.length()>0) {
                    if (serveraddr.indexOf(':')<0) {
                        if (phone.cfgproxyaddress.length()<1) {
                            serveraddr+=":5061";
                        }
                    }
                }

            }


            // An empty address leaves the server field unchanged, so a value typed in earlier is
            // not wiped.
            if (serveraddr.length()>0) {
                phone.SetFieldServer(serveraddr,true);
            }


            if (settings.usernameOverride.length()>0) {
                phone.SetFieldUsername(settings.usernameOverride);
            }

            //  clear stale cached usernames
            String username=settings.cleanName(settings.getString("username",""));
            String sipusername=settings.cleanName(settings.getString("sipusername",""));
            String oldusername=settings.getString("oldusername","");
            String oldsipusername=settings.getString("oldsipusername","");
            if (username.length()>0 && sipusername.length()>0) {
                if (username.equals(sipusername)==false) {
                    if (oldusername.length()>0 && oldsipusername.length()>0 && oldusername.equals(oldsipusername)) {
                        if (oldusername.equals(sipusername)) {
                            phone.PutToDebugLog(5,"EVENT,clear old cached sipusername "+sipusername);
                            username="";
                            settings.putString("sipusername","");
                            settings.putString("oldsipusername","");
                        }
                        else if (oldusername.equals(username)) {
                            phone.PutToDebugLog(5,"EVENT,clear old cached username "+username);
                            username="";
                            settings.putString("username","");
                            settings.putString("oldusername","");
                        }
                    }
                }
            }



            // Caller id name order: the callerid key with the field as default, then username,
            // then t47r41. The placeholder USERNAME is dropped when the stored password is
            // PASSWORD and no password was set.
            String orig_username=phone.GetFieldUsername();
            String callerid=settings.cleanName(settings.getString("callerid",orig_username));
            username=settings.cleanName(settings.getString("username",callerid));
            tmp=settings.getString("t47r41",username).trim();
            if (tmp.equals("USERNAME")==true && settings.getStoredString("password").equals("PASSWORD")==true && settings.passwordSet.length()<1) {
                tmp="";
            }
            phone.SetFieldUsername(tmp);
            String orig_authusername=phone.GetFieldAuthusername();
            // Auth name order: sipusername with the auth field as default, then authusername. A
            // placeholder falls back to the caller id name, then to empty, under the same password
            // condition.
            sipusername=settings.cleanName(settings.getString("sipusername",orig_authusername));
            username=settings.cleanName(settings.getString("authusername",sipusername));
            if (username.equals("USERNAME")) {
                if (settings.getStoredString("password").equals("PASSWORD")==true && settings.passwordSet.length()<1) {
                    username=tmp;
                }
            }
            if (username.equals("USERNAME")) {
                if (settings.getStoredString("password").equals("PASSWORD")==true && settings.passwordSet.length()<1) {
                    username="";
                }
            }
            //  a distinct caller id becomes the username, the old one the auth username
            if ((username.equals(tmp) || username.length()<1) && settings.getString("callerid",tmp).length()>0) {
                String callerid2=settings.cleanName(settings.getString("callerid",tmp));
                if (callerid2.equals(tmp)==false) {
                    username=tmp;
                    tmp=callerid2;
                    phone.SetFieldUsername(tmp);
                }
            }

            phone.SetFieldAuthusername(username);
            phone.PutToDebugLog(5,"EVENT,sipusername (auth) is "+username);
            phone.PutToDebugLog(5,"EVENT,username (callerid) is "+tmp);
            phone.PutToDebugLog(5,"EVENT,callto is "+PhoneEngine.callTo+" "+phone.GetFieldCallto());


            // The display name keeps the current field value when the key is absent.
            phone.SetFieldDisplayname(settings.getString("displayname",phone.GetFieldDisplayname()));

        }
        catch(Throwable e){
        }

    }

    /**
     * Copies configuration values into settings fields and static PhoneEngine fields, and shows or
     * hides two phone buttons. phone and settings start as null and are not set here. If either is
     * still null, each block fails at its first use and the error is swallowed.
     */


    private void applyConfig() {
        try {
            // The license is checked on every pass, but its dialogs only appear on the first run;
            // each is modal and waits for the user.
            phone.PutToDebugLog(5, "EVENT, " + settings.instanceTag + " trigger txr");
            settings.verifyLicense();
            if (settings.licenseResult == 1 && !again) {
                if (settings.licenseAbortState == 1) {
                    JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", "Invalid license", JOptionPane.ERROR_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(null, "License verification failed", "Invalid license", JOptionPane.ERROR_MESSAGE);
                }
            } else if (settings.licenseResult == 2 && !again) {
                JOptionPane.showMessageDialog(null, "Thank you. Your license key appears to be valid at first glance.", "License Activated Successfully", JOptionPane.INFORMATION_MESSAGE);

            }

            // defaultTunneling is worked out from currTunneledCall and useTunneling before both are
            // reread below, so the default for "usetunneling" comes from the state before this
            // call. The first test wins. If currTunneledCall is above 102 and tunneling is not
            // possible, the default is 0 even when useTunneling is 2 or more. Otherwise a prior
            // useTunneling of 3 gives 2, and 0 or 1 gives 1.
            int defaultTunneling = 1;
            if (settings.currTunneledCall > 102 && !PhoneEngine.tunnelingPossible()) {
                defaultTunneling = 0;
            } else if (PhoneEngine.useTunneling >= 2) {
                defaultTunneling = 2;
            }

            // Mode 1 reads the first non-empty of four encryption keys through toBool; mode 0
            // forces encryption off and mode 2 forces it on. Other modes leave it unchanged.
            if (settings.encryptionMode == 1) {
                String encryptValue = settings.getString("encrypt", "");

                if (encryptValue.length() < 1) {
                    encryptValue = settings.getString("encrypted", "");
                }

                if (encryptValue.length() < 1) {
                    encryptValue = settings.getString("useencryption", "");
                }

                if (encryptValue.length() < 1) {
                    encryptValue = settings.getString("use_encryption", "");
                }
                PhoneEngine.useEncryption = settings.toBool(encryptValue.toLowerCase().trim(), PhoneEngine.useEncryption);
            } else if (settings.encryptionMode == 0) {
                PhoneEngine.useEncryption = false;
            } else if (settings.encryptionMode == 2) {
                PhoneEngine.useEncryption = true;
            }

            // With encryption on and no tunnel address, the crypt level drops to 0 unless it is
            // already 5 or more.
            if (PhoneEngine.useEncryption && PhoneEngine.tunnelAddress.length() < 1 && PhoneEngine.cryptLevel < 5) {
                PhoneEngine.cryptLevel = 0;
            }

            settings.currTunneledCall = settings.getInt("currtunneledcall", settings.currTunneledCall);
            PhoneEngine.useTunneling = settings.getInt("usetunneling", defaultTunneling);

            // Tunneling mode 1 is turned off when there is no tunnel address, not everything
            // needed for transport 21 encrypted tunneling is present, and either the server field
            // or both username fields are empty. These fields were filled by applyServerSettings.
            if (PhoneEngine.useTunneling == 1 && (PhoneEngine.transportType != 21 || !PhoneEngine.useEncryption || settings.tunnelKey.length() < 1) && PhoneEngine.tunnelAddress.length() < 1
                    && (phone.GetFieldServer().length() < 1 || (phone.GetFieldAuthusername().length() < 1 && phone.GetFieldUsername().length() < 1))) {
                phone.PutToDebugLog(5, "EVENT,disable tunneling 1");
                PhoneEngine.useTunneling = 0;
            }
        } catch (Throwable e) {
        }
        try {
            // A server field containing the known server part raises protocol mode below 3 to 7,
            // sets signaling mode 2 and feature level to at least 40; otherwise mode 7 goes back
            // to its saved default when that is 0 or above.
            if (phone.GetFieldServer().indexOf(settings.knownServerPart) >= 0) {
                if (PhoneEngine.protocolMode < 3) {
                    PhoneEngine.protocolMode = 7;
                }

                PhoneEngine.signalingMode = 2;
                if (settings.featureLevel < 40) {
                    settings.featureLevel = 40;
                }
                settings.log(5, "EVENT,set iswsptrt3 to " + PhoneEngine.intToString(PhoneEngine.protocolMode));
            } else if (PhoneEngine.protocolMode == 7 && PhoneEngine.defaultProtocolMode >= 0) {
                PhoneEngine.protocolMode = PhoneEngine.defaultProtocolMode;
                settings.log(5, "EVENT,set iswsptrt4 to " + PhoneEngine.intToString(PhoneEngine.protocolMode));
            }

            // Security modes 3 to 5 set encryption mode 2, but useEncryption was already decided
            // above in this pass, so the new mode first takes effect on the next run of this
            // method.
            if (settings.getSecurityMode() == 3 || settings.getSecurityMode() == 4 || settings.getSecurityMode() == 5) {
                settings.encryptionMode = 2;
                PhoneEngine.cryptLevel = 0;
                settings.relayMode = 0;
            } else if (PhoneEngine.useEncryption && PhoneEngine.tunnelAddress.length() < 1) {
                settings.relayMode = 0;
                PhoneEngine.cryptLevel = 0;
            }

            settings.networkSpeed = settings.getInt("networkspeed", settings.networkSpeed);
            settings.networkSpeed = settings.getInt("cfgnetworkspeed", settings.networkSpeed);
            settings.cpuSpeed = settings.getInt("cpuspeed", settings.cpuSpeed);
            settings.cpuSpeed = settings.getInt("cfgcpuspeed", settings.cpuSpeed);
            settings.setQos = settings.getInt("setqos", settings.setQos);
        } catch (Throwable e) {
        }
        try {
            // Of the rule string from getNumberRewriteRules and the numrewriterules key, the
            // longer one is kept; with "a" and "a;b" the key's "a;b" wins.
            settings.numRewriteRules = settings.getNumberRewriteRules();
            String rewriteRules[] = new String[2];
            rewriteRules[0] = settings.numRewriteRules;
            rewriteRules[1] = settings.getString("numrewriterules", settings.numRewriteRules).trim();
            if (rewriteRules[1].length() > rewriteRules[0].length()) {
                settings.numRewriteRules = rewriteRules[1];
            }
            if (settings.numRewriteRules.length() > 0) {
                phone.PutToDebugLog(5, "EVENT, number rewrite rules: " + settings.numRewriteRules);
            }
        } catch (Throwable e) {
        }
        try {
            try {
                // The config key is preferred. Otherwise the value comes from a system property
                // when standalone, or from the phone's parameter; the literal text "null" from
                // either source means no header.
                String sipHeaders[] = new String[2];
                sipHeaders[0] = settings.getString("customsipheader", "").trim();
                if (sipHeaders[0].length() > 0) {
                    settings.customSipHeaders = settings.appendSipHeader(settings.customSipHeaders, sipHeaders[0]);
                } else {
                    sipHeaders[1] = phone.isStandalone ? System.getProperty("customsipheader", "null") : phone.getParameter("customsipheader") != null ? phone.getParameter("customsipheader") : "null";
                    if (sipHeaders[1] != null && !sipHeaders[1].equalsIgnoreCase("null")) {
                        settings.customSipHeaders = settings.appendSipHeader(settings.customSipHeaders, sipHeaders[1]);
                    }
                }
            } catch (Throwable e) {
            }
            settings.apiKey = settings.getString("apikey", settings.apiKey).trim();
            settings.serverApiKey = settings.getString("serverapikey", settings.serverApiKey).trim();
            settings.serverApiUrl = settings.getString("serverapiurl", settings.serverApiUrl).trim();
            settings.archive = settings.getString("archive", settings.archive).trim();
            // Unlike most keys, the HTTP server address and both STUN servers default to empty, so
            // an absent key clears them.
            PhoneEngine.httpServerAddress = settings.getString("httpserveraddress", "").trim();
            settings.bargeInHeader = settings.getString("bargeinheader", settings.bargeInHeader).trim();
            settings.wpNotificationPrefix = settings.getString("wpnotificationprefix", settings.wpNotificationPrefix).trim();
            settings.continousCallTo = settings.getString("continouscallto", "").trim();
            PhoneEngine.stunServer = settings.getString("stunserver", "").trim();
            PhoneEngine.stunServer2 = settings.getString("stunserver2", "").trim();
            PhoneEngine.remoteHttpPort = settings.getInt("remotehttpport", PhoneEngine.remoteHttpPort);
            PhoneEngine.remoteTunnelTlsPort = settings.getInt("remotetunneltlsport", PhoneEngine.remoteTunnelTlsPort);
            settings.udpTos = settings.getInt("udptos", settings.udpTos);
            settings.doAecFastManual = settings.getInt("doaec_fast_manual", settings.doAecFastManual);
            settings.sendReinviteOnNoAudio = settings.getInt("sendreinviteonnoaudio", settings.sendReinviteOnNoAudio);
            settings.stunIsNotOkCount = settings.getInt("stunisnotokcount", settings.stunIsNotOkCount);
            settings.stunIsNotOkCount2 = settings.getInt("stunisnotokcount2", settings.stunIsNotOkCount2);
            settings.stunIsNotOkCount3 = settings.getInt("stunisnotokcount3", settings.stunIsNotOkCount3);
            settings.vibrate = settings.getInt("vibrate", settings.vibrate);
            settings.allCallCount = settings.getInt("allcallcount", settings.allCallCount);
            settings.allSuccCallCount = settings.getInt("allsucccallcount", settings.allSuccCallCount);
            settings.lastCodecUsed = settings.getInt("lastcodecused", settings.lastCodecUsed);
            settings.audioDeviceHash = settings.getInt("audiodevicehash", settings.audioDeviceHash);
            settings.audioDeviceHash2 = settings.getInt("audiodevicehash2", settings.audioDeviceHash2);
            settings.statJitterStart = settings.getInt("stat_jitter_start", settings.statJitterStart);
            settings.statJitterAll = settings.getInt("stat_jitter_all", settings.statJitterAll);
            settings.exitMethod = settings.getInt("exitmethod", settings.exitMethod);
            PhoneEngine.fastExit = settings.getInt("fastexit", PhoneEngine.fastExit);
            PhoneEngine.systemExit = settings.getInt("systemexit", PhoneEngine.systemExit);
            settings.exitUrl = settings.getString("exiturl", settings.exitUrl).trim();
            PhoneEngine.knownDomain = settings.getString("knowndomain", PhoneEngine.knownDomain).trim();
            PhoneEngine.knownIp = settings.getString("knownip", PhoneEngine.knownIp).trim();
            settings.skipAudioDevFail = settings.getBoolean("skipaudiodevfail", settings.skipAudioDevFail);
            settings.remoteTcpTunnelingRPort = settings.getInt("remotetcptunnelingrport", settings.remoteTcpTunnelingRPort);
            // Video is only configured when supported and allowed by canUseVideo; otherwise every
            // video key is skipped.
            if (PhoneEngine.videoSupported && settings.canUseVideo()) {
                PhoneEngine.hasVideo = settings.getBoolean("has_video", PhoneEngine.hasVideo);
                PhoneEngine.videoSetting = settings.getInt("video", -1);
                int videoMode = settings.getInt("cfgvideo", -1);
                // derive the video mode from the older "video" setting when "cfgvideo" is not set
                if (videoMode < 0 && PhoneEngine.videoSetting >= 0) {
                    if (PhoneEngine.videoSetting < 1) {
                        videoMode = 2;
                    } else if (PhoneEngine.videoSetting == 1) {
                        videoMode = 6;
                    } else {
                        videoMode = 8;
                    }
                }

                // Any chosen mode first resets the baseline send, accept and auto-send values.
                // Modes 2 and 4 turn video off, 6 turns it on, 8 and 10 turn it on with stronger
                // auto values and a pending launch; 7 falls into the default here and is turned on
                // by the second switch below.
                if (videoMode >= 0) {
                    PhoneEngine.cfgVideo = videoMode;
                    settings.videoSendSdp = 1;
                    settings.videoAutoAccept = 6;
                    settings.videoAutoSend = 1;
                    settings.videoAutoSendOnRec = 5;
                    switch (videoMode) {
                        case 2:
                            PhoneEngine.videoSupported = false;
                            PhoneEngine.hasVideo = false;
                            break;

                        case 4:
                            PhoneEngine.hasVideo = false;
                            break;

                        case 6:
                            PhoneEngine.hasVideo = true;
                            break;

                        case 8:
                            PhoneEngine.hasVideo = true;
                            settings.videoSendSdp = 1;
                            settings.videoAutoAccept = 10;
                            settings.videoAutoSend = 2;
                            settings.videoAutoSendOnRec = 10;
                            settings.videoLaunched = false;
                            settings.videoInitTick = PhoneEngine.currentTimeMs();
                            settings.videoLastTick = 0L;
                            settings.videoInitPending = true;
                            break;

                        case 10:
                            PhoneEngine.hasVideo = true;
                            settings.videoSendSdp = 2;
                            settings.videoAutoAccept = 15;
                            settings.videoAutoSend = 2;
                            settings.videoAutoSendOnRec = 15;
                            settings.videoLaunched = false;
                            settings.videoInitTick = PhoneEngine.currentTimeMs();
                            settings.videoLastTick = 0L;
                            settings.videoInitPending = true;
                            break;

                        default:
                            PhoneEngine.hasVideo = false;
                            break;
                    }
                }
                // Mode values above 2 read the detailed keys even when video is off at this point,
                // so mode 3 or 7 still fills them.
                if (PhoneEngine.hasVideo || videoMode > 2) {
                    settings.videoTestMode = settings.getInt("video_testmode", settings.videoTestMode);
                    settings.videoSendSdp = settings.getInt("video_sendsdp", settings.videoSendSdp);
                    settings.videoAutoAccept = settings.getInt("video_autoaccept", settings.videoAutoAccept);
                    settings.videoAutoSendOnRec = settings.getInt("video_autosendonrec", settings.videoAutoSendOnRec);
                    settings.videoAutoSend = settings.getInt("video_autosend", settings.videoAutoSend);
                    settings.videoRecorderLaunchMode = settings.getInt("video_recorderlaunchmode", settings.videoRecorderLaunchMode);
                    settings.videoPlayerLaunchMode = settings.getInt("video_playerlaunchmode", settings.videoPlayerLaunchMode);
                    settings.videoDownloadMode = settings.getInt("video_downloadmode", settings.videoDownloadMode);
                    settings.videoH264Payload = settings.getInt("video_h264payload", settings.videoH264Payload);
                    settings.videoH263Payload = settings.getInt("video_h263payload", settings.videoH263Payload);
                    settings.videoMpeg4Payload = settings.getInt("video_mpeg4payload", settings.videoMpeg4Payload);
                    // The payload types used elsewhere are copied from the video payload keys just
                    // read.
                    settings.h264PayloadType = settings.videoH264Payload;
                    settings.h263PayloadType = settings.videoH263Payload;
                    settings.mpeg4PayloadType = settings.videoMpeg4Payload;
                    settings.videoProfile = settings.getInt("video_profile", settings.videoProfile);
                    settings.videoExitMethod = settings.getInt("video_exitmethod", settings.videoExitMethod);
                    settings.videoExitUrl = settings.getString("video_exiturl", settings.videoExitUrl).trim();
                    settings.videoMuxer = settings.getString("video_muxer", settings.videoMuxer);
                    settings.videoMlibDirPlay = settings.getString("video_mlibdirplay", settings.videoMlibDirPlay);
                    settings.videoMlibDirRec = settings.getString("video_mlibdirrec", settings.videoMlibDirRec);
                    settings.videoSdpFilePath = settings.getString("video_sdpfilepath", settings.videoSdpFilePath);
                    settings.videoSdpFileName = settings.getString("video_sdpfilename", settings.videoSdpFileName);
                    settings.videoVenc = settings.getString("video_venc", settings.videoVenc);
                    settings.videoCaching = settings.getInt("video_caching", settings.videoCaching);
                    settings.videoFps = settings.getInt("video_fps", settings.videoFps);
                    settings.videoLevel = settings.getInt("video_level", settings.videoLevel);
                    settings.videoVWidth = settings.getInt("video_vwidth", settings.videoVWidth);
                    settings.videoVHeight = settings.getInt("video_vheight", settings.videoVHeight);
                    settings.videoFWidth = settings.getInt("video_fwidth", settings.videoFWidth);
                    settings.videoFHeight = settings.getInt("video_fheight", settings.videoFHeight);
                    settings.videoBitrate = settings.getInt("video_bitrate", settings.videoBitrate);
                    settings.videoPayloadRewrite = settings.getInt("video_payloadrewrite", settings.videoPayloadRewrite);
                    settings.videoPayloadRewriteRtp = settings.getInt("video_payloadrewrite_rtp", settings.videoPayloadRewriteRtp);
                    settings.videoSeparateJvm = settings.getInt("video_separatejvm", settings.videoSeparateJvm);
                    settings.videoLiveCache = settings.getInt("video_livecache", settings.videoLiveCache);
                    settings.videoNetworkCache = settings.getInt("video_networkcache", settings.videoNetworkCache);
                    settings.videoNeedLocalPlayback = settings.getInt("video_needlocalplayback", settings.videoNeedLocalPlayback);
                    settings.videoSeparateLocalPlayback = settings.getInt("video_separatelocalplayback", settings.videoSeparateLocalPlayback);
                    settings.mvideLaunchType = settings.getInt("mvidelaunch_type", settings.mvideLaunchType);
                    settings.videoPort = settings.getInt("video_port", settings.videoPort);
                    settings.videoPlayerPort = settings.getInt("video_player_port", settings.videoPlayerPort);
                    settings.videoRecPort = settings.getInt("video_rec_port", settings.videoRecPort);
                    settings.videoScreenPort = settings.getInt("video_screen_port", settings.videoScreenPort);
                    settings.videoCodecUse = settings.getInt("video_codec_use", settings.videoCodecUse);
                    settings.profileLevelId = settings.getString("profilelevelid", settings.profileLevelId);
                    settings.sprop = settings.getString("sprop", settings.sprop);
                    settings.spropAlt = settings.getString("sprop", settings.spropAlt);

                    // A positive frame rate or level sets both sprop values to "d", replacing what
                    // the sprop key gave.
                    if (settings.videoFps > 0) {
                        settings.sprop = "d";
                        settings.spropAlt = "d";
                    }
                    if (settings.videoLevel > 0) {
                        settings.sprop = "d";
                        settings.spropAlt = "d";
                    }
                    settings.videoRecordParams = settings.getString("video_recordparams", settings.videoRecordParams);
                    settings.videoCodecParams = settings.getString("video_codecparams", settings.videoCodecParams);
                    settings.videoCodec = settings.getString("video_codec", settings.videoCodec);
                    settings.videoIp = settings.getString("video_ip", settings.videoIp);
                    settings.videoPlayerIp = settings.getString("video_player_ip", settings.videoPlayerIp);
                    settings.videoRecIp = settings.getString("video_rec_ip", settings.videoRecIp);
                    settings.videoScreenIp = settings.getString("video_screen_ip", settings.videoScreenIp);
                    settings.videoHtmlPageName = settings.getString("video_htmlpagename", settings.videoHtmlPageName);
                    settings.videoHtmlPageNameRec = settings.getString("video_htmlpagenamerec", settings.videoHtmlPageNameRec);
                    settings.videoHtmlPageMode = settings.getString("video_htmlpagemode", settings.videoHtmlPageMode);
                    settings.videoWebcamName = settings.getString("video_webcamname", settings.videoWebcamName);
                    // A non-empty webcam name is URL-encoded as UTF-8, so "My Cam" becomes
                    // "My+Cam".
                    if (settings.videoWebcamName.length() > 0) {
                        settings.videoWebcamName = URLEncoder.encode(settings.videoWebcamName, "UTF-8");
                    }
                    settings.videoMrl = settings.getString("video_mrl", settings.videoMrl);
                    settings.videoParam1 = settings.getString("video_param1", settings.videoParam1);
                    settings.videoParam2 = settings.getString("video_param2", settings.videoParam2);
                    settings.videoParam3 = settings.getString("video_param3", settings.videoParam3);
                    settings.videoParam4 = settings.getString("video_param4", settings.videoParam4);
                    settings.videoParam5 = settings.getString("video_param5", settings.videoParam5);
                    settings.videoParam6 = settings.getString("video_param6", settings.videoParam6);
                    settings.videoParam7 = settings.getString("video_param7", settings.videoParam7);
                    settings.videoParam8 = settings.getString("video_param8", settings.videoParam8);
                    settings.videoParam9 = settings.getString("video_param9", settings.videoParam9);
                    settings.videoAddParam1 = settings.getString("video_addparam1", settings.videoAddParam1);
                    settings.videoAddParam2 = settings.getString("video_addparam2", settings.videoAddParam2);
                    settings.videoAddParam3 = settings.getString("video_addparam3", settings.videoAddParam3);
                    settings.videoPlayerMrl = settings.getString("video_player_mrl", settings.videoPlayerMrl);
                    settings.videoPlayerParam1 = settings.getString("video_player_param1", settings.videoPlayerParam1);
                    settings.videoPlayerParam2 = settings.getString("video_player_param2", settings.videoPlayerParam2);
                    settings.videoPlayerParam3 = settings.getString("video_player_param3", settings.videoPlayerParam3);
                    settings.videoPlayerParam4 = settings.getString("video_player_param4", settings.videoPlayerParam4);
                    settings.videoPlayerParam5 = settings.getString("video_player_param5", settings.videoPlayerParam5);
                    settings.videoPlayerParam6 = settings.getString("video_player_param6", settings.videoPlayerParam6);
                    settings.videoPlayerParam7 = settings.getString("video_player_param7", settings.videoPlayerParam7);
                    settings.videoPlayerParam8 = settings.getString("video_player_param8", settings.videoPlayerParam8);
                    settings.videoPlayerParam9 = settings.getString("video_player_param9", settings.videoPlayerParam9);
                    settings.videoPlayerAddParam1 = settings.getString("video_player_addparam1", settings.videoPlayerAddParam1);
                    settings.videoPlayerAddParam2 = settings.getString("video_player_addparam2", settings.videoPlayerAddParam2);
                    settings.videoPlayerAddParam3 = settings.getString("video_player_addparam3", settings.videoPlayerAddParam3);
                    settings.videoRecMrl = settings.getString("video_rec_mrl", settings.videoRecMrl);
                    settings.videoRecParam1 = settings.getString("video_rec_param1", settings.videoRecParam1);
                    settings.videoRecParam2 = settings.getString("video_rec_param2", settings.videoRecParam2);
                    settings.videoRecParam3 = settings.getString("video_rec_param3", settings.videoRecParam3);
                    settings.videoRecParam4 = settings.getString("video_rec_param4", settings.videoRecParam4);
                    settings.videoRecParam5 = settings.getString("video_rec_param5", settings.videoRecParam5);
                    settings.videoRecParam6 = settings.getString("video_rec_param6", settings.videoRecParam6);
                    settings.videoRecParam7 = settings.getString("video_rec_param7", settings.videoRecParam7);
                    settings.videoRecParam8 = settings.getString("video_rec_param8", settings.videoRecParam8);
                    settings.videoRecParam9 = settings.getString("video_rec_param9", settings.videoRecParam9);
                    settings.videoRecAddParam1 = settings.getString("video_rec_addparam1", settings.videoRecAddParam1);
                    settings.videoRecAddParam2 = settings.getString("video_rec_addparam2", settings.videoRecAddParam2);
                    settings.videoRecAddParam3 = settings.getString("video_rec_addparam3", settings.videoRecAddParam3);
                    settings.videoScreenMrl = settings.getString("video_screen_mrl", settings.videoScreenMrl);
                    settings.videoScreenParam1 = settings.getString("video_screen_param1", settings.videoScreenParam1);
                    settings.videoScreenParam2 = settings.getString("video_screen_param2", settings.videoScreenParam2);
                    settings.videoScreenParam3 = settings.getString("video_screen_param3", settings.videoScreenParam3);
                    settings.videoScreenParam4 = settings.getString("video_screen_param4", settings.videoScreenParam4);
                    settings.videoScreenParam5 = settings.getString("video_screen_param5", settings.videoScreenParam5);
                    settings.videoScreenParam6 = settings.getString("video_screen_param6", settings.videoScreenParam6);
                    settings.videoScreenParam7 = settings.getString("video_screen_param7", settings.videoScreenParam7);
                    settings.videoScreenParam8 = settings.getString("video_screen_param8", settings.videoScreenParam8);
                    settings.videoScreenParam9 = settings.getString("video_screen_param9", settings.videoScreenParam9);
                    settings.videoScreenAddParam1 = settings.getString("video_screen_addparam1", settings.videoScreenAddParam1);
                    settings.videoScreenAddParam2 = settings.getString("video_screen_addparam2", settings.videoScreenAddParam2);
                    settings.videoScreenAddParam3 = settings.getString("video_screen_addparam3", settings.videoScreenAddParam3);
                    // The mode is applied a second time after the keys, so its decisions win over
                    // them: mode 10 forces accept and send-on-rec to 15, while mode 7 only raises
                    // lower values. Mode 8 is not repeated and keeps its first-switch values.
                    if (videoMode >= 0) {
                        switch (videoMode) {
                            case 2:
                                PhoneEngine.videoSupported = false;
                                PhoneEngine.hasVideo = false;
                                break;

                            case 4:
                                PhoneEngine.hasVideo = false;
                                break;

                            case 6:
                                PhoneEngine.hasVideo = true;
                                break;

                            case 7:
                                PhoneEngine.hasVideo = true;
                                if (settings.videoSendSdp < 1) {
                                    settings.videoSendSdp = 1;
                                }
                                if (settings.videoAutoAccept < 3) {
                                    settings.videoAutoAccept = 5;
                                }
                                if (settings.videoAutoSend < 2) {
                                    settings.videoAutoSend = 2;
                                }
                                if (settings.videoAutoSendOnRec < 10) {
                                    settings.videoAutoSendOnRec = 10;
                                }
                                settings.videoLaunched = false;
                                settings.videoInitTick = PhoneEngine.currentTimeMs();
                                settings.videoLastTick = 0L;
                                settings.videoInitPending = true;
                                break;

                            case 10:
                                PhoneEngine.hasVideo = true;
                                if (settings.videoSendSdp < 2) {
                                    settings.videoSendSdp = 2;
                                }
                                settings.videoAutoAccept = 15;
                                if (settings.videoAutoSend < 2) {
                                    settings.videoAutoSend = 2;
                                }
                                settings.videoAutoSendOnRec = 15;
                                settings.videoLaunched = false;
                                settings.videoInitTick = PhoneEngine.currentTimeMs();
                                settings.videoLastTick = 0L;
                                settings.videoInitPending = true;
                                break;
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }

        try {
            // Video ends off when support is missing, the feature level is below 40 or
            // videoAvailable says no; buttons 30 and 31 then follow. With video on, SDP sending
            // and either accept or auto-send get minimum values.
            if (!PhoneEngine.videoSupported) {
                PhoneEngine.hasVideo = false;
            }

            if (settings.featureLevel < 40) {
                PhoneEngine.hasVideo = false;
            }

            if (!settings.videoAvailable()) {
                PhoneEngine.hasVideo = false;
            }

            if (!PhoneEngine.hasVideo) {
                phone.jButton30.setEnabled(false);
                phone.jButton30.setVisible(false);
                phone.jButton31.setEnabled(false);
                phone.jButton31.setVisible(false);
            } else {
                phone.jButton30.setEnabled(true);
                phone.jButton30.setVisible(true);
                phone.jButton31.setEnabled(true);
                phone.jButton31.setVisible(true);
                if (settings.videoSendSdp < 1) {
                    settings.videoSendSdp = 1;
                }
                if (settings.videoAutoAccept < 1 && settings.videoAutoSend < 1) {
                    settings.videoAutoAccept = 5;
                    settings.videoAutoSend = 1;
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Copies PhoneEngine parameters and flags onto the QuariVia widgets. Each step has its own try
     * block, so one failing step does not stop the rest.
     */


    // applies the parameters and settings to the phone GUI at the end of initialization
    private void applySettings2() {
        try {
            PhoneEngine.appUrl = settings.getString("wphoneappurl", PhoneEngine.appUrl);
            settings.realm = settings.getString("realm", settings.realm);
            // The single-argument getString reads the md5 key; the literal MD5AUTH counts as no
            // digest. When a digest is present the password field is cleared instead of filled.
            settings.authMode = settings.getString("md5");
            if (settings.authMode.equalsIgnoreCase("MD5AUTH")) settings.authMode = "";
            settings.webToJs = settings.getString("webphonetojs", "webphonetojs");

            if (settings.authMode.length() > 0)
                phone.SetFieldPwd("");
            else {
                // Password order: the password key with the default password, then f83bgg63sp. The
                // placeholder pair is dropped, the value is decrypted when the encrypt level is
                // above 0, and an empty result keeps the field's current value.
                String password = settings.getString("password", settings.defaultPwd);
                password = settings.getString("f83bgg63sp", password).trim();
                if (password != null && password.equals("PASSWORD") && settings.getString("username").equals("USERNAME"))
                    password = "";
                if (password != null) password = password.trim();
                if (settings.encryptLevel > 0)
                    password = settings.decryptPassword(false, password);
                if (password == null || password.length() < 1)
                    password = phone.GetFieldPwd();
                phone.SetFieldPwd(password);
            }
        } catch (Throwable e) {
            ;
        }
        try {
            // Phone mode 1 is resolved by license: 2 when licensed, 3 when not.
            if (settings.phoneMode == 1) {
                if (settings.licensed)
                    settings.phoneMode = 2;
                else
                    settings.phoneMode = 3;
            }

            // Call target precedence, lowest to highest: current field, calltoOverride, then the
            // params callto, destination, to, nwn7a3plgt. Each getString gets the previous value as
            // its default, so a later name wins.
            String v = phone.GetFieldCallto();
            if (settings.calltoOverride.length() > 0)
                v = settings.calltoOverride;
            v = settings.getString("callto", v);
            v = settings.getString("destination", v);
            v = settings.getString("to", v);
            v = settings.getString("nwn7a3plgt", v);
            // The flag is set whenever the final value is non-empty, even when it only came from
            // the existing field.
            if (v.length() > 0) phone.hascalltosetting = true;
            phone.SetFieldCallto(v, true);

        } catch (Throwable e) {
            ;
        }
        try {
            // Read-only mode disables three buttons but does not hide them.
            if (settings.readOnly) {

                phone.button2.setEnabled(false);
                phone.jButton15.setEnabled(false);
                phone.jButton13.setEnabled(false);
            }
            // Compact mode shows buttons 14 and 15, hides the server, password, username and
            // display name inputs and clears the checkbox; full mode reverses most of that and
            // selects the checkbox.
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

        if (PhoneEngine.hideServer) {
            try {

                phone.label4.setVisible(false);
                phone.field_server.setVisible(false);

            } catch (Throwable e) {
                ;
            }
        }
        // Hiding the login also hides the server field and the checkbox.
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


            // Button mode 0 hides button 17; other modes leave it.
            if (settings.buttonMode == 0) {
                phone.jButton17.setVisible(false);
            }

        } catch (Throwable e) {
            ;
        }

        // volume and other components
        try {
            // Phone mode 0 hides every volume control; mode 3 hides sliders 1 and 2 and keeps 3, 4
            // and the icon buttons; other modes hide sliders 3 and 4 and the icon buttons.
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
                if (settings.iconLevel >= 2 && PhoneEngine.guiEnabled) {
                    try {
                        // A missing image resource makes getResource return null, and building the
                        // icon then throws into the catch, which hides both icon buttons.
                        ClassLoader classLoader = phone.getClass().getClassLoader();
                        URL imageURL = classLoader.getResource("quarivia/speaker.jpg");
                        URL imageURL2 = classLoader.getResource("quarivia/micro.jpg");
                        ImageIcon i = new ImageIcon(imageURL);
                        phone.jButton26.setIcon(i);
                        i = new ImageIcon(imageURL2);
                        phone.jButton27.setIcon(i);

                    } catch (Throwable t) {
                        settings.logError(4, "phone.icons", t);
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

            // Platforms 0 to 3 hide buttons 15 and 13; platforms 4 and 5 relabel button 13 as
            // "SMS"; -1 and values above 5 leave both.
            if (PhoneEngine.platform != -1 && PhoneEngine.platform < 4) {
                phone.jButton15.setVisible(false);
                phone.jButton13.setVisible(false);
            } else if (PhoneEngine.platform == 4 || PhoneEngine.platform == 5) {
                phone.jButton13.setText("SMS");
            }
            if (settings.minLevel < 2) {
                phone.jButton14.setVisible(false);
                phone.button2.setVisible(false);
            }
            // The logo button is shown only when a logo is enabled, the GUI is on and the image
            // loads; any failure hides it.
            if (settings.hasLogo && PhoneEngine.guiEnabled) {
                try {
                    URL imageURL = phone.getClass().getClassLoader().getResource("quarivia/logo.jpg");
                    ImageIcon i = new ImageIcon(imageURL);
                    phone.jButton28.setIcon(i);
                    phone.jButton28.setVisible(true);
                } catch (Throwable t) {
                    settings.logError(4, "phone.logo", t);
                    phone.jButton28.setVisible(false);
                }
            } else phone.jButton28.setVisible(false);


        } catch (Throwable e) {
            ;
        }//ignore
        // set volume
        try {
            // Each slider value goes through adjustVolume, with true for sliders 1 and 3 and false
            // for 2 and 4.
            phone.jSlider1.setValue(settings.adjustVolume(true, phone.jSlider1.getValue()));
            phone.jSlider2.setValue(settings.adjustVolume(false, phone.jSlider2.getValue()));
            phone.jSlider3.setValue(settings.adjustVolume(true, phone.jSlider3.getValue()));
            phone.jSlider4.setValue(settings.adjustVolume(false, phone.jSlider4.getValue()));
        } catch (Throwable e) {
            settings.logError(2, "phone.setvol", e);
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
            // A forced server replaces the field unless the server is locked and the field already
            // has a value, then disables editing. The default server is applied last, only into a
            // field that is still empty.
            if (PhoneEngine.forcedServer.length() > 0) {
                if (!settings.serverLocked || phone.GetFieldServer().length() < 1) {
                    phone.SetFieldServer(PhoneEngine.forcedServer, true);
                    phone.field_server.setEnabled(false);
                }
            }
            // A forced user fills both username fields and locks them.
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
            if (PhoneEngine.defaultServer.length() > 0 && phone.GetFieldServer().length() < 1) {
                phone.SetFieldServer(PhoneEngine.defaultServer, true);
            }
        } catch (Throwable e) {
            ;
        }
        // show logFrame first
        if (settings.logLevel > 2 && PhoneEngine.logVisible && phone.logframe != null && !again)
            try {
                phone.logframe.setVisible(true);
            } catch (Throwable e) {
            }
        // load listeners to timer
        try {
            // runtimerdone marks progress: 1 before the timer and 2 after it, so a value of 1
            // means the timer start threw. The Swing timer fires every 100 ms on the event thread
            // and is started only on the first run.
            phone.runtimerdone = 1;
            if (!again) new Timer(100, new TimerTickListener(phone)).start();
            phone.runtimerdone = 2;

            // translation
            if (PhoneEngine.guiEnabled) phone.TranslateGUI();

        } catch (Throwable e) {
            ;
        }
        try {
            phone.PutToDebugLog(3, "EVENT," + PhoneEngine.version + " init finished2");
            // Setting modulestatus to 2 makes loadParameters return early if it is called again.
            phone.modulestatus = 2;

        } catch (Throwable e) {
            settings.logError(2, "phone.autoactions", e);
        }
    }

    // The codec and look stage is written in PhoneConfigurator over the same two fields.
    private void applySettings3() {
        // A new configurator is built on every call and given both references before its stage
        // runs, so it always works on this object's current phone and settings.
        PhoneConfigurator configurator = new PhoneConfigurator();
        configurator.phone = phone;
        configurator.settings = settings;
        configurator.applySettings3();
    }
}
