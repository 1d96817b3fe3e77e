/*
 * The engine object shared by the window, the API server and the SIP parts through the static
 * instance. Settings are read with getString, which tries the API overrides, the command line, the
 * ini files, the page parameters and then the stored cfgSettings loaded by LoadSettingsFile.
 * putString changes a stored value and rewrites the whole settings file. Log lines go to the
 * trimmed logBuffer, the console, an optional file and the LogFrame, while API events go out
 * through sendNotification or wait in pollQueue. startSip builds the SipStack, registrar,
 * CallManager and SubsHandler; onSipRequest, onStrayResponse and onSipTick use them without null
 * checks, so they rely on startSip having run.
 */
package quarivia;

import java.io.File;
import java.net.InetAddress;
import java.util.Hashtable;

/**
 * The engine and settings object: holds the parameters, the stored settings, the log and the
 * parts that talk to the VoIP server. One instance serves the window and the API server.
 */
public class PhoneEngine {
    String acceptHeader = "";
    int acceptHoldChange = 0;
    int acceptSrvExpire = 0;
    String acceptText = "";
    int ackForAuthRequest = 0;
    int addContactToRoute = 0;
    int aec = 0;
    int aecCalculated = 0;
    int aecFast = 0;
    int aecFilterLength = 0;
    int aecNative = 0;
    int aecForced = 0;
    static int aecMode = 0;
    int aecOrig = 0;
    String aecorigt = "";
    int aecRecBuffCount = 0;
    int aecSetting = 0;
    int aecVolume = 0;
    int agc = 0;
    int agcFast = 0;
    int agcMode = 0;
    int agcOrig = 0;
    int agcSetting = 0;
    int agcVal = 0;
    int allCallCount = 0;
    static int allowCallRedirect = 0;
    int allowEcho = 0;
    String allowEventsHeader = "";
    boolean allowHttpUserInteraction = false;
    String allowList = "";
    int allowRecall = 0;
    int allowRecordRouteComma = 0;
    int allowReplace = 0;
    int allowRuntimeCodecChange = 0;
    int allowShortPackets = 0;
    static boolean allowSimpleUdpEncrypt = false;
    boolean allowTransferNotConnectedCalls = false;
    int allowVendorServices = 0;
    int allSuccCallCount = 0;
    static String alternateLocalPorts = "";
    int altExternPublicIp = 0;
    String altUserDir = "";
    static int alwaysAllowLowCodec = 0;
    /**
     * The default connect port; applyApiPorts replaces it when wpapiConnectPort is greater than 0.
     */
    int apiConnectPort = 18421;
    String apiKey = "";
    /**
     * The TCP listen port that applyApiPorts falls back to when wpapiListenPort is 0 and no
     * remote, UDP or TLS API port is set.
     */
    int apiListenPort = 18422;
    int apiPort = 18422;
    static int apiServiceMode = 0;
    /**
     * Set to 1 by startApiServer once the listeners are open, and back to 0 by the stop thread of
     * stopPhone.
     */
    int apiState = 0;
    String appDir = "";
    static String appUrl = "";
    int aqTest = 0;
    String archive = "";
    static int askForWhitelist = 0;
    int aSpeakerMode = 0;
    int asyncAudioOpen = 0;
    int audioBufferLength = 0;
    int audioDeviceHash = 0;
    int audioDeviceHash2 = 0;
    String audioDeviceIn = "";
    int audioDeviceMode = 0;
    String audioDeviceOut = "";
    String audioDeviceRing = "";
    boolean audioEnabled = false;
    int audioPlayer = 0;
    int audioPlayThread = 0;
    int audioPlayThread2 = 0;
    int audioRecorder = 0;
    int audioRecThread = 0;
    String authMode = "";
    int authType = 0;
    boolean autoAccept = false;
    String autoAcceptSipHeader = "";
    static boolean autoAnswer = false;
    boolean autoApiPort = false;
    int autoCfgSave = 0;
    int autoHold = 0;
    int autoIgnore = 0;
    int autoMute = 0;
    static int autoProvisioning = 0;
    static int autoProvLevel = 0;
    int autoProvResult = 0;
    static boolean autoRecord = false;
    /**
     * When greater than 0, startSip registers on its own thread, provided the server, user and a
     * password or md5 are known.
     */
    int autoRegister = 0;
    boolean autoServerSelect = false;
    static boolean autoTransportDetect = false;
    static boolean autoTransportHttp = false;
    boolean autoTransportProxyConnect = false;
    boolean autoTransportRemoteProxyConnect = false;
    boolean autoTransportRemoteTunnel = false;
    boolean autoTransportTcpDirect = false;
    boolean autoTransportTcpDirect2 = false;
    boolean autoTransportTcpProxy = false;
    boolean autoTransportTcpProxySocks = false;
    boolean autoTransportTcpRemoteProxySocks = false;
    boolean autoTransportTls = false;
    boolean autoTransportUdp = false;
    static long autoUnregister = 0;
    int autoUseBluetooth = 0;
    static String backupServer = "";
    static String backupServerDomain = "";
    String bargeInHeader = "";
    static int base64Chat = 0;
    int beepOnConnect = 0;
    int beepOnIncoming = 0;
    int beepType = 0;
    int bindToLocalIp = 0;
    String blacklist = "";
    String blfUserList = "";
    static int brandId = 0;
    static boolean brandingHidden = false;
    static String brandName = "";
    long browserSessionTime = 0;
    static String buildDate = "";
    static int buildDay = 0;
    static String buildHash = "";
    static int buildMonth = 0;
    static int buildNumber = 0;
    static String buildToken = "";
    static int buildYear = 0;
    int buttonMode = 0;
    static String callDomain = "";
    int callerIdDisplay = 0;
    String callForwardAlways = "";
    String callForwardOnBusy = "";
    String callForwardOnNoAnswer = "";
    int callForwardOnNoAnswerTimeout = 0;
    String callForwardTimed = "";
    static int callHistoryMode = 0;
    /**
     * Null until startSip builds it.
     */
    CallManager callManager = null;
    int callReceiver = 0;
    int callRetryOnReject = 0;
    long callTimeout = 0;
    static String callTo = "";
    String calltoOverride = "";
    int canCloseAudioLine = 0;
    int canCreateMultipleTcpClients = 0;
    int canLoadG729 = 0;
    int canLoadGsm = 0;
    boolean canLogToFile = false;
    static boolean canOpenLogView = true;
    boolean canTransportSwitch = false;
    boolean canTryUdpDirectEp = false;
    /**
     * Written to the stored setting "cfgfileversion" by upgradeOldSettings.
     */
    int cfgFileVersion = 20;
    /**
     * Stored settings. putString and the lookups use lowercase keys, but LoadSettingsFile keeps
     * the keys exactly as they appear in the file, so a key written with capitals there is never
     * found.
     */
    java.util.Hashtable cfgSettings = null;
    static int cfgVideo = 0;
    boolean changeAudioDevImmediate = false;
    int changeCodecForConf = 0;
    int changeSpToRing = 0;
    static String charsetBytes = "";
    static String charsetMedia = "";
    static String charsetSip = "";
    static int chatMode = 0;
    int checkboxMode = 0;
    boolean checkHeadset = false;
    int checkIfSdpReceived = 0;
    int checkLastSdpConnect = 0;
    int checkMultiARecords = 0;
    int checkNativeCall = 0;
    int checkSrvRecords = 0;
    int checkSubscriptionState = 0;
    int checkSystemHttpProxy = 0;
    int checkViaAddress = 0;
    static int checkVolumeLevel = 0;
    static int checkVolumeSettings = 0;
    int ciscoTest = 0;
    int clearCredentialsOnUnreg = 0;
    static boolean clearLogOnApi = false;
    /**
     * Created on the first putCmdParam; a null map simply counts as empty in lookup.
     */
    java.util.Hashtable<String, String> cmdParams = null;
    int codecFlag = 0;
    int codecFrameCount = 0;
    static int codecPriority = 0;
    boolean codecRetry = false;
    static int conferenceMode = 0;
    static String configDate = "";
    /**
     * An empty name means quarivia.cfg; a relative name is placed in userDir (see settingsFile).
     */
    String configFileName = "";
    String configFileNameEx = "";
    int configuredMediaEncryption = 0;
    int connectMode = 0;
    int contactAddress = 0;
    int contactAddressFailback = 0;
    int contactAddressTransport = 0;
    String continousCallTo = "";
    boolean cpuAlwaysPartialLock = false;
    boolean cpuPartialLock = false;
    int cpuSpeed = 0;
    static int cryptLevel = 0;
    int currTunneledCall = 0;
    static boolean customRingtone = false;
    String customSipHeaders = "";
    static boolean debug = false;
    String defaultCodec = "";
    boolean defaultCompact = false;
    /**
     * Copied into logLevel by the constructor after the defaults are applied.
     */
    int defaultLogLevel = 5;
    static int defaultProtocolMode = 0;
    String defaultPwd = "";
    static String defaultServer = "";
    /**
     * The address that recordings are uploaded to. When it is empty, recordingFinished does
     * nothing and uploadFiles without a url queues nothing.
     */
    String defaultUrl = "";
    static int defaultWsPtrt = 0;
    int defMute = 0;
    int defSetHolded = 0;
    int defSetMuted = 0;
    int denoise = 0;
    static int denoiseMode = 0;
    int denoiseOrig = 0;
    int denoiseSetting = 0;
    int denoiseVal = 0;
    static boolean desktopPlatform = false;
    int detectDtmf = 0;
    int detectLanPeers = 0;
    String deviceAddress = "";
    static boolean deviceSelect = false;
    static String directServerAddress = "";
    static String directServerDomain = "";
    static boolean disableAutoStart = false;
    int disableLocalhostQuery = 0;
    int disableNagle = 0;
    static int disableSameCall = 0;
    int disableWbForPstn = 0;
    int disableWbOnMac = 0;
    int disableWriteToDesktop = 0;
    int discCode = 0;
    int discMode = 0;
    int disconIncomingRefer = 0;
    int discOnTransfer = 0;
    boolean displayDisplayName = false;
    static int displayMode = 0;
    boolean displaySipUsername = false;
    String dndExceptions = "";
    int dnsCanFailover = 0;
    int dnsLookup = 0;
    int dnsRecordTimeout = 0;
    int dnsThreads = 0;
    int doAecFastManual = 0;
    String domain = "";
    static String domainList = "";
    String domainName = "";
    int doubleSendRtp = 0;
    static int dtmfMode = 0;
    int dtmfWait = 0;
    String email = "";
    static boolean embeddedMode = false;
    boolean enableAecOnMac = false;
    int enableAudioStreams = 0;
    static int enableBlf = 0;
    static boolean enableChat = false;
    int enableDirectCalls = 0;
    boolean enableIpv6 = false;
    int enableNoMicVoiceWarning = 0;
    static int enablePresence = 0;
    int enablePresenceSip = 0;
    static boolean enableTransfer = false;
    int encProxyMode = 0;
    static String encryptedConfig = "";
    static int encryptionMethod = 0;
    int encryptionMode = 0;
    static int encryptionSeries = 0;
    int encryptLevel = 0;
    int encTMode = 0;
    /**
     * Incremented once for each logError call, whatever its level.
     */
    int errorCount = 0;
    String exContactList = "";
    boolean exiting = false;
    int exitMethod = 0;
    String exitUrl = "";
    /**
     * A year or month below 1 means no expiry; a day below 1 means the last day of the month (see
     * licenseExpired).
     */
    static int expiryDay = 0;
    static int expiryMonth = 0;
    static int expiryYear = 0;
    int extCheckLocalIp = 0;
    boolean extendedUi = false;
    boolean extraEnabled = false;
    static String extraIniFileName = "quarivia_extra.ini";
    String extraRegisterAccounts = "";
    static String fallbackServer = "";
    String fallbackUrl = "";
    boolean fastEncrypt = false;
    static String fastEncryptKey = "";
    byte[] fastEncryptKeyData = null;
    static int fastExit = 0;
    int favorizeContactAddr = 0;
    String fawLocalIp = "";
    static String fcmClientId = "";
    static String fcmGateway = "";
    static int fcmSent = 0;
    int featureLevel = 0;
    java.util.Hashtable<String, String> fileParams = null;
    String fineTuneHistory = "";
    int fixedRemote = 0;
    static String fixedServerAddress = "";
    int focusAudio = 0;
    static String forcedCallto = "";
    static String forcedPwd = "";
    static String forcedServer = "";
    static String forcedUser = "";
    int forceGc = 0;
    int forceReregister = 0;
    int forceSingleAudioStream = 0;
    int forceWifi = 0;
    static int forwardMode = 0;
    static boolean fromExe = false;
    String ftpAddr = "";
    String ftpAutoProvisioning = "";
    String ftpContacts = "";
    int g729Level = 0;
    int g729Override = -1;
    int g729Status = 0;
    static String gateway = "";
    static String gatewayAddr = "";
    int geolocation = 0;
    int getSockLocalIp = 0;
    int gsmLevel = 0;
    int gsmOverride = -1;
    int gsmStatus = 0;
    static boolean guiEnabled = false;
    int h263PayloadType = 0;
    int h264PayloadType = 0;
    boolean handleAppletStop = false;
    boolean hasAudio = false;
    boolean hasButton1 = false;
    boolean hasButton18 = false;
    boolean hasButton19 = false;
    boolean hasButton23 = false;
    boolean hasButton25 = false;
    int hasCall = 0;
    boolean hasConference = false;
    boolean hasConnect = false;
    static boolean hasGui = false;
    boolean hasHold = false;
    boolean hasIncomingCallPopup = false;
    boolean hasLogo = false;
    boolean hasMute = false;
    boolean hasRedial = false;
    static boolean hasVideo = false;
    int hasVolume = 0;
    static int headerMode = 0;
    static String headerText = "";
    int hideAutoCalls = 0;
    static boolean hideDialpad = false;
    static boolean hideLog = false;
    boolean hideLogin = false;
    static boolean hideServer = false;
    static boolean hideSettings = false;
    boolean hideUsernamePwdInput = false;
    static int holdMode = 0;
    int holdOnTransfer = 0;
    int holdType = 0;
    int honorAirplane = 0;
    int honorDataSaver = 0;
    int honorDnd = 0;
    static boolean hostedMode = false;
    /**
     * The base address used by remoteFileUrl; when it is empty, no remote address is built.
     */
    String httpAddr = "";
    int httpContentLength = 0;
    int httpMode = 0;
    int httpRecStreaming = 0;
    static String httpServerAddress = "";
    long httpSessionTimeout = 0;
    /**
     * Copied into uploadMode before each batch of uploads.
     */
    int httpUploadMode = 0;
    int iconLevel = 0;
    int ilbcLevel = 0;
    int ilbcOverride = -1;
    static int ims3gp = 0;
    static int ims3gpMinPhoneLen = 0;
    int incCodecFrameCount = 0;
    int incCodecFrameCountHttp = 0;
    int incomingCallAlert = 0;
    boolean increasePriority = false;
    int incRtpPort = 0;
    static String iniFileName = "quarivia.ini";
    boolean initComplete = false;
    int initError = 0;
    static int instanceCount = 0;
    String instanceTag = "";
    int internalTransport = 0;
    int inverseTransfer = 0;
    long invisibleSince = 0;
    boolean invRecordRoute = false;
    static boolean isAndroid = false;
    int iswsptrt = 0;
    int iswsptrtdefault = 0;
    int jitterBufferSize = 0;
    int jitterSize = 0;
    int jsAsyncSend = 0;
    int jsEvents = 0;
    /**
     * In seconds; onSipTick multiplies it by 1000, and 0 turns the CRLF keep-alive off.
     */
    long keepAliveInterval = 0;
    int keepAliveType = 0;
    int keepDeviceAwakeInCall = 0;
    /**
     * Greater than 0 passes 1 to HttpFileUploader, otherwise 2 is passed.
     */
    int keepRecFiles = 0;
    static boolean keepSystemLocale = false;
    static String knownDomain = "";
    static String knownIp = "";
    String knownServerPart = "";
    long lastBrowserActivity = 0;
    int lastCodecUsed = 0;
    static int lastHasFcm = 0;
    String lastOpCode = "";
    long lastTime = 0;
    int licenseAbortState = 0;
    boolean licensed = false;
    static String licenseDate = "";
    static String licenseId = "";
    int licenseLevel = 0;
    static boolean licenseLocked = false;
    int licenseResult = 0;
    static boolean limitDefault = false;
    int limitMode = 0;
    static int LOAD_FAILED = 0;
    int loadContacts = 0;
    int localAddrFromSock = 0;
    /**
     * When empty, localAddress asks the system for the local host address instead.
     */
    String localIp = "";
    /**
     * Capped by log at about 300000 characters; LogFrame copies it when the window is built.
     */
    StringBuffer logBuffer = new StringBuffer();
    int logFileState = 0;
    int logLevel = 0;
    /**
     * The log file name is appended directly to this, so the path needs its trailing separator.
     * When it is empty, userDir is used.
     */
    String logPath = "";
    int logPolling = 0;
    static int logToConsole = 0;
    static boolean logVisible = false;
    boolean lookAndFeelEnabled = false;
    int lowLevel = 0;
    static long maxCallDuration = 0;
    int maxJitterPackets = 0;
    static int maxLines = 3;
    /**
     * 0 means no upper limit in applyLogLevel.
     */
    static int maxLogLevel = 0;
    long maxLogSize = 0;
    int maxSimCalls = 0;
    int maxSipMessageSize = 0;
    static int maxUsers = 0;
    int maxVoiceRecDiff = 0;
    /**
     * The last fallback for the "md5" login value in sipCredential.
     */
    String md5Credential = "";
    String mediaEncHext = "";
    int mediaEncryption = 0;
    long mediaTimeout = 0;
    long mediaTimeoutNotify = 0;
    int minLevel = 0;
    static int minLogLevel = 0;
    int mixVal = 0;
    int mpeg4PayloadType = 0;
    boolean multilineGui = false;
    int multipleRtp = 0;
    boolean mustConnect = false;
    static int muteMode = 0;
    int muteOnHold = 0;
    int mvideLaunchType = 0;
    static int natMode = 0;
    int natOpenPackets = 0;
    int natOpenPacketType = 0;
    boolean needUnregister = false;
    int networkSpeed = 0;
    int newDialogForRefer = 0;
    static boolean noAutoProv = false;
    static int normalizeNumber = 0;
    int noStopRing = 0;
    String numRewriteRules = "";
    String numRewriteRulesAdv = "";
    static int offlineChat = 0;
    static String offlineChatText = "";
    String oldFcmAccounts = "";
    static int operationMode = 0;
    int optimizeCodecOnConf = 0;
    int optionsAnswer = 0;
    int opusAutoBiw = 0;
    int opusBitrate = 0;
    int opusBw = 0;
    int opusChannels = 0;
    int opusComplexity = 0;
    int opusDtx = 0;
    String opusExt = "";
    int opusFec = 0;
    int opusLevel = 0;
    int opusLevel2 = 0;
    int opusLoss = 0;
    boolean opusOnMac32bit = false;
    int opusOverride = -1;
    int opusPayload = 0;
    int opusSampleRate = 0;
    int opusSwbLevel = 0;
    int opusSwbLevel2 = 0;
    int opusSwbOverride = -1;
    int opusSwbPayload = 0;
    int opusUwbLevel = 0;
    int opusUwbLevel2 = 0;
    int opusUwbOverride = -1;
    int opusUwbPayload = 0;
    int opusVbr = 0;
    int opusWbLevel = 0;
    int opusWbLevel2 = 0;
    int opusWbOverride = -1;
    int opusWbPayload = 0;
    static int p2pRtp = 0;
    static int p2pRtpEncrypt = 0;
    static int p2pSignaling = 0;
    static String packageName = "";
    /**
     * Page parameters from setParameter with sources other than 0, 1, 111 and 777; this comes
     * fourth in getString.
     */
    java.util.Hashtable<String, String> paramCache = null;
    /**
     * API parameters; these win over every other source in getString, and sipCredential treats
     * even an empty value here as set.
     */
    java.util.Hashtable<String, String> paramOverrides = null;
    boolean paramsLoaded = false;
    static String passPhrase = "";
    String passwordSet = "";
    int pastMaxCallCount = 0;
    int pcmaEncMode = 0;
    /**
     * Codec levels read by audioPayloadTypes; a level of 0 or below leaves the codec out.
     */
    int pcmaLevel = 0;
    int pcmaOverride = -1;
    int pcmuLevel = 0;
    int pcmuOverride = -1;
    /**
     * Pairs of "name,path," entries; pendingFiles reads the paths at the odd positions.
     */
    String pendingList = "";
    String pendingUpload = "";
    int phoneMode = 0;
    static int phoneType = 0;
    static int platform = -1;
    int playDisc = 0;
    int playDtmfSound = 0;
    int playRing = 0;
    boolean plc = false;
    boolean plcFinal = false;
    static int plcMode = 0;
    int plcOrig = 0;
    boolean plcSetting = false;
    int polling = 0;
    int pollingInitial = 0;
    boolean popupRequested = false;
    boolean prack = false;
    static String preconfigServerAddress = "";
    boolean preferUserSettings = false;
    static int prefix = 0;
    long presenceExpire = 0;
    String presenceStatus = "";
    String presenceUserList = "";
    static String product = "";
    static String productName = "QuariVia";
    String profileLevelId = "";
    String profileStatusText = "";
    static int protocolMode = 0;
    String provisionResult = "";
    String provisionServer = "";
    int provState = 0;
    int proximitySensor = 0;
    static String proxyAddress = "";
    String proxyPassword = "";
    int proxyType = 0;
    String proxyUsername = "";
    int ptime = 0;
    boolean pushInitialized = false;
    static int pushNotifications = 0;
    int pwdEncrypted = 0;
    int quariviaToJsMode = 0;
    int[] queueAvgTimes = null;
    String rDeviceId = "";
    boolean readOnly = false;
    String realm = "";
    int recAudioBuffers = 0;
    int recAudioMode = 0;
    int registerAttempts = 0;
    long registerInterval = 0;
    static int registerMode = 0;
    static int registerRetries = 0;
    int registerTimeout = 0;
    int rejectAction = 0;
    int rejectCallTo = 0;
    boolean rejectOnBusy = false;
    int rejectOnPhoneBusy = 0;
    String rejectText = "";
    int relayMode = 0;
    boolean releaseAfterWidebandCheck = false;
    boolean reloadOnStart = false;
    boolean reloadPush = false;
    static int remoteHttpPort = 0;
    String remoteProxyPassword = "";
    String remoteProxyUsername = "";
    int remoteTcpTunnelingRPort = 0;
    static int remoteTunnelTlsPort = 0;
    int reopenWithDifferentSampleRate = 0;
    int resetOnVersionChange = 0;
    /**
     * The result of the last resolveHost call.
     */
    String resolvedAddress = "";
    int ringInCall = 0;
    long ringTimeout = 0;
    /**
     * A sound file for startRing; when it is empty or fails to load, a generated tone is played.
     */
    String ringtone = "";
    /**
     * Below 1, startRing plays nothing.
     */
    static int ringtoneMode = 0;
    boolean rtcp = false;
    long rtpKeepAliveInterval = 0;
    int rtpPort = 0;
    int rtpStat = 0;
    static int rtpStun = 0;
    static int runService = 0;
    int saveDnsResults = 0;
    String savedPassword = "";
    int savedTransport = 0;
    static int scheduledWakeup = 0;
    static int scheduledWakeupStarted = 0;
    static boolean sdkMode = false;
    boolean searchForLocalAddress = false;
    int sendEarlyDtmf = 0;
    String sendEarlyDtmfText = "";
    int sendEarlyMedia = 0;
    boolean sendMac = false;
    int sendMediaFrom = 0;
    int sendMediaInTo = 0;
    int sendMediaLine = 0;
    int sendMediaOutTo = 0;
    String sendMediaToIp = "";
    int sendMediaType = 0;
    boolean sendRegistrationEvent = false;
    int sendReinviteOnNoAudio = 0;
    int sendRtpOnFailed = 0;
    boolean sendRtpOnMuted = false;
    static int sendSessionProgress = 0;
    String sendSipLine = "";
    int separateAudioPlayerForEp = 0;
    static int separateChatDiag = 0;
    static String serverAddress = "";
    static String serverAddressCaption = "";
    String serverApiKey = "";
    String serverApiUrl = "";
    int serverCount = 0;
    boolean serverLocked = false;
    static int serverType = 0;
    static String serviceClassName = "";
    static boolean serviceMode = false;
    int sessionCounter = 0;
    boolean sessionHandled = false;
    int setFinalCodec = 0;
    int setInstanceId = 0;
    int setQos = 0;
    int setRInstance = 0;
    int setRoutePath = 0;
    static int settingsVersion = 0;
    String shortUserDir = "";
    static boolean showExtras = false;
    static int showServerInput = 0;
    static boolean showSettingsButton = false;
    boolean showToasts = false;
    static int signalingMode = 0;
    int signalingPort = 0;
    int signalLevel = 0;
    int silenceSuppress = 0;
    int silenceSuppressFast = 0;
    int silenceSuppressForce = 0;
    static boolean silentUrlErrors = false;
    int singleAudioStream = 0;
    boolean singleInstance = false;
    String sipDomain = "";
    static String sipProto = "";
    boolean sipStarted = false;
    boolean skipAudioDevFail = false;
    static boolean skipDocParams = false;
    static int slowNetworkMode = 0;
    int speakerMode = 0;
    int speakerphoneOutput = 0;
    int speakerphonePlayer = 0;
    int speexLevel = 0;
    int speexLevel2 = 0;
    int speexOverride = -1;
    int speexUwbLevel = 0;
    int speexUwbLevel2 = 0;
    int speexUwbOverride = -1;
    int speexWbLevel = 0;
    int speexWbLevel2 = 0;
    int speexWbOverride = -1;
    String sprop = "";
    String spropAlt = "";
    int srvAllWeight = 0;
    static String ssidCode = "";
    static int ssidCodeMatched = 0;
    static String ssidVal = "";
    long stamp = 0;
    int startCount = 0;
    boolean startRecordingFirst = false;
    int startSipStack = 0;
    int statJitterAll = 0;
    int statJitterStart = 0;
    int stats = 0;
    boolean stereoMode = false;
    int stopRingBeforePlay = 0;
    /**
     * The folder for recordings; when it is empty, recordingPath uses userDir.
     */
    String storageDir = "";
    /**
     * Counts finished recordings; loadPendingList adds the stored count once, and clearPending
     * sets it back to 0.
     */
    int storedCount = 0;
    int strictAudioCheck = 0;
    boolean strictIp = false;
    int strictSrtp = 0;
    int stunIsNotOkCount = 0;
    int stunIsNotOkCount2 = 0;
    int stunIsNotOkCount3 = 0;
    static int stunMode = 0;
    static String stunServer = "";
    static String stunServer2 = "";
    boolean subsActive = false;
    int subscribeForTransfer = 0;
    static boolean subsEnabled = false;
    int subsErrCount = 0;
    int subsFailCount = 0;
    SubsHandler subsHandler = null;
    int subsIndex = 0;
    String subsLastResult = "";
    String subsLastServer = "";
    int subsLastTime = 0;
    String subsLastUser = "";
    int subsOkCount = 0;
    int subsPendingCount = 0;
    int subsRecvCount = 0;
    int subsResendCount = 0;
    int subsResetCount = 0;
    int subsRetries = 0;
    int subsSentCount = 0;
    int subsStartTime = 0;
    int subsState = 0;
    int subsTimeoutCount = 0;
    String supportList = "";
    int syncVoiceRec = 0;
    static int systemExit = 0;
    static String systemUsername = "";
    int tcpNoDelay = 0;
    String techPrefix = "";
    boolean terminating = false;
    static int textMessaging = 0;
    long timer = 0;
    long timer2 = 0;
    long timer2Period = 0;
    String tlsContext = "";
    int tlsPolicy = 0;
    String tlsVersion = "";
    int transferDelay = 0;
    static int transferMode = 0;
    int transferType = 0;
    int transferWithReplace = 0;
    int translateMode = 0;
    int transport = 0;
    static int transportType = 0;
    int trustLevel = 0;
    static String tunnelAddress = "";
    String tunnelKey = "";
    String tunnelServer = "";
    static String tunnelServerAddress = "";
    int udpConnect = 0;
    int udpPacketLoss1 = 0;
    int udpPacketLoss2 = 0;
    int udpReadTimeout = 0;
    int udpTos = 0;
    int uiLevel = 5;
    static int uiMode = 0;
    int unbindBeforeReregister = 0;
    static boolean unixService = false;
    boolean unlockPhone = false;
    static boolean unregisterOnStop = false;
    int uploadCounter = 0;
    int uploadMode = 0;
    int uploadRetry = 0;
    static int upnpNat = 0;
    static int upperLevel = 0;
    static String upperProxy = "";
    String upperServer = "";
    static String upperServerDomain = "";
    boolean useAudioDevicePlayback = false;
    boolean useAudioDeviceRecord = false;
    static int useCommDevice = 0;
    static boolean useEncryption = false;
    int useG729 = 0;
    int useGsm = 0;
    int useH261 = 0;
    int useH263 = 0;
    int useH264 = 0;
    int useHttpProxy = 0;
    int useIlbc = 0;
    int useLastRecvFrameCount = 0;
    int useMpeg1 = 0;
    int useMpeg2 = 0;
    int useMpeg4 = 0;
    int useNativeAudio = 0;
    int useOpus = 0;
    int useOpusSwb = 0;
    int useOpusUwb = 0;
    int useOpusWb = 0;
    int usePcma = 0;
    int usePcmu = 0;
    static String userAgent = "";
    /**
     * Set in the constructor to the .quarivia folder in the user's home, ending with the
     * separator, so file names are appended directly.
     */
    String userDir = "";
    int userDirType = 0;
    String usernameOverride = "";
    int useRoutingApi = 0;
    int useRport = 0;
    int userRejectDiscCode = 0;
    int useServerDomainForRefer = 0;
    int useSpeex = 0;
    int useSpeexUwb = 0;
    int useSpeexWb = 0;
    static int useStun = 0;
    int useTheora = 0;
    static boolean useTls = false;
    static int useTunneling = 0;
    boolean useUserServer = false;
    int useV8 = 0;
    int vad = 0;
    static int vadMode = 0;
    int vadStat = 0;
    long vadStatInterval = 0;
    String vcodec = "";
    static String vendorName = "";
    static String vendorWebsite = "";
    static boolean verboseNetLog = false;
    static String version = "";
    static int versionNumber = 518;
    int vibrate = 0;
    String videoAddParam1 = "";
    String videoAddParam2 = "";
    String videoAddParam3 = "";
    int videoAutoAccept = 0;
    int videoAutoSend = 0;
    int videoAutoSendOnRec = 0;
    int videoBandwidth = 0;
    int videoBitrate = 0;
    int videoCaching = 0;
    String videoCodec = "";
    String videoCodecParams = "";
    int videoCodecUse = 0;
    int videoDownloadMode = 0;
    int videoExitMethod = 0;
    String videoExitUrl = "";
    int videoFHeight = 0;
    int videoFps = 0;
    int videoFWidth = 0;
    int videoH263Payload = 0;
    int videoH264Payload = 0;
    int videoHeight = 0;
    String videoHtmlPageMode = "";
    String videoHtmlPageName = "";
    String videoHtmlPageNameRec = "";
    boolean videoInitPending = false;
    long videoInitTick = 0;
    String videoIp = "";
    long videoLastTick = 0;
    boolean videoLaunched = false;
    int videoLevel = 0;
    int videoLiveCache = 0;
    int videoMaxHeight = 0;
    int videoMaxWidth = 0;
    int videoMinHeight = 0;
    int videoMinWidth = 0;
    String videoMlibDirPlay = "";
    String videoMlibDirRec = "";
    int videoMpeg4Payload = 0;
    String videoMrl = "";
    String videoMuxer = "";
    int videoNeedLocalPlayback = 0;
    int videoNetworkCache = 0;
    String videoParam1 = "";
    String videoParam2 = "";
    String videoParam3 = "";
    String videoParam4 = "";
    String videoParam5 = "";
    String videoParam6 = "";
    String videoParam7 = "";
    String videoParam8 = "";
    String videoParam9 = "";
    int videoPayloadRewrite = 0;
    int videoPayloadRewriteRtp = 0;
    String videoPlayerAddParam1 = "";
    String videoPlayerAddParam2 = "";
    String videoPlayerAddParam3 = "";
    String videoPlayerIp = "";
    int videoPlayerLaunchMode = 0;
    String videoPlayerMrl = "";
    String videoPlayerParam1 = "";
    String videoPlayerParam2 = "";
    String videoPlayerParam3 = "";
    String videoPlayerParam4 = "";
    String videoPlayerParam5 = "";
    String videoPlayerParam6 = "";
    String videoPlayerParam7 = "";
    String videoPlayerParam8 = "";
    String videoPlayerParam9 = "";
    int videoPlayerPort = 0;
    int videoPort = 0;
    int videoProfile = 0;
    String videoRecAddParam1 = "";
    String videoRecAddParam2 = "";
    String videoRecAddParam3 = "";
    String videoRecIp = "";
    String videoRecMrl = "";
    int videoRecorderLaunchMode = 0;
    String videoRecordParams = "";
    String videoRecParam1 = "";
    String videoRecParam2 = "";
    String videoRecParam3 = "";
    String videoRecParam4 = "";
    String videoRecParam5 = "";
    String videoRecParam6 = "";
    String videoRecParam7 = "";
    String videoRecParam8 = "";
    String videoRecParam9 = "";
    int videoRecPort = 0;
    String videoScreenAddParam1 = "";
    String videoScreenAddParam2 = "";
    String videoScreenAddParam3 = "";
    String videoScreenIp = "";
    String videoScreenMrl = "";
    String videoScreenParam1 = "";
    String videoScreenParam2 = "";
    String videoScreenParam3 = "";
    String videoScreenParam4 = "";
    String videoScreenParam5 = "";
    String videoScreenParam6 = "";
    String videoScreenParam7 = "";
    String videoScreenParam8 = "";
    String videoScreenParam9 = "";
    int videoScreenPort = 0;
    String videoSdpFileName = "";
    String videoSdpFilePath = "";
    int videoSendSdp = 0;
    int videoSeparateJvm = 0;
    int videoSeparateLocalPlayback = 0;
    static int videoSetting = 0;
    static boolean videoSupported = false;
    int videoTestMode = 0;
    String videoVenc = "";
    int videoVHeight = 0;
    int videoVWidth = 0;
    String videoWebcamName = "";
    int videoWidth = 0;
    int voicemail = 0;
    int voicemailFailed = 0;
    static int voicemailMode = 0;
    static String voicemailNum = "";
    /**
     * Picks the recording name pattern in recordingPath: 1 the call-id, 2 the parties and then the
     * date, any other value the date and then the parties.
     */
    int voiceRecFilename = 0;
    /**
     * When empty, recordingPath uses "rec_".
     */
    String voiceRecFilenamePrefix = "";
    int voiceRecFormat = 0;
    String voiceRecFtpAddr = "";
    String voiceRecHttpAddr = "";
    /**
     * Set by voiceRecord when now is 0; a toggle (startstop 2) with no media reads it to decide
     * whether to start.
     */
    int voiceRecording = 0;
    int voiceRecordingBuff = 0;
    int voiceRecordingUploadSec = 0;
    int volumeIcons = 0;
    int waitForClose = 0;
    int waitForMediaEnch = 0;
    int waitForStun = 0;
    int waitForTransferNotify = 0;
    long waitForUnregister = 0;
    boolean wb = false;
    static boolean webPlatform = false;
    static String webrtcServerAddress = "";
    String webToJs = "";
    /** Origins (comma-separated, or *) of the web pages besides this machine's that may use the API server. */
    String wpapiAllowedOrigins = "";
    /**
     * applyApiPorts uses this to replace apiConnectPort when it is greater than 0.
     */
    int wpapiConnectPort = 0;
    String wpapiConnectToAddress = "";
    static int wpapiForceTls = 0;
    /**
     * When 0, applyApiPorts falls back to apiListenPort, unless a remote, UDP or TLS API port is
     * set.
     */
    int wpapiListenPort = 0;
    int wpapiListenPortTls = 0;
    int wpapiUdpListenPort = 0;
    String wpNotificationPrefix = "";
    int wrongPubRegDetected = 0;
    int wsLevel = 0;
    static int wsMode = 0;
    static int xdidChange = 0;
    String language = "";
    String uploadState = "";

    /**
     * The engine last constructed or attached; getInstance and the static log helpers read it.
     */
    static PhoneEngine instance = null;
    /**
     * The window; null until attach. log, saveSettingsFile and sipCredential each check it before
     * use.
     */
    QuariVia quarivia = null;
    WpApiServer apiServer = null;
    static String platformName = "";
    long lastApiTime = 0;
    /**
     * The TCP, TLS and UDP ports and the remote address below are computed by applyApiPorts for
     * WpApiServer.
     */
    int apiTcpPort = 0;
    int apiTlsPort = 0;
    int apiUdpPort = 0;
    String apiRemoteAddress = "";
    /**
     * Mirrors logLevel after each applyLogLevel.
     */
    int debugLevel = 5;
    /**
     * Host name to numeric address. Only successful lookups are cached, and an entry is dropped
     * only by resolveHost with force.
     */
    java.util.Hashtable resolvedHosts = new java.util.Hashtable();
    /**
     * Opened lazily by writeLogLine in append mode with auto-flush.
     */
    java.io.PrintWriter logWriter = null;
    /**
     * Events that no API client took, kept for the next client; sendNotification and
     * takeNotifications share it under its own lock.
     */
    StringBuilder pollQueue = new StringBuilder();
    /**
     * Cleared, together with the window's copy, each time the settings file is written.
     */
    long asynccfgsave = 0;

    /**
     * instance is set first, so getInstance already returns this engine during the rest of the
     * construction. userDir is set before the defaults and before LoadSettingsFile, because
     * settingsFile builds its path from userDir and configFileName as applyDefaults left them.
     */
    public PhoneEngine() {
        instance = this;
        logBuffer = new StringBuffer();
        String home = System.getProperty("user.home", ".");
        userDir = home + File.separator + ".quarivia" + File.separator;
        altUserDir = userDir;
        shortUserDir = userDir;
        // For a working folder /opt/app, the absolute form of "." is /opt/app/., whose parent
        // gives "/opt/app" plus the separator.
        appDir = new File(".").getAbsoluteFile().getParent() + File.separator;
        new SettingsDefaults(this).applyDefaults();
        logLevel = defaultLogLevel;
        LoadSettingsFile();
    }

    static PhoneEngine getInstance() {
        return instance;
    }

    // Joins the engine with the window.
    void attach(QuariVia phone) {
        // Also resets instance, so an engine attached later becomes the one the static helpers
        // use.
        quarivia = phone;
        instance = this;
    }

    //////////////////////// parameters

    static String key(String name) {
        // All maps use this form, so " LogLevel " and "loglevel" are the same key; null becomes
        // "".
        return name == null ? "" : name.trim().toLowerCase();
    }

    static String lookup(java.util.Map<String, String> map, String name) {
        if (map == null) return null;
        String v = map.get(key(name));
        // An empty value counts as missing, so an empty override falls through to the next source.
        return (v == null || v.length() < 1) ? null : v;
    }

    /**
     * A parameter set through the API wins, then the command line, then the ini files, then the
     * page parameters, then the stored settings; def is returned when none has the key.
     */
    String getString(String name, String def) {
        // For example, if "username" is "a" on the command line and "b" in the stored settings,
        // "a" is returned. Once an API override sets "c", that value wins.
        String v = lookup(paramOverrides, name);
        if (v == null) v = lookup(cmdParams, name);
        if (v == null) v = lookup(fileParams, name);
        if (v == null) v = lookup(paramCache, name);
        // Stored values are not filtered by lookup, so an empty stored value is caught by the
        // check below and def is returned.
        if (v == null && cfgSettings != null) v = (String) cfgSettings.get(key(name));
        if (v == null || v.length() < 1) return def;
        return v;
    }

    String getString(String name) { return getString(name, ""); }
    int getInt(String name, int def) { return toInt(getString(name, ""), def); }
    long getLong(String name, long def) {
        // Any parse failure, including a missing value read as "", returns def.
        try { return Long.parseLong(getString(name, "").trim()); } catch (Throwable e) { return def; }
    }
    boolean getBoolean(String name, boolean def) { return toBool(getString(name, ""), def); }

    /**
     * Reads only the API overrides and returns "" when a key is absent or empty; sipCredential
     * tells these two apart with containsKey.
     */
    String getApiParam(String name) {
        String v = lookup(paramOverrides, name);
        return v == null ? "" : v;
    }

    /**
     * Each put method creates its map on first use and stores the value under the normalized key.
     */
    void putIniParam(String name, String value) {
        if (fileParams == null) fileParams = new Hashtable<>();
        fileParams.put(key(name), value);
    }

    void putCmdParam(String name, String value) {
        if (cmdParams == null) cmdParams = new Hashtable<>();
        cmdParams.put(key(name), value);
    }

    void putApiParam(String name, String value) {
        if (paramOverrides == null) paramOverrides = new Hashtable<>();
        paramOverrides.put(key(name), value);
    }

    /**
     * Records a parameter from a source (1 ini file, 111 extra ini file, 777 command line, 0 API
     * or page). The log level takes effect at once; the other keys are read by the apply steps.
     */
    void setParameter(String name, String value, boolean store, int source) {
        if (name == null || name.length() < 1) return;
        // Sources 1, 111 and 777 put the value into no lookup map here; for them only store makes
        // it visible, through the stored settings.
        if (source == 0) putApiParam(name, value);
        else if (source != 1 && source != 111 && source != 777) {
            if (paramCache == null) paramCache = new Hashtable<>();
            paramCache.put(key(name), value);
        }
        // The log level takes effect at once; a value that does not parse keeps the current level,
        // and applyLogLevel then clamps it.
        if (key(name).equals("loglevel")) {
            logLevel = toInt(value, logLevel);
            applyLogLevel();
        }
        // putString saves the whole settings file, so each stored parameter costs one file write.
        if (store) putString(name, value);
        log(6, "EVENT,parameter " + name + " set from " + intToString(source));
    }

    /**
     * With clearStored false and save true, the current table is simply written again.
     */
    void resetSettings(boolean clearStored, boolean save) {
        if (clearStored && cfgSettings != null) cfgSettings.clear();
        if (save) saveSettingsFile();
    }

    //////////////////////// stored settings

    String settingsFile() {
        // An absolute configFileName is used as it is; any other name is placed in userDir.
        String name = configFileName.length() > 0 ? configFileName : "quarivia.cfg";
        if (new File(name).isAbsolute()) return name;
        return userDir + name;
    }

    /** Reads the stored settings (key=value lines) into cfgSettings. */
    void LoadSettingsFile() {
        // A new table replaces the old one. A missing file reads as "" and gives an empty table.
        // Lines without '=' or starting with '=' are skipped, and the value runs from the first
        // '=' to the end, so values may contain '='.
        cfgSettings = new Hashtable();
        String text = readFile(settingsFile());
        for (String line : text.split("\r?\n")) {
            int p = line.indexOf('=');
            if (p > 0) cfgSettings.put(line.substring(0, p), unescape(line.substring(p + 1)));
        }
    }

    /**
     * Keys are written sorted, so the file's order is stable. The table is copied under its own
     * lock, and the file is written after that lock is released.
     */
    synchronized void saveSettingsFile() {
        StringBuilder sb = new StringBuilder();
        synchronized (cfgSettings) {
            for (Object k : new java.util.TreeSet(cfgSettings.keySet())) {
                sb.append(k).append('=').append(escape((String) cfgSettings.get(k))).append("\r\n");
            }
        }
        makeDirs(userDir);
        writeFile(settingsFile(), sb.toString());
        asynccfgsave = 0;
        if (quarivia != null) quarivia.asynccfgsave = 0;
    }

    static String escape(String v) {
        // Backslashes are doubled first; otherwise the backslashes added for CR and LF would be
        // doubled too. A value "a" LF "b" is written as a\nb and stays on one line.
        return v.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * A backslash followed by any character other than r or n gives that character, so \\ becomes
     * \. A lone backslash at the end is kept.
     */
    static String unescape(String v) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\' && i + 1 < v.length()) {
                char n = v.charAt(++i);
                sb.append(n == 'r' ? '\r' : n == 'n' ? '\n' : n);
            } else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * null is stored as "". Each call rewrites the whole file, so a run of puts writes it once per
     * value.
     */
    void putString(String name, String value) {
        if (cfgSettings == null) cfgSettings = new Hashtable();
        cfgSettings.put(key(name), value == null ? "" : value);
        saveSettingsFile();
    }

    /**
     * Reads only the stored settings, never the overrides, command line or ini values.
     */
    String getStoredString(String name) {
        Object v = cfgSettings == null ? null : cfgSettings.get(key(name));
        return v == null ? "" : (String) v;
    }

    int readIntSetting(String name, int def) { return toInt(getStoredString(name), def); }
    void writeIntSetting(String name, int value) { putString(name, intToString(value)); }

    /**
     * "quarivia.cfg" gives "quariviaex.cfg". A name with no dot, or whose only dot is at index 0
     * such as ".cfg", just gets "ex" appended.
     */
    String deriveConfigFileNameEx(String fn) {
        int p = fn.lastIndexOf('.');
        return p > 0 ? fn.substring(0, p) + "ex" + fn.substring(p) : fn + "ex";
    }

    void resetForNewVersion(boolean keepLogin) {
        log(3, "EVENT,reset settings for new version");
        // Clears every stored setting and saves the now empty file.
        resetSettings(true, true);
    }

    void upgradeOldSettings() {
        writeIntSetting("cfgfileversion", cfgFileVersion);
    }

    /**
     * For user "user1" on "pbx:5060" the key is "user1_pbx_5060", since the colon is outside the
     * kept characters.
     */
    String getProfileKey() {
        return normalizeKey(getString("username", "") + "_" + getString("serveraddress", ""));
    }

    //////////////////////// numbers, text and time

    static int toInt(String s) { return toInt(s, 0); }

    /**
     * " 42 " gives 42. null, empty or non-numeric text, or a value outside the int range, returns
     * def.
     */
    static int toInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Throwable e) { return def; }
    }


    static String intToString(int v) { return Integer.toString(v); }
    static String longToString(long v) { return Long.toString(v); }
    static String formatBytes(long v) { return Long.toString(v) + " bytes"; }
    String boolText(boolean b) { return b ? "true" : "false"; }

    /**
     * Anything other than the listed words, such as "2" or "maybe", returns def.
     */
    boolean toBool(String s, boolean def) {
        if (s == null) return def;
        s = s.trim().toLowerCase();
        if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on")) return true;
        if (s.equals("false") || s.equals("0") || s.equals("no") || s.equals("off")) return false;
        return def;
    }


    static long currentTimeMs() { return System.currentTimeMillis(); }

    /**
     * A new SimpleDateFormat is made on each call, since one shared instance would not be
     * thread-safe for the log's many threads.
     */
    static String formatNow(String pattern) {
        return new java.text.SimpleDateFormat(pattern).format(new java.util.Date());
    }

    static String date() { return formatNow("yyyyMMdd"); }
    static String time() { return formatNow("HHmmss"); }
    static String dateTime() { return formatNow("yyyyMMdd_HHmmss"); }

    /**
     * A negative wait is treated as 0, and an interrupt just ends the sleep early.
     */
    static void sleepMs(long ms) {
        try { Thread.sleep(Math.max(0, ms)); } catch (Throwable e) { }
    }

    static byte[] strToBytes(String s) { return encodeStr(s, "UTF-8"); }

    /**
     * Returns null when the charset name is unknown.
     */
    static byte[] encodeStr(String s, String charset) {
        try { return s.getBytes(charset); } catch (Throwable e) { return null; }
    }

    static String bytesToStr(byte[] b, int off, int len) {
        return new String(b, off, len, java.nio.charset.StandardCharsets.UTF_8);
    }


    static void setSystemProperty(String name, String value) {
        try { System.setProperty(name, value); } catch (Throwable e) { }
    }

    static boolean tunnelingPossible() { return false; }

    /** The text before sep, or all of s when sep is missing. */
    String substringBefore(String s, String sep, boolean ignoreCase) {
        // For example, ("user@host", "@") gives "user".
        int p = find(s, sep, ignoreCase);
        return p < 0 ? s : s.substring(0, p);
    }

    /** The text after sep, or "" when sep is missing. */
    String substringAfter(String s, String sep, boolean ignoreCase) {
        // For example, ("user@host", "@") gives "host".
        int p = find(s, sep, ignoreCase);
        return p < 0 ? "" : s.substring(p + sep.length());
    }

    /** The text between start and end (to the end of s when end is missing), or "". */
    String extractBetween(String s, String start, String end, boolean ignoreCase) {
        // For example, ("a=1;b=2", "b=", ";") gives "2"; with "b=" missing, the result is "".
        int p = find(s, start, ignoreCase);
        if (p < 0) return "";
        return substringBefore(s.substring(p + start.length()), end, ignoreCase);
    }


    /**
     * With ignoreCase, both strings are lowercased before the search. A null on either side gives
     * -1, which callers treat as not found.
     */
    static int find(String s, String sep, boolean ignoreCase) {
        if (s == null || sep == null) return -1;
        return ignoreCase ? s.toLowerCase().indexOf(sep.toLowerCase()) : s.indexOf(sep);
    }

    /** The part of s before sep (before is true) or after it; s when sep is missing. */
    String cutAt(String s, String sep, boolean before) {
        int p = s.indexOf(sep);
        if (p < 0) return s;
        return before ? s.substring(0, p) : s.substring(p + sep.length());
    }

    String replaceText(String s, String from, String to, boolean ignoreCase) {
        if (!ignoreCase) return s.replace(from, to);
        // from is quoted so it matches literally, and to is quoted so any $ or \ in it is inserted
        // as text.
        return s.replaceAll("(?i)" + java.util.regex.Pattern.quote(from), java.util.regex.Matcher.quoteReplacement(to));
    }

    String replacePlaceholder(String s, String name, String value) { return replaceText(s, name, value, false); }

    /** Replaces name where it stands as a whole comma-separated entry of list. */
    String replaceCodec(String list, String name, String id) {
        // The replacement repeats until nothing changes, because neighbours share a comma: ",a,a,"
        // becomes ",x,a," on the first pass and ",x,x," on the second. An entry at either end of
        // the list needs a surrounding comma to match.
        String prev;
        do {
            prev = list;
            list = list.replace("," + name + ",", "," + id + ",");
        } while (!prev.equals(list));
        return list;
    }

    String appendSipHeader(String headers, String header) {
        // a header already in the list is not added again (the apply steps run again for API parameters)
        if (header == null || header.length() < 1 || header.equals("null") || ("\r\n" + headers + "\r\n").contains("\r\n" + header + "\r\n")) return headers;
        return headers.length() > 0 ? headers + "\r\n" + header : header;
    }

    String normalizeKey(String s) { return key(s).replaceAll("[^a-z0-9_.@-]", "_"); }
    String cleanName(String s) { return s == null ? "" : s.trim().replace("\"", "").replace("<", "").replace(">", ""); }
    /**
     * Commas become semicolons and line breaks become spaces, so the value fits in one field of a
     * comma-separated event line.
     */
    String escapeField(String s) { return s == null ? "" : s.replace(',', ';').replace('\r', ' ').replace('\n', ' '); }
    String translate(String s) { return s; }
    String formatText(String s) { return s; }
    void setLanguage(String lang) { language = lang; }

    // The project's hidden strings and ids stay hidden: these hand their input back or nothing.
    String decrypt(String s) { return s; }
    String decryptPassword(boolean force, String s) { return s; }
    String decodeValue(String s) { return s; }
    String decodeIniValue(String s) { return decrypt(s); }
    String decodeCmdValue(String s) { return decrypt(s); }
    String valueById(int id) { return ""; }
    int settingIndex(int id) { return 0; }

    /**
     * Takes "r,g,b", six hex digits with or without #, or a constant name of java.awt.Color such
     * as "red". "#ff8000" gives 0xFF8000, and any failure returns def.
     */
    java.awt.Color parseColor(String s, java.awt.Color def) {
        try {
            s = s.trim();
            if (s.startsWith("#")) s = s.substring(1);
            if (s.indexOf(',') > 0) {
                String[] p = s.split(",");
                return new java.awt.Color(toInt(p[0]), toInt(p[1]), toInt(p[2]));
            }
            if (s.matches("[0-9a-fA-F]{6}")) return new java.awt.Color(Integer.parseInt(s, 16));
            java.lang.reflect.Field f = java.awt.Color.class.getField(s.toLowerCase());
            return (java.awt.Color) f.get(null);
        } catch (Throwable e) {
            return def;
        }
    }

    //////////////////////// files and paths

    boolean fileExists(String name) { return name != null && name.length() > 0 && new File(name).isFile(); }
    long fileLength(String name) { return new File(name).length(); }
    void deleteFile(String name) { new File(name).delete(); }
    void makeDirs(String dir) { new File(dir).mkdirs(); }

    /**
     * A missing or unreadable file reads as "", which LoadSettingsFile and loadContacts treat as
     * an empty list.
     */
    String readFile(String name) {
        try {
            return new String(java.nio.file.Files.readAllBytes(new File(name).toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Replaces the whole file; a failure is logged at level 3 and returns false.
     */
    boolean writeFile(String name, String text) {
        try {
            java.nio.file.Files.write(new File(name).toPath(), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return true;
        } catch (Throwable e) {
            logError(3, "write file " + name, e);
            return false;
        }
    }

    String trimPath(String p) {
        p = p == null ? "" : p.trim();
        // Only one pair of quotes that encloses the whole path is removed.
        if (p.length() > 1 && p.startsWith("\"") && p.endsWith("\"")) p = p.substring(1, p.length() - 1);
        return p;
    }

    /** Expands ~ and ends a folder name with the separator. */
    String expandPath(String p) {
        p = trimPath(p);
        if (p.length() < 1) return p;
        if (p.startsWith("~")) p = System.getProperty("user.home") + p.substring(1);
        if (!p.endsWith("/") && !p.endsWith(File.separator)) p += File.separator;
        return p;
    }

    String resolveName(String path) { return new File(path).getName(); }

    /**
     * A dot counts only when it follows the last slash, so "dir.v1/file" becomes "dir.v1/file.wav"
     * rather than "dir.wav".
     */
    String withExtension(String path, String ext) {
        int p = path.lastIndexOf('.');
        int s = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return (p > s ? path.substring(0, p) : path) + "." + ext;
    }

    java.net.URL getDocumentUrl() { return null; }

    //////////////////////// addresses

    String normalizeAddress(String a) {
        a = a == null ? "" : a.trim();
        for (String pre : new String[] {"sip:", "sips:", "http://", "https://", "ws://", "wss://", "tcp://", "udp://"}) {
            if (a.toLowerCase().startsWith(pre)) a = a.substring(pre.length());
        }
        if (a.indexOf('@') >= 0) a = a.substring(a.indexOf('@') + 1);
        if (a.indexOf(';') >= 0) a = a.substring(0, a.indexOf(';'));
        if (a.indexOf('/') >= 0) a = a.substring(0, a.indexOf('/'));
        return a;
    }

    String getHost(String addr, int defPort) {
        addr = normalizeAddress(addr);
        int p = addr.lastIndexOf(':');
        // The port is split off only when there is exactly one colon, so an IPv6 address is
        // returned whole.
        return p > 0 && addr.indexOf(':') == p ? addr.substring(0, p) : addr;
    }

    int getPort(String addr, int def) {
        addr = normalizeAddress(addr);
        int p = addr.lastIndexOf(':');
        // For example, "pbx:5070" gives 5070; a missing or unparsable port gives def.
        return p > 0 && addr.indexOf(':') == p ? toInt(addr.substring(p + 1), def) : def;
    }

    boolean isValidAddress(String a) { return a != null && a.trim().length() > 0 && a.indexOf(' ') < 0; }
    String addressToStr(InetAddress a) { return a == null ? "" : a.getHostAddress(); }

    boolean matchesAddress(String a, String b) {
        // Equal host names match without a lookup; otherwise both names are resolved, which can
        // mean a DNS query.
        return getHost(a, 0).equalsIgnoreCase(getHost(b, 0)) || resolveAddress(a).equals(resolveAddress(b));
    }

    /** The numeric address of host, or host itself when it cannot be resolved. */
    String resolveAddress(String host) {
        // A failed lookup is not cached, so it is tried again on the next call.
        host = getHost(host, 0);
        Object known = resolvedHosts.get(host);
        if (known != null) return (String) known;
        try {
            String ip = InetAddress.getByName(host).getHostAddress();
            resolvedHosts.put(host, ip);
            return ip;
        } catch (Throwable e) {
            return host;
        }
    }

    void resolveHost(String host, boolean force, boolean async) {
        // With force, the cached entry is dropped first, so a new lookup is made.
        if (force) resolvedHosts.remove(getHost(host, 0));
        resolvedAddress = resolveAddress(host);
    }

    String localAddress() {
        if (localIp.length() > 0) return localIp;
        try { return InetAddress.getLocalHost().getHostAddress(); } catch (Throwable e) { return "127.0.0.1"; }
    }

    void setLocalIp(String ip) { localIp = ip == null ? "" : ip; }
    boolean isLanAddress(boolean any) { return true; }
    String serverAddress(int slot) { return getString("serveraddress", ""); }
    int currentTransport() { return transport; }
    int getRecvBufferSize() { return 65536; }
    int getSendBufferSize() { return 65536; }

    //////////////////////// log

    void applyLogLevel() {
        // With maxLogLevel 4, a level of 9 becomes 4. The minimum is applied last, so it wins when
        // it is above the maximum.
        if (maxLogLevel > 0 && logLevel > maxLogLevel) logLevel = maxLogLevel;
        if (logLevel < minLogLevel) logLevel = minLogLevel;
        debugLevel = logLevel;
    }

    /** Adds a line to the log buffer, the log file and the log window. */
    void log(int level, String text) {
        // Levels 0 and 1 always pass. With logLevel 5, a level 6 line is dropped and a level 5
        // line is kept.
        if (level > logLevel && level > 1) return;
        String line = formatNow("HH:mm:ss.SSS") + " " + intToString(level) + " " + text;
        synchronized (logBuffer) {
            // Above 300000 characters, the oldest 100000 are dropped, which may cut through the
            // middle of a line.
            if (logBuffer.length() > 300000) logBuffer.delete(0, 100000);
            logBuffer.append(line).append("\r\n");
        }
        // Levels 3 and below are also printed to the console.
        if (level <= 3) System.out.println(line);
        if (canLogToFile) writeLogLine(line);
        if (quarivia != null && quarivia.logframe != null) quarivia.logframe.addLine(line);
    }

    /**
     * Any failure opening or writing the file turns file logging off for the rest of the run.
     */
    synchronized void writeLogLine(String line) {
        try {
            if (logWriter == null) {
                String dir = logPath.length() > 0 ? logPath : userDir;
                makeDirs(dir);
                logWriter = new java.io.PrintWriter(new java.io.FileWriter(dir + "quarivia_log.txt", true), true);
            }
            logWriter.println(line);
        } catch (Throwable e) {
            canLogToFile = false;
        }
    }

    void traceCheckpoint(String where) { log(9, "EVENT,checkpoint " + where); }
    void notifyHighLoad(String where) { log(3, "WARNING,high load at " + where); }

    void logError(int level, String text, Throwable t) {
        errorCount++;
        log(level, "ERROR," + text + (t == null ? "" : " " + t.toString()));
    }


    /**
     * Goes to standard error even before an engine exists, and into the log at level 1 once one
     * does.
     */
    static void logFatal(String text) {
        System.err.println(text);
        if (instance != null) instance.log(1, "ERROR," + text);
    }

    static void logStaticError(String text, Throwable t) { logFatal(text + " " + t); }

    void registerThread(String name) { log(6, "EVENT,thread started " + name); }
    void setThreadName(String name) { Thread.currentThread().setName(name); }

    //////////////////////// API server and events

    /** Joins the ports the settings give with the ones WpApiServer reads. */
    void applyApiPorts() {
        // With wpapiListenPort 0 and apiListenPort 18422, TCP uses 18422. If a UDP or TLS port
        // above 1 or a remote address is set, TCP is set back to wpapiListenPort, here 0.
        apiTcpPort = wpapiListenPort > 0 ? wpapiListenPort : apiListenPort;
        apiTlsPort = wpapiListenPortTls;
        apiUdpPort = wpapiUdpListenPort;
        if (wpapiConnectPort > 0) apiConnectPort = wpapiConnectPort;
        apiRemoteAddress = wpapiConnectToAddress;
        if (apiRemoteAddress.length() > 0 || apiUdpPort > 1 || apiTlsPort > 1) apiTcpPort = wpapiListenPort;
    }

    /**
     * apiState is set and the thread started only after the listeners open; on failure the new
     * server stays in apiServer.
     */
    boolean startApiServer() {
        applyApiPorts();
        apiServer = new WpApiServer(this);
        if (!apiServer.openListeners()) return false;
        apiState = 1;
        apiServer.start();
        return true;
    }

    /**
     * Sends an event to an API client known to take events (raw line, WebSocket, connect-out, UDP);
     * otherwise it waits in the cache, once, for the next such client or a polling one.
     */
    void sendNotification(String text) {
        // Each event is framed as one "WPNOTIFICATION,...,NEOL" line. It falls back to the cache
        // when there is no server, no ready connection or the send fails.
        String line = "WPNOTIFICATION," + text + ",NEOL\r\n";
        if (apiServer == null || !apiServer.isConnectionReady() || !apiServer.sendMessage(line, true)) cacheNotification(line);
        log(5, "EVENT,notification " + text);
    }

    void cacheNotification(String line) {
        synchronized (pollQueue) {
            // Once the cache passes 90000 characters, everything in it is dropped before the new
            // line is added.
            if (pollQueue.length() > 90000) pollQueue.setLength(0);
            pollQueue.append(line);
        }
    }

    /** The events no client has taken yet, once each. */
    String takeNotifications() {
        // Clears the cache under the same lock, so every event is returned once.
        synchronized (pollQueue) {
            String s = pollQueue.toString();
            pollQueue.setLength(0);
            return s;
        }
    }

    void onApiActivity() { lastApiTime = currentTimeMs(); }

    //////////////////////// licence

    /** No key is accepted: a given key fails and the program runs unlicensed. */
    void verifyLicense() {
        // licenseResult is 1 when a key was given and 0 otherwise; licensed stays false in both
        // cases.
        licensed = false;
        licenseResult = getString("lickey", "").length() > 0 ? 1 : 0;
    }

    //////////////////////// plain answers for what this machine has

    boolean isNetworkOk() { return true; }
    int networkDelay() { return 0; }
    int networkSpeedLevel() { return 3; }
    int qualityScore() { return 1000; }
    boolean isLowBitrate() { return false; }
    boolean isLowDelay() { return false; }
    boolean isAecAvailable() { return false; }
    boolean isAllowed() { return true; }
    int getSecurityMode() { return 0; }
    // No camera, screen grabber or renderer is built here.
    boolean canUseVideo() { return false; }
    boolean videoAvailable() { return false; }
    String resolveValue(String value, String def) { return value == null || value.length() < 1 ? def : decrypt(value); }
    boolean resolveValue(int id, boolean def) { return def; }
    String getNumberRewriteRules() { return getString("numberrewriterules", ""); }
    int adjustVolume(boolean speaker, int current) { return Math.max(0, Math.min(100, current)); }
    void setUploadState(String state) { uploadState = state; }
    void setVoiceRecUpload(String url) { defaultUrl = url; }
    void enableTls() { }
    void enableUnixService() { unixService = true; }
    void initEncryptionSeries() { }
    void applyBrand() { }
    void applyPushNotifications(int mode, int def) { }

    void resetPlatformFlags() {
        webPlatform = false;
        desktopPlatform = false;
        serviceMode = false;
        unixService = false;
        sdkMode = false;
    }

    // Provisioning from a server is not among the jobs; the request is logged.
    void provision(String address, boolean first, boolean second, int kind) {
        log(5, "EVENT,provisioning not done for " + address);
    }

    //////////////////////// contacts

    // Each contact is a TabRecord: title is the name, code the SIP user or URI, number the phone
    // number and status the presence that the SIP part records.
    java.util.Vector<TabRecord> contacts = new java.util.Vector<TabRecord>();

    /** The contact whose name, SIP user or phone number is key, or null. */
    TabRecord findContact(String key) {
        // The name and SIP user are compared without case, the number exactly; the first match in
        // list order wins.
        if (key == null || key.length() < 1) return null;
        synchronized (contacts) {
            for (TabRecord r : contacts) {
                if (key.equalsIgnoreCase(r.title) || key.equalsIgnoreCase(r.code) || key.equals(r.number)) return r;
            }
        }
        return null;
    }

    /** Records the presence of a user on its contact and raises a PRESENCE event. */
    void setPresence(String user, String status) {
        // The PRESENCE event is raised even when no contact matches.
        TabRecord r = findContact(user);
        if (r != null) {
            r.status = status;
            r.refresh();
        }
        sendNotification("PRESENCE," + user + "," + status);
    }

    //////////////////////// local API functions

    // The line the API and the window act on (1..maxLines); the SIP part reads it.
    int activeLine = 1;

    // A contact in the API is the text "name;sip;phone;speeddial". The speed dial is kept in
    // TabRecord.extra; the list is stored as toLine() lines in the contacts file.
    String contactsFile() { return userDir + "quarivia_contacts.txt"; }

    /** Reads the contacts file of the user folder; presence is not kept from an earlier run. */
    void loadContacts() {
        // Lines that TabRecord.parseLine rejects are skipped; the list is rebuilt under its lock.
        synchronized (contacts) {
            contacts.clear();
            for (String line : readFile(contactsFile()).split("\r?\n")) {
                TabRecord r = new TabRecord(this);
                if (!r.parseLine(line)) continue;
                r.status = "";
                contacts.add(r);
            }
        }
    }

    /**
     * Returns what writeFile reports, so false means the file was not written.
     */
    boolean saveContacts() {
        StringBuilder sb = new StringBuilder();
        synchronized (contacts) {
            for (TabRecord r : contacts) sb.append(r.toLine()).append("\r\n");
        }
        makeDirs(userDir);
        return writeFile(contactsFile(), sb.toString());
    }

    String contactText(TabRecord r) {
        return r.title + ";" + r.code + ";" + r.number + ";" + r.extra;
    }

    /** Fills r from "name;sip;phone;speeddial"; a missing or empty part keeps its value. */
    void readContactText(TabRecord r, String text) {
        // The -1 limit keeps trailing empty parts, so ";;555;" changes only the number.
        String[] p = text.split(";", -1);
        if (p.length > 0 && p[0].trim().length() > 0) r.title = p[0].trim();
        if (p.length > 1 && p[1].trim().length() > 0) r.code = p[1].trim();
        if (p.length > 2 && p[2].trim().length() > 0) r.number = p[2].trim();
        if (p.length > 3 && p[3].trim().length() > 0) r.extra = p[3].trim();
        r.refresh();
    }

    /** The presence recorded on a contact as a number: 0 unknown, 1 offline, 2 online, 3 away, 4 busy. */
    static int presenceCode(String status) {
        // Busy words are tested before online and away before offline, so "online, on the phone"
        // gives 4. "open" and "closed" must match exactly.
        String s = status == null ? "" : status.trim().toLowerCase();
        if (s.length() < 1) return 0;
        if (s.contains("busy") || s.contains("dnd") || s.contains("disturb") || s.contains("phone")) return 4;
        if (s.contains("away") || s.contains("idle")) return 3;
        if (s.contains("offline") || s.equals("closed")) return 1;
        if (s.contains("online") || s.equals("open") || s.contains("available")) return 2;
        return 0;
    }

    /** The entries of a list separated by commas, semicolons or white space. */
    static java.util.List<String> listEntries(String list) {
        // "a, b;;c" gives [a, b, c]; null or blank text gives an empty list.
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (String e : (list == null ? "" : list).split("[,;\\s]+")) {
            if (e.length() > 0) out.add(e);
        }
        return out;
    }

    /** Takes the blacklist as the field, a stored setting and an API parameter, so getString reads it too. */
    void storeBlacklist(String list) {
        // The list is normalized to comma-separated entries and set as an override as well, so
        // getString("blacklist") returns it at once.
        blacklist = String.join(",", listEntries(list));
        putApiParam("blacklist", blacklist);
        putString("blacklist", blacklist);
    }

    /**
     * The part of a parameter set through the API that the apply steps (run again after it, see
     * SettingsApplier.applyAgain) leave out: authname, which they do not read, fills the auth name field.
     */
    void applyApiParameter(String name) {
        if (quarivia != null && key(name).equals("authname")) quarivia.SetFieldAuthusername(getString("authname", ""));
    }

    /** An MD5 hex digest of every setting as getString sees it (stored, page, files, command line, API). */
    String configHash() {
        // Later maps overwrite earlier ones, so the precedence matches getString. Sorted keys keep
        // the hash stable, although empty values, which getString skips, still count here.
        java.util.TreeMap<String, String> all = new java.util.TreeMap<String, String>();
        for (java.util.Map m : new java.util.Map[] {cfgSettings, paramCache, fileParams, cmdParams, paramOverrides}) {
            if (m != null) all.putAll(m);
        }
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, String> e : all.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Throwable e) {
            // Used only if MD5 is missing from the runtime; it is shorter and not the same format.
            return Integer.toHexString(sb.toString().hashCode());
        }
    }

    /** A file of the user folder; only the name part of filename counts, "" when it is empty. */
    String userFile(String filename) {
        // Folders are dropped, so "../x/y.txt" becomes userDir + "y.txt".
        String name = filename == null ? "" : new File(filename.trim()).getName();
        return name.length() < 1 ? "" : userDir + name;
    }

    /** The address of filename on the http_addr server, "" when either is missing. */
    String remoteFileUrl(String filename) {
        if (httpAddr.length() < 1 || filename == null || filename.trim().length() < 1) return "";
        // URLEncoder writes a space as "+", so "+" is changed to %20: "my rec.wav" ends in
        // "my%20rec.wav".
        return httpAddr + (httpAddr.endsWith("/") ? "" : "/") + java.net.URLEncoder.encode(filename.trim(), java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** GET (post false) or POST of data; the answer body, or a text starting with ERROR. */
    String httpRequest(String address, String data, boolean post) {
        // Only http and https are allowed, with a 10 s connect timeout and a 30 s read timeout.
        // Every error comes back as text starting with "ERROR", never as an exception.
        try {
            if (address == null || address.trim().length() < 1) return "ERROR: no url";
            java.net.URL url = new java.net.URL(address.trim());
            if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) return "ERROR: not an http url " + address;
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) url.openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            if (post) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write((data == null ? "" : data).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            log(5, "EVENT,http " + (post ? "POST " : "GET ") + address + " answered " + intToString(code));
            // A status of 400 or above returns without reading the body.
            if (code >= 400) return "ERROR: http " + intToString(code);
            java.io.InputStream in = c.getInputStream();
            String body = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            in.close();
            return body;
        } catch (Throwable e) {
            logError(4, "http request " + address, e);
            return "ERROR: " + e.toString();
        }
    }

    /** Runs the request in its own thread and raises "event,key,answer" (line ends as CRLF). */
    void httpRequestAsync(final String event, final String key, final String address, final String data, final boolean post) {
        new Thread("HTTPReq") {
            public void run() {
                String body = httpRequest(address, data, post);
                // Line breaks in the answer become "CRLF", so it stays within one event line.
                sendNotification(event + "," + key + "," + body.replace("\r\n", "CRLF").replace("\n", "CRLF").replace("\r", "CRLF"));
            }
        }.start();
    }

    /** True once today is after the expiry date of SettingsDefaults (day -1: the month's end). */
    static boolean licenseExpired(java.time.LocalDate today) {
        // With month 2 and day 0, the end is the last day of February that year. isAfter means the
        // end day itself still counts as valid.
        if (expiryYear < 1 || expiryMonth < 1) return false;
        java.time.LocalDate end = expiryDay < 1 ? java.time.YearMonth.of(expiryYear, expiryMonth).atEndOfMonth() : java.time.LocalDate.of(expiryYear, expiryMonth, expiryDay);
        return today.isAfter(end);
    }

    /** A stop ends the SIP side at once; exit, after delayMs (so the API answer is sent), stops the API server and ends the program. */
    void stopPhone(final boolean exit, final long delayMs) {
        terminating = true;
        exiting = exit;
        // A plain stop ends SIP on the calling thread; the API server keeps running.
        if (!exit) {
            stopSip();
            return;
        }
        new Thread("Stop") {
            public void run() {
                // The delay gives the API answer time to be sent before the server closes.
                sleepMs(delayMs);
                if (apiServer != null) {
                    apiServer.terminate();
                    apiServer.closeAll();
                }
                apiState = 0;
                log(3, "EVENT,stopped" + (exit ? ", exit" : ""));
                if (exit) endProgram();
            }
        }.start();
    }

    void endProgram() {
        System.exit(0);
    }


    //////////////////////// SIP engine

    SipStack sip = null;
    SipRegistrar registrar = null;

    /**
     * Starts the SIP part (the UDP socket, the lines, the subscriptions), raises START,sip and
     * registers when auto-register is on and server, username and password (or md5) are set.
     */
    synchronized boolean startSip() {
        // A second call returns true without doing anything. If the socket fails, sip stays null,
        // so a later call tries again.
        if (sip != null) return true;
        try {
            sip = new SipStack(this);
        } catch (Exception e) {
            logError(2, "cannot open the SIP port", e);
            return false;
        }
        registrar = new SipRegistrar(this);
        callManager = new CallManager(this);
        subsHandler = new SubsHandler(this);
        sip.start();
        sipStarted = true;
        log(3, "EVENT,SIP started on UDP port " + intToString(sip.localPort));
        sendNotification("START,sip");
        // The registration runs on its own thread, so this synchronized method returns without
        // waiting for the server.
        if (autoRegister > 0 && sipServer().length() > 0 && sipUser().length() > 0
                && (sipCredential("password").length() > 0 || sipCredential("md5").length() > 0)) {
            new Thread(new Runnable() {
                public void run() { registrar.register(); }
            }).start();
        }
        return true;
    }

    /** Ends the SIP side: hangs up the calls and closes the socket; startSip starts it anew (not synchronized: a call ending logs and saves under the engine's lock). */
    void stopSip() {
        if (sip == null) return;
        // Lines start at index 1. The calls are hung up while the socket is still open, before
        // sip.close.
        for (int i = 1; i < callManager.lines.length; i++) callManager.hangup(i, "");
        sip.close();
        sip = null;
        // a fast stop sends no unregistration: the status says that the phone is no longer registered
        if (registrar != null && registrar.state == SipRegistrar.REGISTERED) registrar.setStatus(SipRegistrar.UNREGISTERED, "Unregistered.");
        registrar = null;
        sipStarted = false;
        log(3, "EVENT,SIP stopped");
    }

    /** A login value: set through the API (even empty: the API login replaces the whole one), else the login field, else the settings. */
    String sipCredential(String key) {
        String v = getApiParam(key);
        // An API value that is present but empty is returned as "", so the window field and
        // settings are not consulted.
        if (v.length() < 1 && paramOverrides != null && paramOverrides.containsKey(key)) return v;
        if (v.length() < 1 && quarivia != null) {
            // The window's login fields come next, and only for these five keys.
            if (key.equals("serveraddress")) v = quarivia.GetFieldServer();
            else if (key.equals("username")) v = quarivia.GetFieldUsername();
            else if (key.equals("password")) v = quarivia.GetFieldPwd();
            else if (key.equals("authname")) v = quarivia.GetFieldAuthusername();
            else if (key.equals("displayname")) v = quarivia.GetFieldDisplayname();
        }
        if (v.length() < 1) v = getString(key, "");
        // For example, with no API, field or setting value for "md5", md5Credential is returned.
        if (v.length() < 1 && key.equals("md5")) v = md5Credential;
        return v;
    }

    String sipServer() { return sipCredential("serveraddress").trim(); }
    String sipUser() { return sipCredential("username").trim(); }
    String sipDomainOf() { return normalizeAddress(sipServer()); }

    String sipAuthName() {
        // An empty auth name falls back to the username.
        String a = sipCredential("authname").trim();
        return a.length() > 0 ? a : sipUser();
    }

    /** True when the blacklist setting names this user, number or display name. */
    boolean isBlacklisted(String who) {
        if (who == null || who.trim().length() < 1) return false;
        // Entries split only on commas and semicolons, and must equal the whole name without
        // regard to case; the field is used when no setting is present.
        for (String b : getString("blacklist", blacklist).split("[,;]")) {
            if (b.trim().equalsIgnoreCase(who.trim())) return true;
        }
        return false;
    }

    void onSipSent(SipMessage m) {
        // Both directions are passed to CallManager.track once startSip has created it; before
        // that, messages are not tracked.
        if (callManager != null) callManager.track(m, true);
    }

    void onSipReceived(SipMessage m) {
        if (callManager != null) callManager.track(m, false);
    }

    void onStrayResponse(SipMessage m) {
        callManager.onStrayResponse(m);
    }

    /** Hands a received request to the part that serves its method. */
    void onSipRequest(SipMessage m) {
        String method = m.method;
        // A NOTIFY whose Event is refer goes to callManager with the other call requests, not to
        // SubsHandler.
        if (method.equals("MESSAGE")) subsHandler.onMessage(m);
        else if (method.equals("SUBSCRIBE")) subsHandler.onSubscribe(m);
        else if (method.equals("NOTIFY") && !SipMessage.uriOf(m.get("Event")).equalsIgnoreCase("refer")) subsHandler.onNotify(m);
        else if (method.equals("OPTIONS")) {
            // OPTIONS is answered here with the methods and the body type the phone takes.
            SipMessage ok = sip.response(m, 200, "OK", SipStack.randomId());
            ok.add("Allow", "INVITE, ACK, BYE, CANCEL, OPTIONS, MESSAGE, SUBSCRIBE, NOTIFY, INFO, REFER");
            ok.add("Accept", "application/sdp");
            sip.respond(m, ok);
        } else if (method.equals("REGISTER") || method.equals("PUBLISH")) {
            sip.respond(m, 501, "Not Implemented", SipStack.randomId());
        } else {
            callManager.onRequest(m);
        }
    }

    void onSipTick(long now) {
        registrar.tick(now);
        subsHandler.tick(now);
        // With an interval of 30, a keep-alive goes out once 30000 ms have passed since the last
        // one, and only while registered.
        if (keepAliveInterval > 0 && registrar.state == SipRegistrar.REGISTERED && now - sip.lastKeepAlive > keepAliveInterval * 1000) sendKeepAlive("");
    }

    /** A CRLF keep-alive to the server keeps the NAT binding open. */
    boolean sendKeepAlive(String server) {
        if (sip == null) return false;
        // An empty server means the current SIP server; port 5060 is used when none is given.
        String srv = normalizeAddress(server.length() > 0 ? server : sipServer());
        if (srv.length() < 1) return false;
        // The time is taken before the send, so a failed send also waits a full interval before
        // the next try.
        sip.lastKeepAlive = currentTimeMs();
        try {
            return sip.sendRaw("\r\n\r\n", InetAddress.getByName(resolveAddress(srv)), getPort(srv, 5060));
        } catch (Exception e) {
            logError(4, "keep-alive", e);
            return false;
        }
    }

    //////////////////////// audio and recording

    // The media of the calls (each RtpSession adds itself and leaves when stopped), the volumes
    // (0-100; 50 keeps the level as captured or received) and the sounds being played.
    java.util.Vector<RtpSession> mediaSessions = new java.util.Vector<RtpSession>();
    int[] volumes = null;
    SoundPlayback sound = null;
    SoundPlayback ringSound = null;
    boolean pendingLoaded = false;
    // The call of each pending recording, "path\tcallid\tcaller\tcalled\n", kept as the pending list is.
    String pendingCalls = "";
    static final String[] VOLUME_KEYS = {"volume_speaker", "volume_microphone", "volume_ring"};

    /**
     * The G.711 payload types to offer, in the order of the codec levels that PhoneConfigurator
     * computes (higher first, PCMU first on a tie); a level of 0 leaves the codec out.
     */
    java.util.List<Integer> audioPayloadTypes() {
        java.util.List<Integer> list = new java.util.ArrayList<Integer>();
        if (pcmuLevel > 0) list.add(G711.PCMU);
        // The index puts PCMA first only when its level is strictly higher. pcmu 3 and pcma 5 give
        // [8, 0], equal levels give [0, 8], and pcmu 0 with pcma 2 gives [8].
        if (pcmaLevel > 0) list.add(pcmaLevel > pcmuLevel ? 0 : list.size(), G711.PCMA);
        return list;
    }

    /** The volume of dev: 1 speaker, 2 microphone, 3 ring (any other is the speaker). */
    synchronized int getVolume(int dev) {
        // Loaded from the stored settings on first use, each with a default of 50.
        if (volumes == null) {
            volumes = new int[3];
            for (int i = 0; i < 3; i++) volumes[i] = readIntSetting(VOLUME_KEYS[i], 50);
        }
        return volumes[dev == 2 ? 1 : dev == 3 ? 2 : 0];
    }

    /**
     * getVolume runs first so the array exists. The value is stored as given, without clamping.
     */
    synchronized void setVolume(int dev, int value) {
        getVolume(dev);
        int i = dev == 2 ? 1 : dev == 3 ? 2 : 0;
        volumes[i] = value;
        writeIntSetting(VOLUME_KEYS[i], value);
    }

    /** The media of line: -2 every call, -1 or 0 the call started last, else the call on that line. */
    java.util.List<RtpSession> mediaForLine(int line) {
        java.util.List<RtpSession> list = new java.util.ArrayList<RtpSession>();
        Object[] all = mediaSessions.toArray();
        for (int i = all.length - 1; i >= 0; i--) {
            RtpSession s = (RtpSession) all[i];
            if (line == -2 || (line > 0 && s.line == line) || (line <= 0 && list.isEmpty())) list.add(s);
        }
        return list;
    }

    /** Plays a sound file (start 1) or stops the one playing (start 0). */
    boolean playSound(int start, String file, int looping, boolean async, boolean local, boolean toPeer, int line, String device, boolean ring) {
        SoundPlayback s;
        synchronized (this) {
            // Any sound playing is stopped first, even when the new one then fails to load.
            if (sound != null) sound.stop();
            sound = null;
            if (start == 0) return true;
            // A file that is not found as given is looked up in userDir.
            if (!fileExists(file) && fileExists(userDir + file)) file = userDir + file;
            byte[] pcm;
            try {
                pcm = SoundPlayback.load(file);
            } catch (Throwable t) {
                logError(2, "play sound " + file, t);
                return false;
            }
            java.util.List<RtpSession> peers = toPeer ? mediaForLine(line) : null;
            // A sound meant only for the peer fails when that line has no media.
            if (!local && (peers == null || peers.isEmpty())) return false;
            if (device == null || device.length() < 1) device = ring ? audioDeviceRing : "";
            s = sound = new SoundPlayback(this, pcm, looping != 0, local, peers, ring, device);
            s.start();
        }
        // The wait runs outside the lock, so another thread can still stop the sound; a looping
        // sound is never waited for.
        if (!async && looping == 0) {
            try { s.worker.join(); } catch (Throwable t) { }
        }
        return true;
    }

    /** Plays the ring tone (the ringtone file, or a tone) until stopRing, when ringtoneMode asks. */
    synchronized void startRing() {
        // Does nothing while a ring is already playing, so repeated calls do not stack tones.
        if (ringtoneMode < 1 || ringSound != null) return;
        byte[] pcm = null;
        if (ringtone.length() > 0) {
            try {
                pcm = SoundPlayback.load(ringtone);
            } catch (Throwable t) {
                logError(3, "ringtone " + ringtone, t);
            }
        }
        if (pcm == null) pcm = SoundPlayback.ringTone();
        ringSound = new SoundPlayback(this, pcm, true, true, null, true, audioDeviceRing);
        ringSound.start();
    }

    synchronized void stopRing() {
        if (ringSound != null) ringSound.stop();
        ringSound = null;
    }

    /** Starts (start true) or stops recording the calls of line; now 0 also sets it for later calls. */
    boolean voiceRecord(int startstop, int now, String fileName, int line) {
        java.util.List<RtpSession> list = mediaForLine(line);
        boolean start = startstop != 0;
        // A toggle (2) follows the newest session: it starts when that session is not recording
        // and stops when it is. With no media, it follows voiceRecording.
        if (startstop == 2) start = list.isEmpty() ? voiceRecording == 0 : list.get(0).recording == null;
        boolean done = false;
        if (now == 0) {
            voiceRecording = start ? 1 : 0;
            done = true;
        }
        for (RtpSession s : list) {
            // The result is true when any session started recording, or when now is 0.
            if (start) done |= s.startRecording(fileName == null ? "" : fileName, true);
            else {
                s.stopRecording();
                done = true;
            }
        }
        return done;
    }

    /**
     * The wav file of a recording: fileName when given (in the storage or user folder unless it
     * has a folder), else voicerecfilenameprefix and, by voicerecfilename, 0 the date and parties,
     * 1 the call-id, 2 the parties and the date. An existing file is not overwritten.
     */
    String recordingPath(RtpSession s, String fileName) {
        String dir = storageDir.length() > 0 ? expandPath(storageDir) : userDir;
        makeDirs(dir);
        // For caller 100 and called 200, the default name is "rec_" + date_time + "_100_200.wav".
        // With no parties known, "line" and the line number is used.
        String parties = (s.caller.length() > 0 || s.called.length() > 0) ? s.caller + "_" + s.called : "line" + s.line;
        String name = fileName;
        if (name.length() < 1) {
            if (voiceRecFilename == 1 && s.callId.length() > 0) name = s.callId;
            else if (voiceRecFilename == 2) name = parties + "_" + dateTime();
            else name = dateTime() + "_" + parties;
            name = (voiceRecFilenamePrefix.length() > 0 ? voiceRecFilenamePrefix : "rec_") + name;
            // Characters other than letters, digits and ._+- become underscores, so the name is
            // valid on every platform.
            name = name.replaceAll("[^A-Za-z0-9._+-]", "_") + ".wav";
        }
        if (new File(name).getName().indexOf('.') < 0) name += ".wav";
        String path = new File(name).isAbsolute() || name.indexOf(File.separatorChar) >= 0 ? name : dir + name;
        String base = path.substring(0, path.lastIndexOf('.'));
        String ext = path.substring(path.lastIndexOf('.'));
        // An existing file gets _2, then _3 and so on before the extension.
        for (int i = 2; new File(path).exists(); i++) path = base + "_" + i + ext;
        return path;
    }

    /** A finished recording is posted to voicerecupload when that is set, and kept as pending. */
    void recordingFinished(RtpSession s, String path) {
        // Nothing is queued when no upload address is set.
        if (defaultUrl.length() < 1) return;
        loadPendingList();
        storedCount++;
        uploadMode = httpUploadMode;
        HttpFileUploader up = new HttpFileUploader(path, resolveName(path), this, keepRecFiles > 0 ? 1 : 2, s.callId, getString("username", ""), s.caller, s.called);
        // Records the call for the file, so a later uploadFiles can pass the call-id and parties
        // again.
        synchronized (this) { pendingCalls += path + "\t" + s.callId + "\t" + s.caller + "\t" + s.called + "\n"; }
        runUploads(java.util.Collections.singletonList(up));
    }

    /** Runs the uploads one after another in the background, then stores the pending list. */
    void runUploads(final java.util.List<HttpFileUploader> uploads) {
        Thread t = new Thread("RecUpload") {
            public void run() {
                for (HttpFileUploader up : uploads) up.run();
                savePendingList();
            }
        };
        // A daemon thread, so a pending upload does not keep the program from exiting.
        t.setDaemon(true);
        t.start();
    }

    synchronized void loadPendingList() {
        if (pendingLoaded) return;
        pendingLoaded = true;
        // Runs once. Stored values are put before any added since start, so nothing recorded
        // before the first load is lost.
        pendingList = getStoredString("pendinglist") + pendingList;
        pendingCalls = getStoredString("pendingcalls") + pendingCalls;
        storedCount += readIntSetting("storedcount", 0);
    }

    synchronized void savePendingList() {
        putString("storedcount", intToString(storedCount));
        putString("pendinglist", pendingList);
        String kept = "";
        java.util.List<String> files = pendingFiles();
        // Keeps only the call lines whose path is still in the pending list.
        for (String c : pendingCalls.split("\n")) if (files.contains(c.split("\t")[0])) kept += c + "\n";
        pendingCalls = kept;
        putString("pendingcalls", pendingCalls);
    }

    /** The path, call-id, caller and called of a pending recording (empty fields when not known). */
    synchronized String[] pendingCall(String path) {
        loadPendingList();
        // Fields come back in stored order; split with -1 keeps empty fields.
        for (String c : pendingCalls.split("\n")) if (c.startsWith(path + "\t")) return c.split("\t", -1);
        return new String[] {path, "", "", ""};
    }

    /** The paths of the pending recordings, each once ("name,path," entries). */
    java.util.List<String> pendingFiles() {
        loadPendingList();
        java.util.List<String> files = new java.util.ArrayList<String>();
        String[] p = pendingList.split(",");
        // "a.wav,/r/a.wav,b.wav,/r/b.wav," gives [/r/a.wav, /r/b.wav]; a path listed twice appears
        // once.
        for (int i = 1; i < p.length; i += 2) {
            if (p[i].length() > 0 && !files.contains(p[i])) files.add(p[i]);
        }
        return files;
    }

    /** Uploads files again (the pending ones when files is empty) to url, or to voicerecupload. */
    boolean uploadFiles(String files, String url) {
        java.util.List<String> list = files.trim().length() > 0 ? java.util.Arrays.asList(files.split(",")) : pendingFiles();
        java.util.List<HttpFileUploader> ups = new java.util.ArrayList<HttpFileUploader>();
        synchronized (this) {
            // With no files given, the pending list is cleared and rebuilt only by the new
            // uploads.
            if (files.trim().length() < 1) pendingList = "";
            uploadMode = httpUploadMode;
            for (String f : list) {
                f = f.trim();
                if (!fileExists(f)) continue;
                String[] c = pendingCall(f);
                // An explicit url uses the plain uploader, without the call details; missing files
                // are skipped.
                if (url.length() > 0) ups.add(new HttpFileUploader(url, f, resolveName(f), this));
                else if (defaultUrl.length() > 0) ups.add(new HttpFileUploader(f, resolveName(f), this, keepRecFiles > 0 ? 1 : 2, c[1], getString("username", ""), c[2], c[3]));
            }
        }
        if (ups.isEmpty()) {
            // With nothing to upload, the pending state is still saved, and false is returned.
            savePendingList();
            return false;
        }
        runUploads(ups);
        return true;
    }

    /** Forgets the pending recordings, deleting their files when delete is true. */
    synchronized boolean clearPending(boolean delete) {
        for (String f : pendingFiles()) {
            // The files are deleted only when delete is true; the list and count are cleared
            // either way.
            if (delete) deleteFile(f);
        }
        pendingList = "";
        storedCount = 0;
        savePendingList();
        return true;
    }

    //////////////////////// window

    // The status the window's status label shows; the parts that change the state set it.
    volatile String statusText = "Ready";

    void setStatus(String text) {
        statusText = text == null ? "" : text;
    }
}
