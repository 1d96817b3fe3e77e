package quarivia;
import java.awt.Component;
import java.nio.charset.Charset;
import javax.swing.JOptionPane;

/**
 * This class copies configuration keys into the engine and adjusts the phone GUI. phone and
 * settings must both be set before applySettings is called.
 */
public class SettingsApplier {
	quarivia_2 phone = null;

	PhoneEngine settings = null;

	boolean initialized = false;

	// Reads the configuration parameters into the engine and adjusts the GUI to them.
	private void applySettings() {
		// settings is dereferenced outside any try, so it must be non-null before this method
		// runs.
		if (settings.uiLevel > 4) {
			settings.extendedUi = true;
			phone.jButton29.setEnabled(true);
			phone.jButton29.setVisible(true);
			phone.jButton16.setVisible(true);
			phone.label7.setVisible(false);
		}

		try {
			// The header label is handled only for headerMode below 3. An empty header text hides
			// it.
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
			// defaultCompact only picks the default for the compact key. auto_call follows
			// compact, and disableAutoStart forces it off regardless.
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
			// preconfigServerAddress is the fallback here, but its own key is read further down,
			// so this uses the value from before that read.
			PhoneEngine.serverAddress = settings.getString("serveraddress", PhoneEngine.preconfigServerAddress).trim();

			settings.displaySipUsername = settings.getBoolean("displaysipusername", settings.displaySipUsername);
			settings.displayDisplayName = settings.getBoolean("displaydisplayname", settings.displayDisplayName);

			settings.fastEncrypt = settings.getBoolean("fastencrypt", settings.fastEncrypt);
			PhoneEngine.fastEncryptKey = settings.getString("fastencryptkey", PhoneEngine.fastEncryptKey);

			// The key material is derived after the key string is read, so it always matches the
			// final key. It is recomputed on every load.
			settings.fastEncryptKeyData = PhoneEngine.deriveKey(PhoneEngine.fastEncryptKey);

			// These only hide fields. A later load with the flag on does not show them again.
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
			// The register value is applied twice. parseBool sets a first guess, then exact
			// matches override it. Only the literal strings "false", "0", "true" and "2" settle
			// registration directly. Anything else, including an empty value, clears
			// registerAttempts and decides from the credentials found below.
			if (settings.parseBool(registerValue, false)) {
				if (phone.auto_register < 1) {
					phone.auto_register = 1;
				}
				if (settings.autoRegister < 1) {
					settings.autoRegister = 1;
				}
			} else {
				phone.auto_register = 0;
				settings.autoRegister = 0;
			}

			// "false" and "0" also clear mustConnect, and "2" sets it. The mustconnect key read
			// much later still overrides both.
			if (registerValue.equals("false") || registerValue.equals("0")) {
				phone.auto_register = 0;
				settings.autoRegister = 0;
				settings.mustConnect = false;
			} else if (registerValue.equals("true") || registerValue.equals("2")) {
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
				settings.registerAttempts = 0;

				// Username sources are tried in order and the first non-empty one wins: GUI
				// username, GUI auth username, then the configured keys. The "user" and "usr"
				// values are not passed through decodeValue.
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

				// The saved password is the fallback for the "password" key. The "pwd" and "md5"
				// values are used without decodeValue.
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

				// The priority is: disableAutoStart turns registration off, then a stored
				// md5Credential, then a username/password pair. The "< 2" guards mean a level of 2
				// or more is never lowered here. The "< 1" guards only raise a value to 1 and
				// never lower a higher one.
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
					// Registration stays off only when both the username and the password are
					// still the placeholder texts. Replacing either one enables it.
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

			// The engine's level is overwritten with the phone's, so phone.auto_register is the
			// final value after all the branches above.
			settings.autoRegister = phone.auto_register;

			phone.auto_capabilityrequest = Boolean.valueOf(settings.getString("capabilityrequest", "false"));
			phone.auto_natkeepalive = Boolean.valueOf(settings.getString("natkeepalive", "false"));

		} catch (Throwable e) {
		}

		// Everything from here to the end of the method sits in one try block. A throw at any key
		// skips all the keys after it, which keep their earlier values, and sets initError to 3.
		// The blocks above this one swallow failures silently.
		try {
			settings.wpapiConnectToAddress = settings.getString("wpapiconnecttoaddress", settings.wpapiConnectToAddress).trim();
			settings.wpapiListenPort = settings.getInt("wpapilistenport", settings.wpapiListenPort);
			settings.wpapiListenPortTls = settings.getInt("wpapilistenporttls", settings.wpapiListenPortTls);
			PhoneEngine.wpapiForceTls = settings.getInt("wpapiforcetls", PhoneEngine.wpapiForceTls);
			settings.wpapiUdpListenPort = settings.getInt("wpapiudplistenport", settings.wpapiUdpListenPort);
			settings.maxLogSize = settings.getLong("maxlogsize", settings.maxLogSize);
			settings.wpapiConnectPort = settings.getInt("wpapiconnectport", settings.wpapiConnectPort);

			// API ports are reapplied only when one of these three keys is explicitly non-empty.
			// Setting wpapilistenport alone does not trigger it.
			if ((settings.getString("wpapiconnectport", "").length() > 0) || (settings.getString("wpapilistenporttls", "").length() > 0) 
					|| (settings.getString("wpapiudplistenport", "").length() > 0)) {
				settings.applyApiPorts();
				// The level is checked first so the message string is built only when it will be
				// logged.
				if ((settings.logLevel >= 5) && (settings.getString("wpapiconnectport", "").length() > 0)) {
					settings.log(5, "EVENT, wpapiconnectport set to w " 
							+ PhoneEngine.intToString(settings.wpapiConnectPort));
				}
			}

			settings.techPrefix = settings.getString("techprefix", settings.techPrefix).trim();
			// When two keys feed one field, the one read later wins. Here numrewriterules
			// overrides filters.
			settings.numRewriteRules = settings.getString("filters", settings.numRewriteRules).trim();
			settings.numRewriteRules = settings.getString("numrewriterules", settings.numRewriteRules).trim();
			settings.numRewriteRulesAdv = settings.getString("numrewriterulesadv", settings.numRewriteRulesAdv).trim();

			settings.blacklist = settings.getString("blacklist", settings.blacklist).trim();

			settings.mediaEncHext = settings.getString("mediaenchext", settings.mediaEncHext).trim();

			PhoneEngine.brandId = settings.getInt("brandid", PhoneEngine.brandId);

			settings.applyBrand();

			// Values of 3 or more lock presence against configuration. The same rule applies to
			// enableBlf below.
			if (PhoneEngine.enablePresence < 3) {
				PhoneEngine.enablePresence = settings.getInt("enablepresence", PhoneEngine.enablePresence);
			}

			settings.enablePresenceSip = settings.getInt("enablepresencesip", settings.enablePresenceSip);
			// The suffixed per-value key overrides the generic one only while enablePresence is
			// exactly 1.
			if (PhoneEngine.enablePresence == 1) {
				settings.enablePresenceSip = settings.getInt("enablepresencesip_"
						+ settings.normalizeKey(settings.valueById(75149)), settings.enablePresenceSip);
			}

			if (PhoneEngine.enableBlf < 3) {
				PhoneEngine.enableBlf = settings.getInt("enableblf", PhoneEngine.enableBlf);
			}

			String systemUsername = settings.getString("systemusername", "").trim();
			// The value is saved only when it is non-empty, differs from the current one, and is
			// not the placeholder, so an unchanged value is not rewritten on every load.
			if (((systemUsername.length() > 0)
					&& !PhoneEngine.systemUsername.equals(systemUsername))
					&& !systemUsername.equals("USERNAME")) {
				PhoneEngine.systemUsername = systemUsername;
				settings.saveSetting("systemusername", PhoneEngine.systemUsername);
			}

			PhoneEngine.packageName = settings.getString("packagename", PhoneEngine.packageName)
					.trim();
			PhoneEngine.fcmClientId = settings.getString("fcmclientid", PhoneEngine.fcmClientId)
					.trim();
			PhoneEngine.fcmGateway = settings.getString("fcmgateway", PhoneEngine.fcmGateway)
					.trim();

			// -5 marks "not yet loaded". Once set, lastHasFcm is no longer taken from
			// configuration here.
			if (PhoneEngine.lastHasFcm == -5) {
				PhoneEngine.lastHasFcm = settings.getInt("lasthasfcm", PhoneEngine.lastHasFcm);
			}

			// Push settings are applied on first load and afterwards only when a reload is
			// requested.
			if (settings.reloadPush || !settings.pushInitialized) {
				settings.applyPushNotifications(settings.getInt("pushnotifications",
						PhoneEngine.pushNotifications), 7);
			}

			// brandname overrides brandnamestr.
			PhoneEngine.brandName = settings.getString("brandnamestr", PhoneEngine.brandName).trim();
			PhoneEngine.brandName = settings.getString("brandname", PhoneEngine.brandName).trim();

			PhoneEngine.licenseId = settings.getString("licenseid", PhoneEngine.licenseId).trim();

			PhoneEngine.tunnelServerAddress = settings.getString("tunnelserveraddress",
					PhoneEngine.tunnelServerAddress).trim();

			PhoneEngine.preconfigServerAddress = settings.getString("preconfig_serveraddress",
					PhoneEngine.preconfigServerAddress).trim();

			settings.opusExt = settings.getString("opusext", settings.opusExt).trim();

			// An empty lastpresence keeps the current status. invisibleSince records when the
			// invisible status was applied and is zero otherwise.
			String presence = settings.getString("lastpresence", settings.presenceStatus);
			if (presence.length() > 0) {
				settings.presenceStatus = presence;
				if (settings.presenceStatus.equalsIgnoreCase("invisible")) {
					settings.invisibleSince = PhoneEngine.now();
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

			// A positive opusallpayload replaces all four Opus payload numbers read just above.
			int opusallpayload = settings.getInt("opusallpayload", 0);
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

			// settings.transport keeps the raw configured value, which may be negative.
			// internalTransport gets the first non-negative value of transport, savedTransport and
			// the old internalTransport, or else 0. For example, transport -1 with savedTransport
			// 2 gives internalTransport 2.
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

			// An explicit itransport replaces the value derived above.
			settings.internalTransport = settings.getInt("itransport", settings.internalTransport);

			// mediaencryption overrides mediaenc. The configured snapshot is taken after both
			// reads.
			settings.mediaEncryption = settings.getInt("mediaenc", settings.mediaEncryption);
			settings.mediaEncryption = settings.getInt("mediaencryption", settings.mediaEncryption);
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
			// A value of 1 is resolved at once: 0 with a fixed server address, 2 without. So 1
			// never remains after loading.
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

			// Matching is case-insensitive, and an empty ssidCode never matches. The flag is only
			// ever set here, never cleared.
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
			// serveraddressfirst is used only when no direct server address was configured.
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

			// For transports 3, 4 and 5 with no direct server address, this forces connectMode 2
			// and turns STUN off unless useStun is 5 or more. It runs before the usestun keys are
			// read, so those keys can set STUN again.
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

			// Any useStun above 5, whether configured or left over, is clamped to 2. The three
			// keys are read in order, so use_fast_stun wins over use_stun, which wins over
			// usestun.
			if (PhoneEngine.useStun > 5) {
				PhoneEngine.useStun = 2;
			}
			
			// These are phone parameters, each defaulting to the previous one. Only a non-positive
			// use_fast_stun clears rtpStun, and the rtpstun key read next can set it again.
			int usestun = phone.getParameter("usestun", 1);
			int use_stun = phone.getParameter("use_stun", usestun);
			int use_fast_stun = phone.getParameter("use_fast_stun", use_stun);
			
			if (use_fast_stun < 1) {
				PhoneEngine.rtpStun = 0;
			}

			PhoneEngine.rtpStun = settings.getInt("rtpstun",
					PhoneEngine.rtpStun);
			// A zero rtpStun turns p2pRtp off unless it is already 2 or more. The p2prtp and
			// fast_ice keys read further down can still override this.
			if (PhoneEngine.rtpStun == 0) {
				if (PhoneEngine.p2pRtp < 2) {
					PhoneEngine.p2pRtp = 0;
				}
			}

			// On a LAN rtpStun becomes -1, not 0, so it stays distinguishable from "configured
			// off". The p2pRtp check above has already run by this point.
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

			// Of p2prtp, fast_ice and use_fast_ice, the last key present wins.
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
			// aqTest is applied after the p2p and STUN keys so that configuration cannot re-enable
			// them while it is active.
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

			// For each codec pair, the underscore key is read second and wins.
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
					settings.disableWbForPstn);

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
			// Any listed codec key that is explicitly present, whatever its value, cancels
			// alwaysAllowLowCodec 1. Presence is tested on the raw strings, so the order relative
			// to the codec reads below does not matter.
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

			// redialonfail defaults to 2, which leaves allowRecall alone. 0 caps it at 1, and 1
			// raises it to at least 3. An explicit allowrecall read next replaces either result.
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
			
			 // jitterSize must be 0..6. Out-of-range values become 3.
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

			// These account lists are read only above feature level 30.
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

			// holdtype overrides holdtypeonhold.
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
			
			// Only 0 and 1 map to a focusAudio value. An explicit focusaudio key read later wins
			// over both.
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
			
			// This applies only on Android and only when the key is present. It then overrides
			// voicerecording in both directions.
			if (PhoneEngine.isAndroid && settings.getString("androidvoicerecording", "").length() > 0) {
				if (settings.getBoolean("androidvoicerecording", false)) {
					settings.voiceRecording = 1;
				} else {
					settings.voiceRecording = 0;
				}
			}
			
			String voiceRecUpload = settings
					.getString("voicerecupload", "").trim();
			if (voiceRecUpload.length() > 0) {
				settings.setVoiceRecUpload(voiceRecUpload);
			}

			settings.voiceRecFormat = settings.getInt(
					"voicerecformat", settings.voiceRecFormat);

			settings.syncVoiceRec = settings.getInt(
					"syncvoicerec", settings.syncVoiceRec);

			settings.maxVoiceRecDiff = settings.getInt(
					"maxvoicerecdiff", settings.maxVoiceRecDiff);
			
			// This is applied after syncvoicerec is read, so configuration cannot enable sync
			// without audio streams 3 or above.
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

			// uploadretry overrides ftpretry.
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
			// A non-positive timer would be unusable, so it is reset to 10.
			if (settings.timer < 1L) {
				settings.timer = 10L;
			}

			settings.timer2 = settings.getLong(
					"timer2", settings.timer2);
			// timer2 is clamped to 1..1000, with 10 as the fallback. The period is recomputed only
			// for non-default values. For example, 5 gives 5 * 12000 = 60000.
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

			// An unsupported charset falls back to UTF-8, or to ISO-8859-1 if UTF-8 itself was the
			// one rejected. It is cleared if the fallback is unsupported too. Charset.isSupported
			// throws on illegal names, and that is only logged with the value kept. Empty values
			// are skipped.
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
					settings.logWarning(5,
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
					settings.logWarning(5,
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

			// Only these two exact values trigger a call. Any other value does nothing.
			int adbtlc = settings.getInt("adbtlc", 0);
			if (adbtlc == 741) {
				phone.API_SetBChange();
			} else if (adbtlc == 914) {
				phone.API_SetAChange();
			}			
	
			// Applied after the voicemail key, so below feature level 30 configuration cannot
			// enable it.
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

			// sipkeepalive false zeroes the interval even when keepaliveival is set.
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
			// A non-positive callTimeout yields the fixed cap 64800000 for maxCallDuration rather
			// than leaving it unlimited.
			if (settings.callTimeout < 1L) {
				settings.maxCallDuration = 64800000L;
			} else {
				settings.maxCallDuration = settings.callTimeout;
			}

			settings.hasIncomingCallPopup = settings
					.getBoolean("hasincomigcall",
					settings.hasIncomingCallPopup);

			settings.hasIncomingCallPopup = settings
					.getBoolean("hasincomingcall",
					settings.hasIncomingCallPopup);

			settings.hasIncomingCallPopup = settings.getBoolean(
					"hasincomingcallpopup",
					settings.hasIncomingCallPopup);
			
			// -1 marks an absent key. 1 or more forces the popup on and 0 forces it off,
			// overriding the three boolean aliases above.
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

			// showConfirmDialog is modal, so loading stops here until the user closes the message.
			String messageDlg = settings.getString(
					"messagedlg", "");
			if (messageDlg.length() > 0) {
				JOptionPane.showConfirmDialog(
						(Component) null, messageDlg,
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

			// A vadStat of 1 is raised to 2 on delays above 1500. A vadStat above 1 lifts vad to 4
			// unless vad is already 1 or at least 4. The alwaysvad and vad keys are read
			// afterwards, so an explicit vad wins.
			if (settings.vadStat == 1) {
				if (settings.networkDelay() > 1500) {
					settings.vadStat = 2;
				}
			}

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

			// aec2 defaults to 1. Below 1, aecFast becomes 0. At 2, aecFast becomes 2. At 3 or
			// more, aecVolume also becomes 2. At exactly 1, aecFast becomes 2 only when aec is
			// above 2. For example, aec2 = 3 gives aecFast 2 and aecVolume 2.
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

			// An aecFast of 1 falls back to 2 when aec is requested but not available. The
			// aec_fast key read next can still set 1.
			if ((settings.aecFast == 1) && (settings.aec > 0)
					&& !settings.isAecAvailable()) {
				settings.aecFast = 2;
			}

			settings.aecFast = settings
					.getInt("aec_fast", settings.aecFast);

			settings.aecVolume = settings
					.getInt("aec_volume", settings.aecVolume);

			// An aecFast of 1 is meaningless with aec off, so it is cleared even if it was
			// configured.
			if ((settings.aec < 1)
					&& (settings.aecFast == 1)) {
				settings.aecFast = 0;
			}

			settings.denoise = settings.getInt(
					"denoise", settings.denoise);


			settings.silenceSuppress = settings.getInt(
					"silencesupress", settings.silenceSuppress);
			// A value of -1 means automatic. It resolves to on only when delay is above 1000,
			// speed level is below 1, and silenceSuppressForce is not 0. This uses
			// silenceSuppressForce from before its key is read below.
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

			// The force setting overrides the automatic result. 0 means off and 1 means on. Other
			// values keep what was derived.
			if (settings.silenceSuppressForce == 0)
				settings.silenceSuppress = 0;
			else if (settings.silenceSuppressForce == 1) {
				settings.silenceSuppress = 1;
			}

			// slowNetworkMode is only raised here, never lowered.
			if ((PhoneEngine.slowNetworkMode < 3)
					&& (settings.networkDelay() > 2000)) {
				PhoneEngine.slowNetworkMode = 3;
			}

			settings.agc = settings.getInt("agc",
					settings.agc);

			settings.denoise = settings.getInt(
					"denoise", settings.denoise);

			// The fallback is the final silenceSuppress, not the current silenceSuppressFast, so
			// an unset key follows the main setting.
			settings.silenceSuppressFast = settings.getInt(
					"silencesupress_fast",
					settings.silenceSuppress);

			settings.agc = settings.getInt("agc",
					settings.agc);
			settings.agcFast = settings.getInt(
					"agc_fast", settings.agcFast);

			// With aec below 3 and no AEC available, all four processing settings are cleared.
			// This runs after their keys are read, so it overrides configuration. An aec of 3 or
			// more skips this check.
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

			// -2 marks an absent key. textmessaging (-1 or more) takes precedence over haschat.
			// haschat 0, 1, 2, 3 and 4 map to 0, 3, 5, 6 and -1. Other haschat values leave
			// textMessaging unchanged.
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

			// Series above 1 need extra initialisation after the value is read.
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
			// The header value is stored lowercased.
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

			// rejectOnBusy is touched only when the key is present. A value of 3 means automatic:
			// 0 when delay is below 770, otherwise 1. Only 0 enables rejectOnBusy, and the
			// rejectonbusy key read later overrides this.
			int rejectOnVoipBusy = 3;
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

			// -1 marks an absent key. Modes 0 and 1 clear all forwarding and set autoAccept off or
			// on. Mode 2 fills "always" from busy, then timed, then no-answer. Mode 3 fills
			// "timed" from always, then busy. Modes 4 and 5 set autoIgnore to 1 and 2 and leave
			// no-answer forwarding in place. Values above 5 change nothing.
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

			// This counter is decremented and saved on every load that finds it positive. For
			// example, 3 becomes 2, so a value counts down across starts.
			if (PhoneEngine.xdidChange > 0) {
				PhoneEngine.xdidChange = PhoneEngine.xdidChange - 1;
				settings.saveIntSetting("xdidchange", PhoneEngine.xdidChange);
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
			
			// The initial polling value is snapshotted after both polling keys are read.
			settings.pollingInitial = settings.polling;
			// Of the four event keys, the last one present wins.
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
			
			// -2 marks an absent key. -1 and 1 force callReceiver to -1 and 2. 0 keeps an existing
			// 0 and otherwise sets 1.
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

			// The same key is read both as text and as a number.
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
			
			// With no media timeout, the notify value is read with default 0 instead of the
			// current value. Otherwise the current value is the fallback.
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
			
			// The offlinechat key feeds both the numeric mode and the text.
			PhoneEngine.offlineChatText = settings.getString(
					"offlinechat", PhoneEngine.offlineChatText).trim();

			PhoneEngine.base64Chat = settings.getInt(
					"base64chat", PhoneEngine.base64Chat);

			String sendEarlyMediaValue = settings.getString("sendearlymedia", "");

			// Literal "true" and "false" map to 5 and 2. A numeric n of 1 or more is stored as n +
			// 3 (1 → 4, 2 → 5), and 0 stays 0. The earlymedia key overrides only in the numeric
			// branch.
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
			settings.initError = 3;
			settings.logError(3, "init 0", e);
		}
	}

}
