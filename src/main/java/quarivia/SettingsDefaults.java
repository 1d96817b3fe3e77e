/*
 * Fills the engine's configuration with fixed built-in values. Most of them are static fields on
 * PhoneEngine, and a few are fields of the instance held in core. applyDefaults and setDefaults
 * perform the same writes, and calling them again resets every listed field to the same values.
 */
package quarivia;

public class SettingsDefaults {
    PhoneEngine core = null;

    private static boolean initialized = false;

    public SettingsDefaults() {
        // core comes from the running engine, so it is null if no engine instance exists yet.
        core = PhoneEngine.getInstance();
    }

    public SettingsDefaults(PhoneEngine engine) {
        core = engine;
    }

    public void applyDefaults() {
        setDefaults();
    }

    /**
     * Writes to core: the engine given to the constructor, or the running engine
     * (PhoneEngine.getInstance()) when none is given.
     */
    public void setDefaults() {
        // the token picked by level is overwritten right after
        if (PhoneEngine.settingsVersion < 1) {
            PhoneEngine.buildToken = "w9an1klpegh74azno5dwbgt";
        }
        else if (PhoneEngine.settingsVersion < 2) {
            PhoneEngine.buildToken = "h2b1a9hnqx7gj3ppkqn6j";
        }
        PhoneEngine.buildToken = "h39idbfqw7116ghh";
        // This is the first write through core. With a null core it throws after the static fields
        // above are already set.
        core.defaultLogLevel = 5;
        PhoneEngine.autoAnswer = false;
        PhoneEngine.transportType = 0;
        PhoneEngine.useTls = false;
        PhoneEngine.registerMode = 2;
        PhoneEngine.encryptedConfig = "encrypted__6__EC4WFgNYKgYbGA4hSEk7HhxUHBRPcUQHBT1dGh0CDzYPXUBSPx4aAg4rWQs+GB0dRwVRM1ZOCyRREgFeCzYCWQJZPwBCQlB6D0loX0FWWg==";
        PhoneEngine.registerRetries = 10;
        PhoneEngine.maxLines = 3;
        PhoneEngine.autoRecord = false;
        PhoneEngine.hideSettings = false;
        PhoneEngine.hideDialpad = false;
        PhoneEngine.hideLog = false;
        PhoneEngine.codecPriority = 4;
        PhoneEngine.displayMode = 4;
        PhoneEngine.dtmfMode = 2;
        core.jitterBufferSize = 40;
        // After this is set to 3, a later call skips both version branches. buildToken ends with
        // the same value either way.
        PhoneEngine.settingsVersion = 3;
        PhoneEngine.buildYear = 2020;
        PhoneEngine.buildMonth = 5;
        PhoneEngine.buildDay = 24;
        PhoneEngine.expiryYear = 2020;
        PhoneEngine.expiryMonth = 7;
        PhoneEngine.expiryDay = -1;
        PhoneEngine.natMode = 2;
        PhoneEngine.stunMode = 1;
        PhoneEngine.enablePresence = 1;
        PhoneEngine.enableChat = true;
        PhoneEngine.chatMode = 1;
        PhoneEngine.voicemailMode = 1;
        PhoneEngine.forwardMode = 1;
        PhoneEngine.conferenceMode = 2;
        PhoneEngine.enableTransfer = true;
        PhoneEngine.transferMode = 1;
        PhoneEngine.holdMode = 1;
        PhoneEngine.muteMode = 2;
        core.audioEnabled = true;
        core.audioDeviceMode = 2;
        PhoneEngine.aecMode = 2;
        core.agcMode = 2;
        PhoneEngine.denoiseMode = 1;
        PhoneEngine.vadMode = 1;
        PhoneEngine.plcMode = 1;
        PhoneEngine.ringtoneMode = 1;
        PhoneEngine.customRingtone = false;
        PhoneEngine.callHistoryMode = 1;
        PhoneEngine.maxCallDuration = -1;
        PhoneEngine.brandingHidden = false;
        PhoneEngine.licenseLocked = false;
        PhoneEngine.maxUsers = -1;
        PhoneEngine.buildDate = "2/11/2020 12:29:27";
        PhoneEngine.vendorWebsite = "www.vendor.example";
        PhoneEngine.serverAddressCaption = "VoIP server address (domain or IP:port)";
        PhoneEngine.vendorName = "ExampleVendor";
        PhoneEngine.buildHash = "6190565b7a4cc409c70e83fff7cc9739";
        PhoneEngine.configDate = "2/11/2020 12:29:27";
        PhoneEngine.licenseDate = "2/11/2020 12:29:27";
        PhoneEngine.buildNumber = 518;
    }
}
