package quarivia;
import java.net.URLEncoder;
import javax.swing.JOptionPane;

/**
 * Copies configuration values into settings fields and static ConfigStore fields, and shows or
 * hides two phone buttons. phone and settings start as null and are not set here. If either is
 * still null, each block fails at its first use and the error is swallowed.
 */
public class SettingsApplier {
    QuariVia phone = null;
    ConfigStore settings = null;
    boolean configured = false;

    /**
     * Runs as five separate try blocks. Each one catches Throwable and drops it, so a failure
     * stops only the rest of its own block, and later blocks still run. The order matters: the
     * first block sets useEncryption, which the second reads, and the video values set in the
     * fourth block are checked again in the last one.
     */
    private void applyConfig() {
        try {
            phone.PutToDebugLog(5, "EVENT, " + settings.instanceTag + " trigger txr");
            settings.verifyLicense();
            // A licenseResult other than 1 or 2 shows nothing. Each dialog is modal and blocks
            // this thread until it is closed.
            if (settings.licenseResult == 1) {
                if (settings.licenseAbortState == 1) {
                    JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", "Invalid license", JOptionPane.ERROR_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(null, "License verification failed", "Invalid license", JOptionPane.ERROR_MESSAGE);
                }
            } else if (settings.licenseResult == 2) {
                JOptionPane.showMessageDialog(null, "Thank you. Your license key appears to be valid at first glance.", "License Activated Successfully", JOptionPane.INFORMATION_MESSAGE);

            }

            // hasResist is worked out from currTunneledCall and useTunneling before both are
            // reread below, so the default for "usetunneling" comes from the state before this
            // call. The first test wins. If currTunneledCall is above 102 and tunneling is not
            // possible, the default is 0 even when useTunneling is 2 or more. Otherwise a prior
            // useTunneling of 3 gives 2, and 0 or 1 gives 1.
            int hasResist = 1;
            if (settings.currTunneledCall > 102 && !ConfigStore.tunnelingPossible()) {
                hasResist = 0;
            } else if (ConfigStore.useTunneling >= 2) {
                hasResist = 2;
            }

            // Mode 1 tries four key spellings in order, and the first non-empty one wins. If all
            // four are empty, an empty string is passed along with the current useEncryption as
            // fallback. An encryptionMode other than 0, 1 or 2 leaves useEncryption as it was.
            if (settings.encryptionMode == 1) {
                String mypassword = settings.getConfigString("encrypt", "");

                if (mypassword.length() < 1) {
                    mypassword = settings.getConfigString("encrypted", "");
                }

                if (mypassword.length() < 1) {
                    mypassword = settings.getConfigString("useencryption", "");
                }

                if (mypassword.length() < 1) {
                    mypassword = settings.getConfigString("use_encryption", "");
                }
                ConfigStore.useEncryption = settings.toBoolean(mypassword.toLowerCase().trim(), ConfigStore.useEncryption);
            } else if (settings.encryptionMode == 0) {
                ConfigStore.useEncryption = false;
            } else if (settings.encryptionMode == 2) {
                ConfigStore.useEncryption = true;
            }

            // cryptLevel is zeroed only when encryption is on, no tunnel address is set and the
            // level is below 5; levels of 5 and up are kept. The second block zeroes it under
            // similar conditions without a level check.
            if (ConfigStore.useEncryption && ConfigStore.tunnelAddress.length() < 1 && ConfigStore.cryptLevel < 5) {
                ConfigStore.cryptLevel = 0;
            }

            settings.currTunneledCall = settings.getConfigInt("currtunneledcall", settings.currTunneledCall);
            ConfigStore.useTunneling = settings.getConfigInt("usetunneling", hasResist);

            // Tunneling mode 1 drops to 0 only when all of these hold: there is no usable
            // encrypted transport (transport not 21, encryption off, or no tunnel key), no tunnel
            // address, and the server is empty or both user names are empty. Example: useTunneling
            // 1, empty tunnelAddress and empty server gives 0 whatever the transport.
            if (ConfigStore.useTunneling == 1 && (ConfigStore.transportType != 21 || !ConfigStore.useEncryption || settings.tunnelKey.length() < 1) && ConfigStore.tunnelAddress.length() < 1
                    && (phone.GetFieldServer().length() < 1 || (phone.GetFieldAuthusername().length() < 1 && phone.GetFieldUsername().length() < 1))) {
                phone.PutToDebugLog(5, "EVENT,disable tunneling 1");
                ConfigStore.useTunneling = 0;
            }
        } catch (Throwable e) {
        }
        try {
            // If the server holds knownServerPart, a protocolMode below 3 is raised to 7 while 3
            // or more is kept, and featureLevel is raised to at least 40.
            if (phone.GetFieldServer().indexOf(settings.knownServerPart) >= 0) {
                if (ConfigStore.protocolMode < 3) {
                    ConfigStore.protocolMode = 7;
                }

                ConfigStore.signalingMode = 2;
                if (settings.featureLevel < 40) {
                    settings.featureLevel = 40;
                }
                settings.logEvent(5, "EVENT,set iswsptrt3 to " + ConfigStore.intToStr(ConfigStore.protocolMode));
            } else if (ConfigStore.protocolMode == 7 && ConfigStore.defaultProtocolMode >= 0) {
                ConfigStore.protocolMode = ConfigStore.defaultProtocolMode;
                settings.logEvent(5, "EVENT,set iswsptrt4 to " + ConfigStore.intToStr(ConfigStore.protocolMode));
            }

            // Security modes 3, 4 and 5 set encryptionMode to 2, but the encryption block above
            // has already run. useEncryption therefore changes only on the next applyConfig call.
            // relayMode and cryptLevel are zeroed at once.
            if (settings.getSecurityMode() == 3 || settings.getSecurityMode() == 4 || settings.getSecurityMode() == 5) {
                settings.encryptionMode = 2;
                ConfigStore.cryptLevel = 0;
                settings.relayMode = 0;
            } else if (ConfigStore.useEncryption && ConfigStore.tunnelAddress.length() < 1) {
                settings.relayMode = 0;
                ConfigStore.cryptLevel = 0;
            }

            // Each pair reads the plain key first and the "cfg" key second, so the "cfg" key wins
            // when both are present.
            settings.networkSpeed = settings.getConfigInt("networkspeed", settings.networkSpeed);
            settings.networkSpeed = settings.getConfigInt("cfgnetworkspeed", settings.networkSpeed);
            settings.cpuSpeed = settings.getConfigInt("cpuspeed", settings.cpuSpeed);
            settings.cpuSpeed = settings.getConfigInt("cfgcpuspeed", settings.cpuSpeed);
            settings.setQos = settings.getConfigInt("setqos", settings.setQos);
        } catch (Throwable e) {
        }
        try {
            // The longer of the two rule strings wins, and on equal length the one from
            // getNumberRewriteRules is kept. Example: "" against "0;1" keeps "0;1".
            settings.numRewriteRules = settings.getNumberRewriteRules();
            String rewriteRules[] = new String[2];
            rewriteRules[0] = settings.numRewriteRules;
            rewriteRules[1] = settings.getConfigString("numrewriterules", settings.numRewriteRules).trim();
            if (rewriteRules[1].length() > rewriteRules[0].length()) {
                settings.numRewriteRules = rewriteRules[1];
            }
            if (settings.numRewriteRules.length() > 0) {
                phone.PutToDebugLog(5, "EVENT, number rewrite rules: " + settings.numRewriteRules);
            }
        } catch (Throwable e) {
        }
        try {
            // This inner try keeps a header failure from skipping the key reads that follow.
            try {
                String sipHeaders[] = new String[2];
                // The config key is tried first. Only when it is empty does the code fall back to
                // the system property (standalone) or the applet parameter. The text "null" in any
                // case counts as absent.
                sipHeaders[0] = settings.getConfigString("customsipheader", "").trim();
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
            settings.apiKey = settings.getConfigString("apikey", settings.apiKey).trim();
            settings.serverApiKey = settings.getConfigString("serverapikey", settings.serverApiKey).trim();
            settings.serverApiUrl = settings.getConfigString("serverapiurl", settings.serverApiUrl).trim();
            settings.archive = settings.getConfigString("archive", settings.archive).trim();
            // httpServerAddress falls back to "" instead of its current value, so a missing key
            // clears it on every call. The same holds for continousCallTo and both STUN servers.
            // Most other fields keep their current value as fallback.
            ConfigStore.httpServerAddress = settings.getConfigString("httpserveraddress", "").trim();
            settings.bargeInHeader = settings.getConfigString("bargeinheader", settings.bargeInHeader).trim();
            settings.wpNotificationPrefix = settings.getConfigString("wpnotificationprefix", settings.wpNotificationPrefix).trim();
            settings.continousCallTo = settings.getConfigString("continouscallto", "").trim();
            ConfigStore.stunServer = settings.getConfigString("stunserver", "").trim();
            ConfigStore.stunServer2 = settings.getConfigString("stunserver2", "").trim();
            ConfigStore.remoteHttpPort = settings.getConfigInt("remotehttpport", ConfigStore.remoteHttpPort);
            ConfigStore.remoteTunnelTlsPort = settings.getConfigInt("remotetunneltlsport", ConfigStore.remoteTunnelTlsPort);
            settings.udpTos = settings.getConfigInt("udptos", settings.udpTos);
            settings.doAecFastManual = settings.getConfigInt("doaec_fast_manual", settings.doAecFastManual);
            settings.sendReinviteOnNoAudio = settings.getConfigInt("sendreinviteonnoaudio", settings.sendReinviteOnNoAudio);
            settings.stunIsNotOkCount = settings.getConfigInt("stunisnotokcount", settings.stunIsNotOkCount);
            settings.stunIsNotOkCount2 = settings.getConfigInt("stunisnotokcount2", settings.stunIsNotOkCount2);
            settings.stunIsNotOkCount3 = settings.getConfigInt("stunisnotokcount3", settings.stunIsNotOkCount3);
            settings.vibrate = settings.getConfigInt("vibrate", settings.vibrate);
            settings.allCallCount = settings.getConfigInt("allcallcount", settings.allCallCount);
            settings.allSuccCallCount = settings.getConfigInt("allsucccallcount", settings.allSuccCallCount);
            settings.lastCodecUsed = settings.getConfigInt("lastcodecused", settings.lastCodecUsed);
            settings.audioDeviceHash = settings.getConfigInt("audiodevicehash", settings.audioDeviceHash);
            settings.audioDeviceHash2 = settings.getConfigInt("audiodevicehash2", settings.audioDeviceHash2);
            settings.statJitterStart = settings.getConfigInt("stat_jitter_start", settings.statJitterStart);
            settings.statJitterAll = settings.getConfigInt("stat_jitter_all", settings.statJitterAll);
            settings.exitMethod = settings.getConfigInt("exitmethod", settings.exitMethod);
            ConfigStore.fastExit = settings.getConfigInt("fastexit", ConfigStore.fastExit);
            ConfigStore.systemExit = settings.getConfigInt("systemexit", ConfigStore.systemExit);
            settings.exitUrl = settings.getConfigString("exiturl", settings.exitUrl).trim();
            ConfigStore.knownDomain = settings.getConfigString("knowndomain", ConfigStore.knownDomain).trim();
            ConfigStore.knownIp = settings.getConfigString("knownip", ConfigStore.knownIp).trim();
            settings.skipAudioDevFail = settings.getConfigBool("skipaudiodevfail", settings.skipAudioDevFail);
            settings.remoteTcpTunnelingRPort = settings.getConfigInt("remotetcptunnelingrport", settings.remoteTcpTunnelingRPort);
            // The whole video section is skipped unless video is supported and canUseVideo agrees.
            // The final block still checks hasVideo either way.
            if (ConfigStore.videoSupported && settings.canUseVideo()) {
                ConfigStore.hasVideo = settings.getConfigBool("has_video", ConfigStore.hasVideo);
                ConfigStore.videoSetting = settings.getConfigInt("video", -1);
                int videoMode = settings.getConfigInt("cfgvideo", -1);
                // derive the video mode from the older "video" setting when "cfgvideo" is not set
                if (videoMode < 0 && ConfigStore.videoSetting >= 0) {
                    if (ConfigStore.videoSetting < 1) {
                        videoMode = 2;
                    } else if (ConfigStore.videoSetting == 1) {
                        videoMode = 6;
                    } else {
                        videoMode = 8;
                    }
                }

                // These baseline video values are set before the switch. Modes 8 and 10 raise them
                // and restart video launch state with a fresh init tick. Mode 2 also clears
                // videoSupported, so the final block keeps video off. Any mode not listed, 7
                // included, clears hasVideo here.
                if (videoMode >= 0) {
                    ConfigStore.cfgVideo = videoMode;
                    settings.videoSendSdp = 1;
                    settings.videoAutoAccept = 6;
                    settings.videoAutoSend = 1;
                    settings.videoAutoSendOnRec = 5;
                    switch (videoMode) {
                        case 2:
                            ConfigStore.videoSupported = false;
                            ConfigStore.hasVideo = false;
                            break;

                        case 4:
                            ConfigStore.hasVideo = false;
                            break;

                        case 6:
                            ConfigStore.hasVideo = true;
                            break;

                        case 8:
                            ConfigStore.hasVideo = true;
                            settings.videoSendSdp = 1;
                            settings.videoAutoAccept = 10;
                            settings.videoAutoSend = 2;
                            settings.videoAutoSendOnRec = 10;
                            settings.videoLaunched = false;
                            settings.videoInitTick = ConfigStore.currentTick();
                            settings.videoLastTick = 0L;
                            settings.videoInitPending = true;
                            break;

                        case 10:
                            ConfigStore.hasVideo = true;
                            settings.videoSendSdp = 2;
                            settings.videoAutoAccept = 15;
                            settings.videoAutoSend = 2;
                            settings.videoAutoSendOnRec = 15;
                            settings.videoLaunched = false;
                            settings.videoInitTick = ConfigStore.currentTick();
                            settings.videoLastTick = 0L;
                            settings.videoInitPending = true;
                            break;

                        default:
                            ConfigStore.hasVideo = false;
                            break;
                    }
                }
                // The detailed keys are read whenever hasVideo is set or the mode is above 2.
                // Modes 4 and 7 therefore read them even though hasVideo is false at this point.
                // Values read here replace the baseline set above.
                if (ConfigStore.hasVideo || videoMode > 2) {
                    settings.videoTestMode = settings.getConfigInt("video_testmode", settings.videoTestMode);
                    settings.videoSendSdp = settings.getConfigInt("video_sendsdp", settings.videoSendSdp);
                    settings.videoAutoAccept = settings.getConfigInt("video_autoaccept", settings.videoAutoAccept);
                    settings.videoAutoSendOnRec = settings.getConfigInt("video_autosendonrec", settings.videoAutoSendOnRec);
                    settings.videoAutoSend = settings.getConfigInt("video_autosend", settings.videoAutoSend);
                    settings.videoRecorderLaunchMode = settings.getConfigInt("video_recorderlaunchmode", settings.videoRecorderLaunchMode);
                    settings.videoPlayerLaunchMode = settings.getConfigInt("video_playerlaunchmode", settings.videoPlayerLaunchMode);
                    settings.videoDownloadMode = settings.getConfigInt("video_downloadmode", settings.videoDownloadMode);
                    settings.videoH264Payload = settings.getConfigInt("video_h264payload", settings.videoH264Payload);
                    settings.videoH263Payload = settings.getConfigInt("video_h263payload", settings.videoH263Payload);
                    settings.videoMpeg4Payload = settings.getConfigInt("video_mpeg4payload", settings.videoMpeg4Payload);
                    // The payload type fields follow the values just read, so they stay in step
                    // with the video_*payload keys.
                    settings.h264PayloadType = settings.videoH264Payload;
                    settings.h263PayloadType = settings.videoH263Payload;
                    settings.mpeg4PayloadType = settings.videoMpeg4Payload;
                    settings.videoProfile = settings.getConfigInt("video_profile", settings.videoProfile);
                    settings.videoExitMethod = settings.getConfigInt("video_exitmethod", settings.videoExitMethod);
                    settings.videoExitUrl = settings.getConfigString("video_exiturl", settings.videoExitUrl).trim();
                    settings.videoMuxer = settings.getConfigString("video_muxer", settings.videoMuxer);
                    settings.videoMlibDirPlay = settings.getConfigString("video_mlibdirplay", settings.videoMlibDirPlay);
                    settings.videoMlibDirRec = settings.getConfigString("video_mlibdirrec", settings.videoMlibDirRec);
                    settings.videoSdpFilePath = settings.getConfigString("video_sdpfilepath", settings.videoSdpFilePath);
                    settings.videoSdpFileName = settings.getConfigString("video_sdpfilename", settings.videoSdpFileName);
                    settings.videoVenc = settings.getConfigString("video_venc", settings.videoVenc);
                    settings.videoCaching = settings.getConfigInt("video_caching", settings.videoCaching);
                    settings.videoFps = settings.getConfigInt("video_fps", settings.videoFps);
                    settings.videoLevel = settings.getConfigInt("video_level", settings.videoLevel);
                    settings.videoVWidth = settings.getConfigInt("video_vwidth", settings.videoVWidth);
                    settings.videoVHeight = settings.getConfigInt("video_vheight", settings.videoVHeight);
                    settings.videoFWidth = settings.getConfigInt("video_fwidth", settings.videoFWidth);
                    settings.videoFHeight = settings.getConfigInt("video_fheight", settings.videoFHeight);
                    settings.videoBitrate = settings.getConfigInt("video_bitrate", settings.videoBitrate);
                    settings.videoPayloadRewrite = settings.getConfigInt("video_payloadrewrite", settings.videoPayloadRewrite);
                    settings.videoPayloadRewriteRtp = settings.getConfigInt("video_payloadrewrite_rtp", settings.videoPayloadRewriteRtp);
                    settings.videoSeparateJvm = settings.getConfigInt("video_separatejvm", settings.videoSeparateJvm);
                    settings.videoLiveCache = settings.getConfigInt("video_livecache", settings.videoLiveCache);
                    settings.videoNetworkCache = settings.getConfigInt("video_networkcache", settings.videoNetworkCache);
                    settings.videoNeedLocalPlayback = settings.getConfigInt("video_needlocalplayback", settings.videoNeedLocalPlayback);
                    settings.videoSeparateLocalPlayback = settings.getConfigInt("video_separatelocalplayback", settings.videoSeparateLocalPlayback);
                    settings.mvideLaunchType = settings.getConfigInt("mvidelaunch_type", settings.mvideLaunchType);
                    settings.videoPort = settings.getConfigInt("video_port", settings.videoPort);
                    settings.videoPlayerPort = settings.getConfigInt("video_player_port", settings.videoPlayerPort);
                    settings.videoRecPort = settings.getConfigInt("video_rec_port", settings.videoRecPort);
                    settings.videoScreenPort = settings.getConfigInt("video_screen_port", settings.videoScreenPort);
                    settings.videoCodecUse = settings.getConfigInt("video_codec_use", settings.videoCodecUse);
                    settings.profileLevelId = settings.getConfigString("profilelevelid", settings.profileLevelId);
                    settings.sprop = settings.getConfigString("sprop", settings.sprop);
                    settings.spropAlt = settings.getConfigString("sprop", settings.spropAlt);

                    // A positive fps or a positive level replaces both sprop values with "d",
                    // whatever was read above.
                    if (settings.videoFps > 0) {
                        settings.sprop = "d";
                        settings.spropAlt = "d";
                    }
                    if (settings.videoLevel > 0) {
                        settings.sprop = "d";
                        settings.spropAlt = "d";
                    }
                    settings.videoRecordParams = settings.getConfigString("video_recordparams", settings.videoRecordParams);
                    settings.videoCodecParams = settings.getConfigString("video_codecparams", settings.videoCodecParams);
                    settings.videoCodec = settings.getConfigString("video_codec", settings.videoCodec);
                    settings.videoIp = settings.getConfigString("video_ip", settings.videoIp);
                    settings.videoPlayerIp = settings.getConfigString("video_player_ip", settings.videoPlayerIp);
                    settings.videoRecIp = settings.getConfigString("video_rec_ip", settings.videoRecIp);
                    settings.videoScreenIp = settings.getConfigString("video_screen_ip", settings.videoScreenIp);
                    settings.videoHtmlPageName = settings.getConfigString("video_htmlpagename", settings.videoHtmlPageName);
                    settings.videoHtmlPageNameRec = settings.getConfigString("video_htmlpagenamerec", settings.videoHtmlPageNameRec);
                    settings.videoHtmlPageMode = settings.getConfigString("video_htmlpagemode", settings.videoHtmlPageMode);
                    settings.videoWebcamName = settings.getConfigString("video_webcamname", settings.videoWebcamName);
                    // The name is URL-encoded as UTF-8 only when non-empty. Example: "My Cam"
                    // becomes "My+Cam".
                    if (settings.videoWebcamName.length() > 0) {
                        settings.videoWebcamName = URLEncoder.encode(settings.videoWebcamName, "UTF-8");
                    }
                    settings.videoMrl = settings.getConfigString("video_mrl", settings.videoMrl);
                    settings.videoParam1 = settings.getConfigString("video_param1", settings.videoParam1);
                    settings.videoParam2 = settings.getConfigString("video_param2", settings.videoParam2);
                    settings.videoParam3 = settings.getConfigString("video_param3", settings.videoParam3);
                    settings.videoParam4 = settings.getConfigString("video_param4", settings.videoParam4);
                    settings.videoParam5 = settings.getConfigString("video_param5", settings.videoParam5);
                    settings.videoParam6 = settings.getConfigString("video_param6", settings.videoParam6);
                    settings.videoParam7 = settings.getConfigString("video_param7", settings.videoParam7);
                    settings.videoParam8 = settings.getConfigString("video_param8", settings.videoParam8);
                    settings.videoParam9 = settings.getConfigString("video_param9", settings.videoParam9);
                    settings.videoAddParam1 = settings.getConfigString("video_addparam1", settings.videoAddParam1);
                    settings.videoAddParam2 = settings.getConfigString("video_addparam2", settings.videoAddParam2);
                    settings.videoAddParam3 = settings.getConfigString("video_addparam3", settings.videoAddParam3);
                    settings.videoPlayerMrl = settings.getConfigString("video_player_mrl", settings.videoPlayerMrl);
                    settings.videoPlayerParam1 = settings.getConfigString("video_player_param1", settings.videoPlayerParam1);
                    settings.videoPlayerParam2 = settings.getConfigString("video_player_param2", settings.videoPlayerParam2);
                    settings.videoPlayerParam3 = settings.getConfigString("video_player_param3", settings.videoPlayerParam3);
                    settings.videoPlayerParam4 = settings.getConfigString("video_player_param4", settings.videoPlayerParam4);
                    settings.videoPlayerParam5 = settings.getConfigString("video_player_param5", settings.videoPlayerParam5);
                    settings.videoPlayerParam6 = settings.getConfigString("video_player_param6", settings.videoPlayerParam6);
                    settings.videoPlayerParam7 = settings.getConfigString("video_player_param7", settings.videoPlayerParam7);
                    settings.videoPlayerParam8 = settings.getConfigString("video_player_param8", settings.videoPlayerParam8);
                    settings.videoPlayerParam9 = settings.getConfigString("video_player_param9", settings.videoPlayerParam9);
                    settings.videoPlayerAddParam1 = settings.getConfigString("video_player_addparam1", settings.videoPlayerAddParam1);
                    settings.videoPlayerAddParam2 = settings.getConfigString("video_player_addparam2", settings.videoPlayerAddParam2);
                    settings.videoPlayerAddParam3 = settings.getConfigString("video_player_addparam3", settings.videoPlayerAddParam3);
                    settings.videoRecMrl = settings.getConfigString("video_rec_mrl", settings.videoRecMrl);
                    settings.videoRecParam1 = settings.getConfigString("video_rec_param1", settings.videoRecParam1);
                    settings.videoRecParam2 = settings.getConfigString("video_rec_param2", settings.videoRecParam2);
                    settings.videoRecParam3 = settings.getConfigString("video_rec_param3", settings.videoRecParam3);
                    settings.videoRecParam4 = settings.getConfigString("video_rec_param4", settings.videoRecParam4);
                    settings.videoRecParam5 = settings.getConfigString("video_rec_param5", settings.videoRecParam5);
                    settings.videoRecParam6 = settings.getConfigString("video_rec_param6", settings.videoRecParam6);
                    settings.videoRecParam7 = settings.getConfigString("video_rec_param7", settings.videoRecParam7);
                    settings.videoRecParam8 = settings.getConfigString("video_rec_param8", settings.videoRecParam8);
                    settings.videoRecParam9 = settings.getConfigString("video_rec_param9", settings.videoRecParam9);
                    settings.videoRecAddParam1 = settings.getConfigString("video_rec_addparam1", settings.videoRecAddParam1);
                    settings.videoRecAddParam2 = settings.getConfigString("video_rec_addparam2", settings.videoRecAddParam2);
                    settings.videoRecAddParam3 = settings.getConfigString("video_rec_addparam3", settings.videoRecAddParam3);
                    settings.videoScreenMrl = settings.getConfigString("video_screen_mrl", settings.videoScreenMrl);
                    settings.videoScreenParam1 = settings.getConfigString("video_screen_param1", settings.videoScreenParam1);
                    settings.videoScreenParam2 = settings.getConfigString("video_screen_param2", settings.videoScreenParam2);
                    settings.videoScreenParam3 = settings.getConfigString("video_screen_param3", settings.videoScreenParam3);
                    settings.videoScreenParam4 = settings.getConfigString("video_screen_param4", settings.videoScreenParam4);
                    settings.videoScreenParam5 = settings.getConfigString("video_screen_param5", settings.videoScreenParam5);
                    settings.videoScreenParam6 = settings.getConfigString("video_screen_param6", settings.videoScreenParam6);
                    settings.videoScreenParam7 = settings.getConfigString("video_screen_param7", settings.videoScreenParam7);
                    settings.videoScreenParam8 = settings.getConfigString("video_screen_param8", settings.videoScreenParam8);
                    settings.videoScreenParam9 = settings.getConfigString("video_screen_param9", settings.videoScreenParam9);
                    settings.videoScreenAddParam1 = settings.getConfigString("video_screen_addparam1", settings.videoScreenAddParam1);
                    settings.videoScreenAddParam2 = settings.getConfigString("video_screen_addparam2", settings.videoScreenAddParam2);
                    settings.videoScreenAddParam3 = settings.getConfigString("video_screen_addparam3", settings.videoScreenAddParam3);
                    // This second switch runs after the per-key reads, so its values win over
                    // them. Modes 7 and 10 raise values to at least their floors. Mode 10 always
                    // forces videoAutoAccept and videoAutoSendOnRec to 15. Mode 7 ends with
                    // hasVideo true even though the first switch cleared it. Mode 8 has no case
                    // here and keeps the values set by the first switch.
                    if (videoMode >= 0) {
                        switch (videoMode) {
                            case 2:
                                ConfigStore.videoSupported = false;
                                ConfigStore.hasVideo = false;
                                break;

                            case 4:
                                ConfigStore.hasVideo = false;
                                break;

                            case 6:
                                ConfigStore.hasVideo = true;
                                break;

                            case 7:
                                ConfigStore.hasVideo = true;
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
                                settings.videoInitTick = ConfigStore.currentTick();
                                settings.videoLastTick = 0L;
                                settings.videoInitPending = true;
                                break;

                            case 10:
                                ConfigStore.hasVideo = true;
                                if (settings.videoSendSdp < 2) {
                                    settings.videoSendSdp = 2;
                                }
                                settings.videoAutoAccept = 15;
                                if (settings.videoAutoSend < 2) {
                                    settings.videoAutoSend = 2;
                                }
                                settings.videoAutoSendOnRec = 15;
                                settings.videoLaunched = false;
                                settings.videoInitTick = ConfigStore.currentTick();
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
            // The final gate: any one of these three checks forces hasVideo off, even when the
            // video section was skipped. The two buttons are enabled and shown exactly when
            // hasVideo remains true.
            if (!ConfigStore.videoSupported) {
                ConfigStore.hasVideo = false;
            }

            if (settings.featureLevel < 40) {
                ConfigStore.hasVideo = false;
            }

            if (!settings.videoAvailable()) {
                ConfigStore.hasVideo = false;
            }

            if (!ConfigStore.hasVideo) {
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
                // If only one of the two is positive, both stay as they are. If both are below 1,
                // they become 5 and 1.
                if (settings.videoAutoAccept < 1 && settings.videoAutoSend < 1) {
                    settings.videoAutoAccept = 5;
                    settings.videoAutoSend = 1;
                }
            }
        } catch (Throwable e) {
        }
    }

}
