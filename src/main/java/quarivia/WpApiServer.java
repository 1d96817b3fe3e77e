/*
 * Runs a control API for the phone engine on its own thread. openListeners opens one transport: a
 * UDP socket, a TLS or plain TCP server socket, or an outgoing TCP connection. run() then reads
 * from that transport until terminate() or an error stops it. Received text gathers in
 * pendingInput, and processReceived hands it to processCommand, which cuts out one command, tells
 * raw, HTTP and WebSocket clients apart, parses the arguments into params and has executeCommand
 * call the matching QuariVia method. The result is wrapped as plain text, XML, SOAP or JSON and
 * goes back through sendString, sendMessage and sendBytes, which also deliver the engine's cached
 * events to a client that connects later.
 */
package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Extends Thread so that run() reads and answers API traffic on its own thread; the fields below
 * hold the state of one connection at a time, and closeClients resets the per-client part of that
 * state between clients.
 */
public class WpApiServer extends Thread {

	/**
	 * The engine this server works for; logMessage does nothing while it is null, but most other
	 * methods use it directly, so the constructor must be given one.
	 */
	PhoneEngine core = null;
	ServerSocket serverSocket = null;
	/**
	 * Only one client is served at a time: clientSocket is the connection accepted in TCP or TLS
	 * listen mode and remoteSocket is the outgoing one in connect mode; inputStream and
	 * outputStream belong to whichever of them is current, and closeClients closes and nulls all
	 * four.
	 */
	Socket clientSocket = null;
	Socket remoteSocket = null;
	/**
	 * Bound by openListeners in UDP mode; it both receives commands and sends replies, and the
	 * replies go to remoteAddress and connectPort.
	 */
	DatagramSocket udpSocket = null;
	InputStream inputStream = null;
	OutputStream outputStream = null;
	/**
	 * Created in run() when a GET request asks for a WebSocket upgrade; run() uses it to decode
	 * incoming frames and sendBytes uses it to frame outgoing data.
	 */
	WebSocketHandler webSocket = null;
	RelayHandler relay = null;
	
	/**
	 * Set by terminate(); run() leaves its loop when it sees the flag at the top of a pass, and
	 * sendBytes and sendMessage refuse to send while it is set.
	 */
	boolean terminated = false;
	/**
	 * openListeners sets 1 after connecting out to apiRemoteAddress, 2 after opening a TLS or TCP
	 * server socket and 3 after binding UDP; run() chooses its receive path from this value, and 0
	 * makes sendBytes refuse every send.
	 */
	int mode = 0; // none, relay, tls/tcp listen, udp listen
	/**
	 * Non-zero only until run() enters its loop; while it is set and less than 5000 ms old,
	 * refused sends are logged as happening on startup.
	 */
	long startTime = 0;
	String remoteAddress = "";
	int connectPort = 19421;

	/**
	 * Size limit for one read: run() allocates this plus 1024 bytes and reads at most 39980 at a
	 * time, and sendBytes sends a single WebSocket frame only for payloads under a quarter of it
	 * (10000 bytes).
	 */
	public static final int maxBufferSize = 40000;
	/**
	 * run() sets 1 for the first accepted client and calls onNewBrowserSession, and sets 2 for
	 * every later client; API_Start or extcmd_version in state 2 repeats onNewBrowserSession and
	 * moves the state to 3.
	 */
	int sessionState = 0; // 1: first client connected, 2: client reconnected, 3: reconnect handled
	boolean closing = false;
	/**
	 * Log throttles for sendBytes, cleared by the first logged refusal; after that, refused text
	 * that contains "LOG," is no longer logged, so messages that carry log text do not each add
	 * another log line.
	 */
	boolean warnNoClient = true;
	boolean warnNotSending = true;
	/**
	 * True while the engine's cached events still have to reach the client; set at start, by
	 * closeClients and closeAll, and by sendMessage after a failed send, and cleared by
	 * resendCachedNotifications.
	 */
	private boolean needResend = true;
	
	/**
	 * Write offset into run()'s read buffer; processReceived and closeClients reset it, and in
	 * listen mode run() resets it on each pass, so unfinished text is carried in pendingInput
	 * instead.
	 */
	int readPos = 0;
	/**
	 * Set once any input reaches processReceived or a new UDP peer is learned; it is never reset
	 * in this class.
	 */
	public boolean hasReceived = false;
	
	/**
	 * -1 until processCommand has seen the client's first bytes, then 0 for a raw client, 1 for a
	 * request that starts with GET, POST or PUT, and 2 for one that names HTTP/1.0 but not
	 * HTTP/1.1; it picks the reply format and drives isConnectionReady.
	 */
	int httpMode = -1;
	/**
	 * -1 while run() has not classified the connection, 0 for plain HTTP, 1 right after a
	 * WebSocket upgrade request, and 2 once the handshake bytes have gone to webSocket; any value
	 * above 0 makes replies and events go out as frames.
	 */
	int wsState = -1;
	/**
	 * Command arguments by name, filled again by processCommand for each command;
	 * getParamWithDefault looks here before it searches the raw text.
	 */
	HashMap<String,String> params = null;
	/**
	 * Received text not yet turned into a command; processReceived appends to it, and
	 * processCommand cuts commands off its front or clears it.
	 */
	String pendingInput = "";
	/**
	 * The first two argument values of the current command; formatApiResult echoes them in framed
	 * replies, cut to 100 characters and at the first CR.
	 */
	String firstParam = "";
	String secondParam = "";
	String currentCommand = "";
	/**
	 * Counts non-empty values found by getParam other than function; the first and second such
	 * values fill firstParam and secondParam if those are still empty.
	 */
	int paramCount = 0;
	/**
	 * How commands are framed: -1 not yet known, 0 plain lines or comma lists, 1
	 * BOFCOMMAND/EOFCOMMAND blocks. commandStyleSaved keeps the first decision and, together with
	 * commandStyle, selects the reply form in formatApiResult.
	 */
	int commandStyle = -1;
	int commandStyleSaved = -1;
	int functionStyle = -1;
	/**
	 * Position counter for positional arguments: each getParamWithDefault call raises it, so the
	 * Nth lookup after executeCommand resets it falls back to "paramN".
	 */
	int paramIndex = 0;
	String functionName = "";
	/**
	 * Set by executeCommand when no function could run; processCommand then answers an HTTP client
	 * with 404 Not found.
	 */
	boolean commandError = false;
	
	/**
	 * Logs through the engine only when level is within core.logLevel. Levels 0 and 1 are logged
	 * as they are while logLevel is 5 or less; every other case gets " [wpapi]" appended. Example:
	 * level 1 at logLevel 3 is logged plain, and level 1 at logLevel 7 is tagged.
	 */
	void logMessage(int level, String message) {
		if (core == null) return;
		if (level <= core.logLevel) {
			if ((level < 2)&&(core.logLevel <= 5)) {
				core.log(level, message);
				return;
			}
			else {
				core.log(level, message+" [wpapi]");	
				return;
			}
		}
	}
	
	/**
	 * Keeps the engine and copies its apiConnectPort as the starting UDP reply port; no socket is
	 * opened until openListeners or run() is called.
	 */
	public WpApiServer(PhoneEngine engine) {
		core = engine;
		startTime = PhoneEngine.currentTimeMs();
		connectPort = core.apiConnectPort;
		
		logMessage(5, "EVENT, wpapiconnectport set to g0 "+PhoneEngine.intToString(core.apiConnectPort)+" "+PhoneEngine.intToString(connectPort));
	}
	
	/**
	 * Opens one transport, trying UDP, then TLS, then plain TCP, then an outgoing connection; each
	 * later step runs only while mode is still 0, so the first success wins. st tracks progress
	 * for the error logs. On success it sends the START,api notification and returns true; on
	 * failure it closes every socket and returns false.
	 */
	public boolean openListeners() {
		int st = 0;
		try {
			st = 1;
			mode = 0;
			closing = false;
			terminated = false;
			startTime = PhoneEngine.currentTimeMs();
			st = 2;
			// UDP is skipped when apiUdpPort is 1 or less or when apiServiceMode is 1 or more.
			if ((core.apiUdpPort > 1)&&((PhoneEngine.apiServiceMode) < 1)) {
				try {
					st = 3;
					boolean bound = false;
					
					// Tries every 20th port from apiUdpPort up to, but not including, 300 above
					// it, 15 tries in all: from 5000 it tries 5000, 5020 and so on up to 5280, and
					// stops at the first bind or once terminated is set.
					for (int port=core.apiUdpPort; port < (core.apiUdpPort+300); port+=20) {
						try {
							udpSocket = new DatagramSocket(port);
							// The port actually bound is written back to the engine.
							core.apiUdpPort = port;  
							bound = true;
							break;
						}
						catch (Throwable e) {
							core.logError(3, "wpapi udp bind", e);
						}
						// Only a failed bind reaches this check; a successful one has already left
						// the loop.
						if (terminated) break;
					}
					if (bound) {
						mode = 3;
					    logMessage(5, "EVENT,wpapi udp listen on "+PhoneEngine.intToString(core.apiUdpPort));
					    logMessage(5, "EVENT, wpapiconnectport get at gx "+PhoneEngine.intToString(core.apiConnectPort)+" "+PhoneEngine.intToString(connectPort));
					    
					    st = 5;
						if (core.apiRemoteAddress.length() > 0) {
							st = 6;
							remoteAddress = core.getHost(core.normalizeAddress(core.apiRemoteAddress), 8445);
							connectPort = core.getPort(core.apiRemoteAddress, core.apiConnectPort);
							
							logMessage(5, "EVENT, wpapiconnectport set to g1 "+PhoneEngine.intToString(core.apiConnectPort)+" "+PhoneEngine.intToString(connectPort));
						}
						st = 7;
						// An empty or invalid host falls back to the local machine.
						if ((remoteAddress.length() < 1)||(core.isValidAddress(remoteAddress) == false)) remoteAddress = "127.0.0.1";
						// Ports below 3 count as unset and fall back to the engine's
						// apiConnectPort.
						if (connectPort < 3) {
							connectPort = core.apiConnectPort;
							logMessage(5, "EVENT, wpapiconnectport set to g2 "+PhoneEngine.intToString(core.apiConnectPort)+" "+PhoneEngine.intToString(connectPort));
						}
						
						st = 8;
						// The chosen reply port is written back to the engine.
						core.apiConnectPort = connectPort;
						logMessage(5, "EVENT, wpapiconnectport set to g4 "+PhoneEngine.intToString(core.apiConnectPort)+" "+PhoneEngine.intToString(connectPort));
						
						// Socket buffer sizes come from the engine's settings.
						udpSocket.setReceiveBufferSize(core.getRecvBufferSize());
						udpSocket.setSendBufferSize(core.getSendBufferSize());
					}
					else {
						logMessage(3, "WARNING, wpapi udp failed to listen");
					}
				}
				catch (Throwable e) {
					udpSocket = null;
					core.logError(4, "(wpapi) udp listen ("+PhoneEngine.intToString(st)+")", e);
				}
			}
			st = 9;
			// In service mode a TLS port that is not set defaults to 19433.
			if (core.apiTlsPort < 1) {
				if (PhoneEngine.apiServiceMode > 0) {
					core.apiTlsPort = 19433;
				}
			}
			if (core.apiTlsPort > 1) {
				if (mode < 1) {
					try {
						st = 10;
						// The same password unlocks both the keystore and its private key in
						// kmf.init below.
						char[] pass = "mmwwpp".toCharArray();
						st = 11;
						KeyStore ks = KeyStore.getInstance("JKS");
						st = 12;
						InputStream instr = null;
						try {
							
							// The keystore is a classpath resource, and this class's loader is
							// tried first.
							instr = getClass().getClassLoader().getResourceAsStream("quarivia/wpcert.properties");
							st = 13;
							ks.load(instr, pass);
							st = 4013;
						}
						catch (Throwable ecl) {
							st = 4014;
							if ((ecl != null)&&(ecl.getMessage() != null)) {
								core.log(4, "EVENT, classloader err "+ecl.getMessage());
							}
							else {
								core.log(4, "EVENT, classloader err");
							}
							st = 4015;
							try {
								if (instr != null) instr.close();
							}
							catch (Throwable ec) {
							}
							// If loading through this class's loader throws, the thread's context
							// class loader is tried with the same resource name.
							instr = Thread.currentThread().getContextClassLoader().getResourceAsStream("quarivia/wpcert.properties");
							st = 4016;
							ks.load(instr, pass);
						}
						finally {
							try {
								if (instr != null) instr.close();
							}
							catch (Throwable ec) {
							}
						}
						
						st = 14;
						KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
						st = 15;
						kmf.init(ks, pass);
						st = 16;
						SSLContext ctx;
						ctx = SSLContext.getInstance("TLS");
						st = 17;
						KeyManager[] km = kmf.getKeyManagers();
						st = 18;
						// Only key managers are given, so the server presents the keystore's
						// certificate; null trust managers and a null random source let the JSSE
						// defaults apply.
						ctx.init(km, null, null);
						st = 19;
						SSLServerSocketFactory factory = ctx.getServerSocketFactory();
						st = 20;
						// Binds the TLS listener; any failure in this chain leaves serverSocket
						// null and mode at 0, so plain TCP is tried next.
						serverSocket = factory.createServerSocket(core.apiTlsPort);
						st = 22;
						mode = 2;
						logMessage(5, "EVENT,wpapi tls listen on "+PhoneEngine.intToString(core.apiTlsPort));
					}
					catch (Throwable e) {
						serverSocket = null;
						core.logError(4, "(wpapi) tls listen ("+PhoneEngine.intToString(st)+")", e);
					}
				}
			}
			st = 23;
			// Plain TCP listens only when TLS did not open a socket.
			if (core.apiTcpPort > 1) {
				if (mode < 1) {
					try {
						st = 24;
						serverSocket = new ServerSocket(core.apiTcpPort);
						mode = 2;
						logMessage(5, "EVENT,wpapi tcp listen on "+PhoneEngine.intToString(core.apiTcpPort));
					}
					catch (Throwable e) {
						serverSocket = null;
						core.logError(4, "(wpapi) tcp listen ("+PhoneEngine.intToString(st)+")", e);
					}
				}
			}
			st = 26;
			// An outgoing connection is tried when the remote address is longer than two
			// characters and no listener has opened; run() reconnects to the same address if the
			// connection drops.
			if (core.apiRemoteAddress.length() > 2) {
				if (mode < 1) {
					try {
						st = 27;
						String address = core.getHost(core.normalizeAddress(core.apiRemoteAddress), 8445);
						int remotePort = core.getPort(core.apiRemoteAddress, core.apiConnectPort);
						st = 28;
						
						remoteSocket = new Socket();
						try {
							// TCP_NODELAY has to be set before connect; a failure here is ignored.
							if (core.tcpNoDelay != 0) {
								remoteSocket.setTcpNoDelay(true);
							}
						}
						catch (Throwable te) {}
						
						// No timeout is given, so this call blocks until the connect succeeds or
						// fails.
						remoteSocket.connect(new InetSocketAddress(address, remotePort));
						st = 29;
						inputStream = remoteSocket.getInputStream();
						outputStream = remoteSocket.getOutputStream();
						st = 30;
						mode = 1;
						logMessage(5, "EVENT,wpapi connected to  "+core.apiRemoteAddress);
					}
					catch (Throwable e) {
						core.logError(4, "(wpapi) connect ("+PhoneEngine.intToString(st)+") "+core.apiRemoteAddress, e);
					}
				}
			}
			
			// A mode above 0 means exactly one transport is ready.
			if (mode > 0) {
				st = 31;
				logMessage(3, "EVENT, wpapi started successfully "+PhoneEngine.intToString(mode));
				terminated = false;
				// Tells the engine that the API has started.
				core.sendNotification("START,api");
				return true;
			}
			else {
				logMessage(2, "WARNING, failed to start wpapi "+PhoneEngine.intToString(core.apiTcpPort)+" "+PhoneEngine.intToString(core.apiTlsPort)+" "+PhoneEngine.intToString(core.apiUdpPort)+" "+core.apiRemoteAddress);
			}
			
		}
		catch (Throwable e) {
			core.logError(4, "wpapi init ("+PhoneEngine.intToString(st)+") ", e);
		}
		// Reached on failure or on an exception: closes whatever was partly opened.
		closeAll();
		return false;
	}
	
	/**
	 * Only sets flags: the sockets stay open, so a run() thread blocked in accept, receive or read
	 * stays there until softClose or closeAll closes its socket. With mode at 0, sendBytes refuses
	 * further sends at once.
	 */
	public void terminate() {
		terminated = true;
		closing = true;
		mode = 0;
	}
	/**
	 * Sends a WebSocket close frame at most once per connection: only while wsState is above 0 and
	 * the handler is in state 1. The state moves to 2 before the write, so the close methods,
	 * which all call this, don't send it twice. Write errors are ignored.
	 */
	public void sendWebSocketClose() {
		try {
			if ((wsState > 0)&&(webSocket != null)) {
				if (webSocket.state == 1) {
					if (core.debugLevel >= 8) logMessage(8, "EVENT, wpapi close websocket");
					webSocket.state = 2;
					// send close message (FIN + close opcode, empty payload)
					byte[] bbuff = new byte[2];
					bbuff[0] = -120;
					outputStream.write(bbuff, 0, bbuff.length);
				}
			}
		}
		catch (Throwable tw) {
		}
	}
	
	/**
	 * Closes the client, WebSocket, UDP and server sockets but keeps the references and mode as
	 * they are; closeAll does the same and also clears them.
	 */
	public void softClose() {
		try {
			if (core.debugLevel >= 8) logMessage(8, "EVENT, wpapi preclose");
			closing = true;
			sendWebSocketClose();
			closeClients();
			if (webSocket != null) {
				try {
					webSocket.close(true);
				}
				catch (Throwable tw) {}
			}
			if (udpSocket != null) {
				try {
					udpSocket.close();
				}
				catch (Throwable tu) {}
			}
			if (serverSocket != null) {
				try {
					serverSocket.close();
				}
				catch (Throwable ts) {}
			}
		}
		catch (Throwable t) {}
	}
	
	/**
	 * Closes everything, nulls the shared sockets, resets mode to 0 and marks the cached events
	 * for resending; run() calls it on exit and openListeners calls it on failure. Each close is
	 * wrapped so that one failure doesn't stop the rest.
	 */
	public void closeAll() {
		try {
			logMessage(3, "EVENT wpapi closing");
			closing = true;
			sendWebSocketClose();
			closeClients();
			if (webSocket != null) {
				try {
					webSocket.close(true);
				}
				catch (Throwable tw) {}
			}
			if (udpSocket != null) {
				try {
					udpSocket.close();
				}
				catch (Throwable tu) {}
			}
			if (serverSocket != null) {
				try {
					serverSocket.close();
				}
				catch (Throwable ts) {}
			}
			webSocket = null;
			serverSocket = null;
			udpSocket = null;
			mode = 0;
			// A later client gets the cached events again before its first message.
			needResend = true;
		}
		catch (Throwable t) {}
	}
	
	/**
	 * Drops the current client connection and resets every per-client setting, so the next
	 * connection's first bytes decide again whether it is raw, HTTP or WebSocket and how its
	 * commands are framed. Listening sockets and the UDP socket stay open.
	 */
	public void closeClients() {
		try {
			// Buffered input from the old client must not carry over to the next one.
			readPos = 0;
			pendingInput = "";
			
			if (core.debugLevel >= 8) logMessage(8, "EVENT, wpapi close clients");
			// The close frame has to go out before the output stream is closed below.
			sendWebSocketClose();
			if (outputStream != null) {
				try {
					outputStream.close();
				}
				catch (Throwable e) {}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (Throwable e) {}
			}
			if (clientSocket != null) {
				try {
					clientSocket.close();
				}
				catch (Throwable e) {}
			}
			if (remoteSocket != null) {
				try {
					remoteSocket.close();
				}
				catch (Throwable e) {}
			}
		}
		catch (Throwable e) {}
		// These fields are reset even if closing threw.
		try {
			wsState = -1;
			commandStyle = -1;
			commandStyleSaved = -1;
			if (params != null) params.clear();
			httpMode = -1;
			outputStream = null;
			inputStream = null;
			clientSocket = null;
			remoteSocket = null;
			needResend = true;
		}
		catch (Throwable t) {}
	}
	
	
	/**
	 * Sends raw bytes over the current transport and returns true once they are written: as one
	 * datagram to the last UDP peer, as one or more WebSocket frames, or straight to the stream.
	 * It returns false without sending for empty input, when the server is not running, or when
	 * there is no client; st records the step for the error log.
	 */
	public boolean sendBytes(byte[] bytes, int len) {
		int st = 0;
		try {
			st = 1;
			if ((len < 1)||(bytes == null)) {
				st = 2;
				if (core.debugLevel >= 6) logMessage(6, "WARNING, wpapi invalid send "+PhoneEngine.intToString(len)+" "+PhoneEngine.bytesToStr(bytes, 0, len));
				return false;
			}
			
			// With mode 0 or terminated set, nothing is sent; the log text says whether this
			// happened after terminate, within 5 seconds of start, or at some other time.
			if ((mode < 1)||(terminated)) {
				if (core.debugLevel >= 5) {
					// Nothing is logged for text containing "LOG," once the first refusal has been
					// logged.
					if ((warnNotSending == false)&&(PhoneEngine.bytesToStr(bytes, 0, len).contains("LOG,"))) {
					}
					else {
						warnNotSending = false;
						if (terminated) logMessage(5, "EVENT, wpapi not sending on terminated "+PhoneEngine.intToString(len)+" "+PhoneEngine.bytesToStr(bytes, 0, len));
						else if ((startTime != 0)&&((PhoneEngine.currentTimeMs() - startTime) < 5000))
							logMessage(5, "EVENT, wpapi not sending on startup "+PhoneEngine.intToString(len)+" "+PhoneEngine.intToString(mode)+" "+PhoneEngine.bytesToStr(bytes, 0, len));
						else logMessage(5, "EVENT, wpapi not sending on not running "+PhoneEngine.intToString(len)+" "+PhoneEngine.intToString(mode)+" "+PhoneEngine.bytesToStr(bytes, 0, len));
					}
				}
				return false;
			}
			
			st = 6;
			// UDP mode sends to remoteAddress:connectPort when the port is above 2; if the send
			// throws or the port is not set, control goes on to the stream checks below.
			if ((mode == 3)&&(udpSocket != null)) {
				if (connectPort > 2) {
					try {
						if (core.debugLevel >= 8) logMessage(8, "EVENT, wpapi send on udp "+PhoneEngine.intToString(len)+" "+PhoneEngine.bytesToStr(bytes, 0, len));
						udpSocket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(remoteAddress), connectPort));
						return true;
					}
					catch (Throwable e) {
						if (core.exiting == false) logMessage(3, "ERROR on wpapi send c "+e.toString());
					}
				}
			}
			
			st = 7;
			// Stream modes need an output stream; in listen mode it stays null until a client has
			// been accepted.
			if (outputStream == null) {
				st = 8;
				if (core.debugLevel >= 5) {
					// Same throttle as for refusals: after the first warning, text containing
					// "LOG," is not logged.
					if ((warnNoClient)||(PhoneEngine.bytesToStr(bytes, 0, len).contains("LOG,") == false)) {
						warnNoClient = false;
						logMessage(8, "EVENT, wpapi (warn) no client socket (yet) "+PhoneEngine.intToString(len)+" "+PhoneEngine.bytesToStr(bytes, 0, len));
					}
				}
				return false;
			}
			
			// Once a WebSocket handshake has started, data must go out as frames.
			if (wsState > 0) {
				st = 9;
				if (core.debugLevel >= 8) logMessage(8, "EVENT, wpapi send on websocket a "+PhoneEngine.intToString(len)+" "+PhoneEngine.bytesToStr(bytes, 0, len));
				
				// Created on first use and reused for every frame.
				if (sendBuffer == null) sendBuffer = new byte[11024];
				
				st = 10;
				// Payloads under 10000 bytes go out as a single frame; larger ones are cut into
				// frames of at most 9000 bytes.
				if (len < (maxBufferSize/4)) {
					System.arraycopy(bytes, 0, sendBuffer, 0, len);
					
					st = 11;
					// encodeFrame works on the copy in sendBuffer and returns the length to write;
					// 0 or less means no frame was made.
					int olen = webSocket.encodeFrame(sendBuffer, len, 0);
					st = 12;  
					if (olen > 0) {
						st = 13;
						if (core.debugLevel >= 8) logMessage(8, "EVENT, wpapi send on websocket b "+PhoneEngine.intToString(len)+" "+PhoneEngine.intToString(olen));
						st = 208;
						outputStream.write(sendBuffer, 0, olen);
						return true;
					}
					else {
						if (core.debugLevel >= 5) logMessage(5, "WARNING, (websocket) send size ret "+PhoneEngine.intToString(olen));
					}
				}
				else {
					st = 201;
					// Example: 25000 bytes go out as frames of 9000, 9000 and 7000; on the fourth
					// pass ilen is 0 and the method returns true. At most 999 frames are sent.
					int pos = 0;
					int ilen = len;
					for (int i=0; i < 999; i++) {
						st = 202;
						if (ilen < 1) {
							return true;
						}
						int llen = 9000;
						if (llen > ilen) llen = ilen;
						
						ilen -= llen;
						st = 202;
						System.arraycopy(bytes, pos, sendBuffer, 0, llen);
						pos += llen;
						
						st = 204;
						int olen = webSocket.encodeFrame(sendBuffer, llen, 0);
						st = 205;  
						if (olen > 0) {
							st = 206;
							if (core.debugLevel >= 8) logMessage(8, "EVENT, wpapi send on websocket c "+PhoneEngine.intToString(llen)+" "+PhoneEngine.intToString(olen));
							st = 207;
							outputStream.write(sendBuffer, 0, olen);
						}
						else {
							if (core.debugLevel >= 5) logMessage(5, "WARNING, (websocket) send size ret "+PhoneEngine.intToString(olen));
						}
					}
					
					return true;
				}
			}
			
			// Raw TCP or TLS clients and HTTP clients get the bytes exactly as given.
			st = 14;
			if (core.debugLevel >= 8) logMessage(8, "EVENT, wpapi send on tcp "+PhoneEngine.intToString(len)+" "+PhoneEngine.bytesToStr(bytes, 0, len));
			st = 15;
			outputStream.write(bytes, 0, len);
			return true;
		}
		catch (Throwable e) {
			// Errors are logged only while the engine is not shutting down; st in the message
			// shows which step failed.
			if (core.exiting == false) {
				if (e != null) {
					String txt = e.toString();
					if (txt != null) logMessage(3, "ERROR on wpapi send b ("+PhoneEngine.intToString(st)+" "+PhoneEngine.intToString(len)+") "+txt);
					else logMessage(3, "ERROR on wpapi send b ("+PhoneEngine.intToString(st)+" "+PhoneEngine.intToString(len)+")");
				}
				else logMessage(3, "ERROR on wpapi send b ("+PhoneEngine.intToString(st)+" "+PhoneEngine.intToString(len)+")");
			}
			return false;
		}
	}
	
	/** Sends the kept events; sent is what has just gone out besides them, so the START and status lines leave it out. */
	void resendCachedNotifications(String sent) {
		try {
			// Nothing is sent after terminate or before the client counts as ready (see
			// isConnectionReady); needResend then stays set for a later try.
			if (terminated) return;
			if (isConnectionReady() == false) return;
			// the events sent from here on (the status refresh) go straight out, not into another resend
			needResend = false;

			// The cached event text is fetched from the engine in one piece and sent after the
			// START lines.
			String cached = core.takeNotifications();
			if (core.logLevel >= 5) logMessage(5, "EVENT,resending cached notifications "+PhoneEngine.intToString(cached.length()));
			StringBuilder sb = new StringBuilder();
			// the START events are repeated for a reconnected client, not added to the cached ones
			if ((core != null)&&(core.quarivia != null)&&(core.quarivia.afterstartdone)&&((cached+sent).contains("WPNOTIFICATION,START,api,") == false)) {
				sb.append("WPNOTIFICATION,START,api,NEOL\r\n");
			}
			// The same is done for the SIP stack once it has started, unless a START,sip line is
			// already in the text.
			if ((core != null)&&(core.quarivia != null)&&(core.sipStarted)&&((cached+sent).contains("WPNOTIFICATION,START,sip,") == false)) {
				sb.append("WPNOTIFICATION,START,sip,NEOL\r\n");
			}
			// The START lines go first so the client sees the start events before the cached ones.
			if (sb.length() > 0) {
				byte barr[] = PhoneEngine.strToBytes(sb.toString());
				sendBytes(barr, barr.length);
				needResend = false;
			}
			if (cached.length() > 0) {
				byte barr[] = PhoneEngine.strToBytes(cached);
				sendBytes(barr, barr.length);
			}
			// The call manager is given the cached events together with the text that has just
			// been sent.
			if ((core != null)&&(core.callManager != null)) {
				core.callManager.refreshStatus(cached+sent);
			}
			needResend = false;
		}
		catch (Throwable t) {
			logMessage(3, "ERROR on wpapi FirstResend "+t.toString());
		}
	}
	
	/** text as the inside of a JSON string. */
	static String jsonText(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if ((c == '"')||(c == '\\')) sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	/** Whether a web page of origin (its Origin header, "" when a client sends none) may use the API: pages of this machine and those in wpapiallowedorigins. */
	boolean originAllowed(String origin) {
		// An empty origin is allowed outright.
		if (origin.length() < 1) return true;
		if ((core.wpapiAllowedOrigins.equals("*"))||(("," + core.wpapiAllowedOrigins.replace(" ", "") + ",").contains("," + origin + ","))) return true;
		try {
			String host = new java.net.URI(origin).getHost();
			return (host != null)&&((host.equals("localhost"))||(host.equals("127.0.0.1"))||(host.equals("[::1]")));
		}
		catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Sends text and lets sendMessage cache it for later if sending fails.
	 */
	public boolean sendString(String text) {
		return this.sendMessage(text, false);
	}
	/**
	 * Sends text to the client, first pushing the engine's cached events when a ready stream
	 * client still needs them. When sending fails while the connection counts as ready, the text
	 * is cached (unless nocache is set) and needResend is set, so a later successful send delivers
	 * it. Returns whether the text itself went out.
	 */
	public boolean sendMessage(String text, boolean nocache) {
		boolean ret = false;
		try {
			if (terminated) return false;
			if ((text == null)||(text.length() < 1)) return false;
			
			byte barr[] = PhoneEngine.strToBytes(text);
			// a connected client that takes events gets the kept ones ahead of the first message to it
			if ((needResend)&&(outputStream != null)&&(isConnectionReady() == true)) resendCachedNotifications(text);
			ret = sendBytes(barr, barr.length);
			
			// Failed text is cached only while isConnectionReady holds; for a listen-mode client
			// not yet classified, or for an HTTP client, it is dropped.
			if ((ret == false)&&(terminated == false)&&(isConnectionReady() == true)) {
				if (nocache == false) {
					// Each cached entry ends with a line break so cached events stay on separate
					// lines: "EV,1" is stored as "EV,1" followed by CR LF.
					core.cacheNotification(text.charAt(text.length()-1) != '\n' ? text+"\r\n" : text);
				}
				needResend = true;
			}
			else if ((ret)&&(needResend)) {
				// A successful send while needResend was still set flushes the cache right after
				// the message. This happens in UDP mode, where outputStream is null and the resend
				// above is skipped.
				needResend = false;
				if (isConnectionReady() == true) {
					resendCachedNotifications(text);
				}
			}
		}
		catch (Throwable e) {
			if (core.exiting == false) logMessage(3, "ERROR on wpapi send a "+e.toString());
		}
		
		return ret;
	}	
	
	/**
	 * Frame buffer for sendBytes, created on the first WebSocket send and reused afterwards.
	 */
	byte[] sendBuffer = null;
	
	/**
	 * Thread body: opens a transport if none is open, then loops until terminated, reading UDP
	 * datagrams or stream data, handling WebSocket upgrades and frames, and passing the text to
	 * processReceived. An error in one pass closes the client and the loop goes on; on exit
	 * everything is closed.
	 */
	@Override
	public void run() {
		try {
			// A server terminated before start does no work.
			if (terminated) return;
			startTime = PhoneEngine.currentTimeMs();
			core.registerThread("wpapi");
			core.setThreadName("wpapi");
			Helper.initThread();
			
			// The owner may already have called openListeners; a second call is made only when
			// nothing is open, and the thread ends if that call fails too.
			if (mode < 1) {
				openListeners();
			}
			if (mode < 1) return;
			
			int reqlen = 0;
			// One buffer serves every read; for UDP it takes up to maxBufferSize bytes per
			// datagram.
			byte buff[] = new byte[maxBufferSize+1024];
			readPos = 0;
			pendingInput = "";
			String received = "";
			
			// From here on, refused sends are no longer logged as startup ones.
			startTime = 0;
			// Backoff counter: after each empty or failed pass it grows by 1 up to 10. Stream
			// modes sleep unchanged*10 ms, 0 to 100 ms, between accept or reconnect tries; UDP
			// sleeps unchanged ms.
			int unchanged = 0;
			while (terminated == false) {
				try {
					if (mode == 3) {
						DatagramPacket packet = new DatagramPacket(buff, maxBufferSize);
						// Blocks until a datagram arrives or the socket is closed; a close ends
						// this pass through the catch below.
						udpSocket.receive(packet);
						if (packet == null) {
							PhoneEngine.sleepMs(unchanged);
							unchanged++;
							if (unchanged > 10) unchanged = 10;
							continue;
						}
						// Empty or oversized datagrams are dropped after a short sleep.
						if (packet.getLength() > (maxBufferSize+2)) {
							PhoneEngine.sleepMs(unchanged);
							unchanged++;
							if (unchanged > 10) unchanged = 10;
							continue;
						}
						if (packet.getLength() < 1) {
							PhoneEngine.sleepMs(unchanged);
							unchanged++;
							if (unchanged > 10) unchanged = 10;
							continue;
						}
						String senderHost = core.addressToStr(packet.getAddress());
						int senderPort = packet.getPort();
						
						// A datagram from a new address or port makes its sender the reply target,
						// which is also written back to the engine, and the cached events are sent
						// to it at once.
						if (senderPort > 2) {
							if ((senderHost.length() > 0)&&((senderPort != connectPort)||(senderHost.equals(remoteAddress) == false))) {
								if (core.isValidAddress(senderHost)) {
									remoteAddress = senderHost;
									connectPort = senderPort;
									core.apiConnectPort = connectPort;
									logMessage(5, "EVENT, wpapiconnectport set to f "+PhoneEngine.intToString(core.apiConnectPort));
									
									logMessage(5, "EVENT,wpapi remote address set to "+remoteAddress+":"+PhoneEngine.intToString(connectPort));
									
									hasReceived = true;
									resendCachedNotifications("");
								}
							}
						}
						
						// Each datagram is handled on its own, with udpmode true so no line end is
						// needed.
						received = PhoneEngine.bytesToStr(packet.getData(), 0, packet.getLength());
						processReceived(true, received);
						unchanged = 0;
						continue;
					}
					
					if (mode == 2) {
						// In listen mode, a client whose socket or streams are gone is closed
						// before the next one is accepted.
						if ((clientSocket != null)&&((clientSocket.isConnected() == false)||(outputStream == null)||(inputStream == null))) {
							if (clientSocket.isConnected() == false) logMessage(5, "EVENT,wpapi disconnect detected: sock not connected");
							else if (outputStream == null) logMessage(5, "EVENT,wpapi disconnect detected: no output");
							else if (inputStream == null) logMessage(5, "EVENT,wpapi disconnect detected: no input");
							else logMessage(5, "EVENT,wpapi disconnect detected: unknown");
							
							closeClients();
							clientSocket = null;
							if (terminated == false) PhoneEngine.sleepMs(unchanged * 10);
							unchanged++;
							if (unchanged > 10) unchanged = 10;
						}
						if (clientSocket == null) {
	
							try {
								if (core.debugLevel >= 7) logMessage(7, "EVENT,wpapi waiting for new tcp connection");
								// Blocks until a client connects; it throws when closeAll or
								// softClose closes the server socket, and that is logged only if
								// closing is not set.
								clientSocket = serverSocket.accept();
							}
							catch (Throwable e) {
								if (closing == false) core.logError(4, "(wpapi) tcp accept", e);
							}
							if (clientSocket == null) {
								// wait for possibly new connection
								if (core.debugLevel >= 7) logMessage(7, "EVENT,wpapi no client was connected");

								if (terminated == false) PhoneEngine.sleepMs(unchanged * 10);
								unchanged++;
								if (unchanged > 10) unchanged = 10;
								continue;
							}
							// A client that is not connected is skipped and the next pass accepts
							// again.
							if (clientSocket.isConnected() == false) {
								if (core.debugLevel >= 7) logMessage(7, "EVENT,wpapi new client is already disconnected");
								continue;
							}
							try {
								if (core.tcpNoDelay != 0) {
									clientSocket.setTcpNoDelay(true);
								}
							}
							catch (Throwable te) {}
							
							// Streams are taken once per client; if either is null the pass is
							// skipped.
							inputStream = clientSocket.getInputStream();
							outputStream = clientSocket.getOutputStream();
							
							if ((outputStream == null)||(inputStream == null)) {
								// wait for possibly new connection
								if (core.debugLevel >= 7) logMessage(7, "EVENT,wpapi cannot get stream for new client");
								continue;
							}
							
							if (core.debugLevel >= 5) logMessage(5, "EVENT,wpapi client connected from "+clientSocket.getRemoteSocketAddress().toString());

							// A new client shortens the backoff: 9 becomes 3.
							if (unchanged > 0) unchanged /= 3;
							// The first client starts a browser session; later clients are marked
							// as reconnects and are handled on their API_Start or extcmd_version.
							if (sessionState == 0) {
								sessionState = 1;
								onNewBrowserSession();
							}
							else sessionState = 2;
						}
						// Listen mode reads into the start of buff on every pass; partial commands
						// survive in pendingInput.
						readPos = 0;
					}
					else {
						// Connect mode: a lost connection is rebuilt to the same remote address
						// after the backoff sleep; if connect throws, the catch below closes the
						// client and the next pass tries again.
						if ((remoteSocket == null)||(remoteSocket.isConnected() == false)||(outputStream == null)||(inputStream == null)) {
							// wait for new connection
							if (terminated == false) PhoneEngine.sleepMs(unchanged * 10);
							unchanged++;
							if (unchanged > 10) unchanged = 10;
	
							readPos = 0;
							logMessage(5, "EVENT,wpapi client reconnecting to "+core.apiRemoteAddress);
	
							// clean up
							closeClients();
	
							String address = core.getHost(core.normalizeAddress(core.apiRemoteAddress), 8445);
							int remotePort = core.getPort(core.apiRemoteAddress, core.apiConnectPort);
	
							remoteSocket = new Socket();
							remoteSocket.connect(new InetSocketAddress(address, remotePort));
							inputStream = remoteSocket.getInputStream();
							outputStream = remoteSocket.getOutputStream();
	
							if ((remoteSocket == null)||(remoteSocket.isConnected() == false)||(outputStream == null)||(inputStream == null)) {
								if (terminated == false) PhoneEngine.sleepMs(unchanged * 10);
	
								closeClients();
								continue;
							}
						}
					}
					// Each read asks for at most 39980 bytes after readPos; with less than 20
					// bytes of room, readPos goes back to 0 and the buffered bytes are
					// overwritten. Example: readPos 39970 leaves 10 bytes, so the read starts at 0
					// with 39980 bytes of room.
					reqlen = 39980;
					if ((reqlen - readPos) < 20) readPos = 0;
					int len = inputStream.read(buff, readPos, reqlen - readPos);
					// -1 means the peer closed the connection: the client is dropped, and in
					// listen mode the next pass accepts a new one.
					if (len == -1) {
						logMessage(5, "EVENT,wpapi disconnect detected: no read");
	
						closeClients();
						if (terminated == false) PhoneEngine.sleepMs(unchanged * 10);
						unchanged++;
						if (unchanged > 10) unchanged = 10;
	
						continue;
					}
					
					// Lengths above 40000 are cut to 39980 when under 40400 and dropped otherwise;
					// the same limit is then applied to the buffered total.
					if (len > maxBufferSize) {
						if (len < 40400) len = 39980;
					}
					
					if ((len < 1)||(len > maxBufferSize)) {
						logMessage(5, "EVENT,readlen problem a "+PhoneEngine.intToString(len)+" "+PhoneEngine.intToString(readPos));
						continue;
					}
					readPos += len;
					if (readPos > maxBufferSize) {
						if (readPos < 40400) readPos = 39980;
					}
					
					if ((readPos < 1)||(readPos > maxBufferSize)) {
						logMessage(5, "EVENT,readlen problem b "+PhoneEngine.intToString(len)+" "+PhoneEngine.intToString(readPos));
						continue;
					}
					unchanged = 0;
					
					// The whole buffered range, from buff[0] to readPos, is decoded as text.
					received = PhoneEngine.bytesToStr(buff, 0, readPos);
					
					// handle web socket
					if ((wsState == 0)||(mode != 2)) {
						if ((PhoneEngine.apiServiceMode > 0)&&(core.debugLevel >= 7)) {
	                        logMessage(7, "EVENT, not check websocket "+PhoneEngine.intToString(wsState)+" "+PhoneEngine.intToString(mode));
	                    }
						// Plain HTTP (wsState 0) and every mode other than TCP listen skip
						// WebSocket handling.
						processReceived(false, received);
						continue;
					}
					
					// Until the connection is classified, a request that starts with GET is
					// checked for an upgrade once its headers are complete; other first bytes
					// leave wsState at -1, and the text is processed as a command.
					if (wsState < 0) {
						String request = pendingInput + received;
						if ((PhoneEngine.apiServiceMode > 0)&&(core.debugLevel >= 7)) {
							logMessage(7, "EVENT, check websocket "+PhoneEngine.intToString(wsState)+" "+PhoneEngine.intToString(mode)+":\r\n"+request);
						}
						
						if (request.indexOf("GET ") == 0) {
							if (request.indexOf("\r\n\r\n") < 0) {
								logMessage(7, "EVENT, waiting for http header eof");
								continue;
							}
							// An upgrade request whose Origin header is not accepted by
							// originAllowed closes the connection before any handshake.
							if ((request.indexOf("Upgrade: websocket") > 0)&&(originAllowed(core.extractBetween(request, "\r\nOrigin: ", "\r\n", true).trim()) == false)) {
								logMessage(5, "EVENT, websocket refused for its origin");
								closeClients();
								continue;
							}
							// A GET with the upgrade header becomes a WebSocket connection, and
							// any other GET becomes plain HTTP.
							if (request.indexOf("Upgrade: websocket") > 0) {
								logMessage(5, "EVENT, websocket detected");
								wsState = 1;
								webSocket = new WebSocketHandler(core);
							}
							else wsState = 0;
						}
					}
					
					// handle websocket here
					if (wsState > 0) {
						// On the first pass the full handshake text, including anything left in
						// pendingInput, goes to decodeFrame as UTF-8 bytes; later passes decode
						// the frames in buff.
						if (wsState == 1) {
							wsState = 2;
							byte[] bx = PhoneEngine.encodeStr(pendingInput+received, "UTF-8");
							pendingInput = "";
							readPos = webSocket.decodeFrame(bx, bx.length);
						}
						else readPos = webSocket.decodeFrame(buff, readPos);
						// An answer the handler has ready is written straight to the stream,
						// without going through sendBytes' framing.
						if (webSocket.hasResponse()) {
							// send quick answer
							String data = webSocket.getResponse();
							webSocket.clearResponse();
							if (core.debugLevel >= 7) logMessage(7, "EVENT, websocket send quick answer "+ data);
							byte xbuff[] = PhoneEngine.strToBytes(data);
							outputStream.write(xbuff,0, xbuff.length);
						}
						
						// decodeFrame returns 0 when it needs more data; a result below 0 is an
						// error that closes the client.
						if (readPos == 0) {
							if (core.debugLevel >= 7) logMessage(7, "EVENT, websocket waiting for more data");
							continue;
						}
						if (readPos < 0) {
							logMessage(7, "EVENT, websocket err "+PhoneEngine.intToString(readPos));
							if (terminated == false) PhoneEngine.sleepMs(1);
							closeClients();
							continue;
						}
						// readPos now holds the length decodeFrame returned, and that many bytes
						// from the start of buff are passed on as command text.
						received = PhoneEngine.bytesToStr(buff, 0, readPos);
						processReceived(false, received);
					}
					else processReceived(false, received);
				}
				catch (Throwable e) {
					// Errors are logged in full only while errorCount is below 3.
					if ((core != null)&&(core.exiting == false)) {
						if (core.errorCount < 3) core.logError(4, "(wpapi) runInner", e);
						else core.log(5, "EVENT,ctch on (wpapi) runInner");
					}
					
					// Any error drops the client and its buffered input; UDP pauses 1 ms before
					// the next pass, stream modes pause 10 ms.
					readPos = 0;
					pendingInput = "";
	
					closeClients();
	
					// short pause before the next try
					if (terminated == false) {
						if (mode == 3) PhoneEngine.sleepMs(1);
						else PhoneEngine.sleepMs(10);
					}
				}
			}
	
		}
		catch (Throwable e) {
			// An error outside the loop ends the thread; closeAll below runs in either case.
			core.logError(4, "(wpapi) runExtern", e);
		}
		// Runs on every exit from run(), closing all sockets and resetting mode.
		closeAll();
	}
	
	/**
	 * Whether pushed events may go to the client now: true for a WebSocket, false for an HTTP
	 * client, false for a listen-mode client whose first bytes haven't been classified, and true
	 * for UDP, outgoing connections and raw clients.
	 */
	boolean isConnectionReady() {
		if (wsState > 0) return true;
		if (httpMode > 0) return false;
		// a listened-for client takes events once its first bytes show it is no HTTP one
		if ((mode == 2)&&(httpMode < 0)) return false;
		return true;
	}
	
	/**
	 * Appends received text to pendingInput and runs up to 99 commands from it, stopping when
	 * processCommand returns false or the input runs out. It also updates the engine's API state
	 * and may clear the log buffer.
	 */
	void processReceived(boolean udpmode, String received) {
		try {
			// The bytes are now held as text, so run()'s buffer can be reused from the start.
			readPos = 0;
			if (received.length() < 1) return;
			pendingInput += received;
			if ((core.debugLevel >= 5)&&((core.debugLevel >= 6)||((pendingInput.indexOf("API_Poll") < 0)&&(pendingInput.indexOf("API_GetNotifications") < 0)&&(pendingInput.indexOf("API_HTTPKeepAlive") < 0)))) logMessage(6, "EVENT,wpapi receivedin ("+PhoneEngine.intToString(pendingInput.length())+") "+ pendingInput);
			// Stream clients wait until 10 characters have gathered; in UDP mode the rest of the
			// method still runs, but processCommand makes the same check.
			if (pendingInput.length() < 10) {
				if (mode != 3) {
					if (core.debugLevel >= 5) logMessage(5, "EVENT,wpapi wait for more "+ pendingInput);
					return;
				}
			}
			if (hasReceived == false) {
				hasReceived = true;
			}
			// The first input processed after the engine sets apiState to 1 moves it to 2.
			if (core.apiState == 1) core.apiState = 2;
			
			// With clearLogOnApi set and logFileState negative, every received input resets
			// errorCount and empties the log buffer under its lock.
			if ((core.logFileState < 0)&&(PhoneEngine.clearLogOnApi)) {
				core.errorCount = 0;
				synchronized (core.logBuffer) {
					core.logBuffer.setLength(0);
				}
			}
			
			// processCommand returns true only when more framed input is left, so a single read
			// can carry several EOFCOMMAND-terminated commands.
			int lp = 0;
			while (lp < 99) {
				lp++;
				if (processCommand(udpmode) == false) break;
				if (pendingInput.length() < 1) break;
			}
		}
		catch (Throwable e) {
			readPos = 0;
			core.logError(4, "(wpapi) ProcessReceived", e);
		}
	}
	
	/**
	 * Searches the raw currentCommand for a named value, trying XML elements, JSON strings, query
	 * and form fields, header-style lines and bare name=value in a fixed order, and takes the
	 * first non-empty hit. The result is trimmed, unquoted, stripped of a trailing semicolon and
	 * URL-decoded; "" means not found.
	 */
	String getParam(String pname) {
		String p = "";
		try {
			String name = pname.trim().toLowerCase();
			if (name.length() < 1) return p;
			// a parameter given with an empty value stays empty, not the rest of the request
			if (Pattern.compile("(^|[?&/,\\s])"+Pattern.quote(name)+"=([&,\r\n]|$)").matcher(currentCommand).find()) return p;
	
			// Order matters: XML and JSON forms are tried before query forms, and forms that end
			// at & before those that end at CR or a space.
			if (p.length() < 1) p = core.extractBetween(currentCommand, "<"+name+">", "</"+name+">", false);
			if (p.length() < 1) p = core.extractBetween(currentCommand, name+">", "<", false);
			if (p.length() < 1) p = core.extractBetween(currentCommand, "\""+name+"\":\"", "\"", false);
			if (p.length() < 1) p = core.extractBetween(currentCommand, "&"+name+"=", "&", false);
			if (p.length() < 1) p = core.extractBetween(currentCommand, "/"+name+"=", "&", false);
			if (p.length() < 1) p = core.extractBetween(currentCommand, "?"+name+"=", "&", false);
	
			if (p.length() < 1) p = core.extractBetween(currentCommand, "&"+name+"=", " ", false);
	
			if (p.length() < 1) p = core.extractBetween(currentCommand, "name=\""+name+"\" value=\"", "\"", false);
	
			if (p.length() < 1) p = core.extractBetween(currentCommand, name+"=", "&", false);
	
			if (p.length() < 1) p = core.extractBetween(currentCommand, name+"=", "\r", false);
	
			if (p.length() < 1) p = core.extractBetween(currentCommand, name+":", "\r", false);
	
			if (p.length() < 1) p = core.extractBetween(currentCommand, "?"+name+"=", " ", false);
			if (p.length() < 1) p = core.extractBetween(currentCommand, "/"+name+"=", " ", false);
			if (p.length() < 1) p = core.extractBetween(currentCommand, name+"=", " ", false);
			if (p.length() < 1) p = core.extractBetween(currentCommand, name+":", " ", false);
	
	
			// A value taken from a GET request line loses the trailing " HTTP/1.1".
			if (p.indexOf(" HTTP/") >= 0) p = p.substring(0, p.indexOf(" HTTP/"));
			// The token CRLF in a value stands for a line break.
			if (p.indexOf("CRLF") >= 0) p = core.replaceText(p, "CRLF", "\r\n", true);
	
			p = p.trim();
			// Example: "'5';" is not wrapped in matching quotes, so only its semicolon is removed
			// below, giving '5'; getParamWithDefault strips those quotes later.
			if ((p.length() > 1)&&(p.charAt(0) == '"')&&(p.charAt(p.length()-1) == '"')) {
				p = p.substring(1, p.length()-1);
				p = p.trim();
			}
			if ((p.length() > 1)&&(p.charAt(0) == '\'')&&(p.charAt(p.length()-1) == '\'')) {
				p = p.substring(1, p.length()-1);
				p = p.trim();
			}
			if ((p.length() > 0)&&(p.charAt(p.length()-1) == ';')) {
				p = p.substring(0, p.length()-1);
				p = p.trim();
			}
			// URL decoding turns + into a space and %xx escapes into characters; a malformed
			// escape throws, and the catch then returns the value as it was before decoding.
			p = URLDecoder.decode(p, "UTF-8");
			// Found values count toward firstParam and secondParam.
			if (p.length() > 0) {
				if (name.equalsIgnoreCase("function") == false) {
					paramCount++;
					if ((paramCount == 1)&&(firstParam.length() < 1)) firstParam = p;
					else if ((paramCount == 2)&&(secondParam.length() < 1)) secondParam = p;
				}
			}
			
		}
		catch (Throwable e) {
			readPos = 0;
			core.logError(4, "(wpapi) GetParamEx", e);
		}
		return p;
	}
	
	/**
	 * Looks up an argument by name and, if that fails, by position as "paramN", checking the
	 * params map before the raw text. An empty result returns def; otherwise the value is unquoted
	 * and passed to core.resolveValue together with def.
	 */
	String getParamWithDefault(String pname, String def) {
		// Raised on every call, even when the name is found, so positional names follow the order
		// of calls in executeCommand's argument lists.
		paramIndex++;
		String p = "";
		if (pname == null) pname = "";
		pname = pname.trim();
		
		// Without parsed params, only the raw text is searched.
		if ((params == null)||(params.isEmpty())) {
			if (pname.length() > 0) {
				p = this.getParam(pname);
			}
			if ((p == null)||(p.length() < 1)) {
				p = this.getParam("param"+PhoneEngine.intToString(paramIndex));
			}
		}
		else {
			// Lookup order: map by name, raw text by name, map by position, raw text by position.
			if (pname.length() > 0) {
				p = params.get(pname);
			}
			if ((p == null)||(p.length() < 1)) {
				p = this.getParam(pname);
			}
			if ((p == null)||(p.length() < 1)) {
				p = params.get("param"+PhoneEngine.intToString(paramIndex));
			}
			if ((p == null)||(p.length() < 1)) {
				p = this.getParam("param"+PhoneEngine.intToString(paramIndex));
			}
		}
		if ((p == null)||(p.length() < 1)) return def;
		p = p.trim();
		
		// Strips one pair of double quotes and then one pair of single quotes: a value of "'x'"
		// becomes x.
		if ((p.length() > 1)&&(p.charAt(0) == '"')&&(p.charAt(p.length()-1) == '"')) {
			p = p.substring(1, p.length()-1).trim();
		}
		if ((p.length() > 1)&&(p.charAt(0) == '\'')&&(p.charAt(p.length()-1) == '\'')) {
			p = p.substring(1, p.length()-1).trim();
		}
		if ((p == null)||(p.length() < 1)) return def;
		return core.resolveValue(p, def);
	}
	
	/**
	 * The lookup's default is "", so PhoneEngine.toInt decides when def is used.
	 */
	int getIntParam(String pname, int def) {
		return PhoneEngine.toInt(this.getParamWithDefault(pname, ""), def);
	}
	boolean getBoolParam(String pname, boolean def) {
		return core.toBool(this.getParamWithDefault(pname, ""), def);
	}
	
	/**
	 * Wraps a text result for framed clients as
	 * APIREQUEST:<name>RPARAM1:<first>RPARAM2:<second>APIRESULT:<text>, each parameter cut to 100
	 * characters and at its first CR; plain-style clients get the text unchanged.
	 */
	String formatApiResult(String cmdtext, String text) {
		// A commandStyleSaved other than 0, including the unset -1, or a current commandStyle of 1
		// selects the framed form; the other two overloads test the same condition the other way
		// round.
		if ((commandStyleSaved != 0)||(commandStyle == 1)) {
			String ps1 = firstParam;
			if (ps1.length() > 100) ps1 = firstParam.substring(0,100);
			if (ps1.indexOf('\r') >= 0) ps1 = ps1.substring(0, ps1.indexOf('\r'));
	
			String ps2 = secondParam;
			if (ps2.length() > 100) ps2 = secondParam.substring(0,100);
			if (ps2.indexOf('\r') >= 0) ps2 = ps2.substring(0, ps2.indexOf('\r'));
	
	
			return "APIREQUEST:"+cmdtext+"RPARAM1:"+ps1+"RPARAM2:"+ps2+"APIRESULT:"+text;
		}
		return text;
	}
	/**
	 * Boolean result: plain clients get "OK: <name> succeed" or "ERROR: <name> failed", and framed
	 * clients get APIRESULT:true or false. Example: a failed API_Call in plain style gives "ERROR:
	 * API_Call failed", which processCommand turns into code 499.
	 */
	String formatApiResult(String cmdtext, boolean status) {
		if ((commandStyleSaved == 0)&&(commandStyle != 1)) {
			if (status) return "OK: "+cmdtext+" succeed";
			else return "ERROR: "+cmdtext+" failed";
		}
		
		String ps1 = firstParam;
		// Here the first parameter is cut, to 120 characters, only when it is longer than 140.
		if (ps1.length() > 140) ps1 = firstParam.substring(0,120);
		if (ps1.indexOf('\r') >= 0) ps1 = ps1.substring(0, ps1.indexOf('\r'));
		
		String ps2 = secondParam;
		if (ps2.length() > 100) ps2 = secondParam.substring(0,100);
		if (ps2.indexOf('\r') >= 0) ps2 = ps2.substring(0, ps2.indexOf('\r'));
		
		if (status == false) {
			return "APIREQUEST:"+cmdtext+"RPARAM1:"+ps1+"RPARAM2:"+ps2+"APIRESULT:false";
		}
		return "APIREQUEST:"+cmdtext+"RPARAM1:"+ps1+"RPARAM2:"+ps2+"APIRESULT:true";
	}
	/**
	 * Integer result: plain clients get just the number, and framed clients get it after
	 * APIRESULT:. Example: API_GetLine returning 2 with no parameters gives
	 * APIREQUEST:API_GetLineRPARAM1:RPARAM2:APIRESULT:2.
	 */
	String formatApiResult(String cmdtext, int code) {
		if ((commandStyleSaved == 0)&&(commandStyle != 1)) {
			return PhoneEngine.intToString(code);
		}
		
		String ps1 = firstParam;
		if (ps1.length() > 140) ps1 = firstParam.substring(0,120);
		if (ps1.indexOf('\r') >= 0) ps1 = ps1.substring(0, ps1.indexOf('\r'));
		
		String ps2 = secondParam;
		if (ps2.length() > 100) ps2 = secondParam.substring(0,100);
		if (ps2.indexOf('\r') >= 0) ps2 = ps2.substring(0, ps2.indexOf('\r'));
		
		return "APIREQUEST:"+cmdtext+"RPARAM1:"+ps1+"RPARAM2:"+ps2+"APIRESULT:"+PhoneEngine.intToString(code);
	}
	
	/**
	 * Takes one command off pendingInput, runs it and sends the answer. It returns true only when
	 * EOFCOMMAND framing left more input behind, which makes processReceived loop. Along the way
	 * it fixes the client's framing style and HTTP mode, waits while a command is incomplete,
	 * answers some requests directly, parses arguments into params, and wraps the result as text,
	 * XML, SOAP or JSON.
	 */
	boolean processCommand(boolean udpmode) {
		boolean ret = false;
		int st = 0;
		try {
			st = 1;
			// Fewer than 10 characters never make a full command.
			if (pendingInput.length() < 10) {
				if (core.debugLevel >= 5) logMessage(5, "EVENT,wpapi wait for moreb "+ pendingInput +" ("+PhoneEngine.intToString(pendingInput.length())+")");
				return false;
			}
			// The framing style is fixed by the first input that decides it: BOFCOMMAND, or API_
			// together with BOFLINE, means framed; API_ without BOFLINE, or a long input with
			// neither, means plain. Short undecided input leaves the style at -1.
			if (commandStyle < 0) {
				st = 2;
				if (pendingInput.indexOf("BOFCOMMAND") >= 0) {
					commandStyle = 1;
					commandStyleSaved = commandStyle;
					
				}
				else if (pendingInput.indexOf("API_") >= 0) {
					if (pendingInput.indexOf("BOFLINE") >= 0) commandStyle = 1;
					else commandStyle = 0;
					commandStyleSaved = commandStyle;
				}
				else if (pendingInput.length() > 1250) {
					commandStyle = 0;
					commandStyleSaved = commandStyle;
				}
				else if ((pendingInput.length() > 250)&&(pendingInput.contains("API_SetParameters") == false)) {
					commandStyle = 0;
					commandStyleSaved = commandStyle;
				}
			}
			if (functionStyle < 0) {
				st = 3;
				if (pendingInput.indexOf("function=") >= 0) {
					functionStyle = 1;
				}
				else if (pendingInput.indexOf("API_") >= 0) {
					if (pendingInput.indexOf("function=") >= 0) functionStyle = 1;
					else functionStyle = 0;
				}
				else if (pendingInput.length() > 250) {
					functionStyle = 0;
				}
			}
			st = 4;
			// Stream input is classified as HTTP or raw by its first word, on every command.
			if (udpmode == false) {
				boolean firstBytes = (httpMode < 0);
				if (pendingInput.indexOf("GET ") == 0) httpMode = 1;
				else if (pendingInput.indexOf("POST ") == 0) httpMode = 1;
				else if (pendingInput.indexOf("PUT ") == 0) httpMode = 1;
				else httpMode = 0;
	
				// HTTP/1.0 requests are answered with an HTTP/1.0 status line.
				if ((httpMode > 0)&&(pendingInput.indexOf("HTTP/1.0") >= 0)&&(pendingInput.indexOf("HTTP/1.1") < 0)) httpMode = 2;
				// a new raw client gets the events kept for it before the answer and the events of its first command
				if ((firstBytes)&&(httpMode == 0)&&(needResend)) resendCachedNotifications("");
			}
			st = 5;
			// Without EOFCOMMAND, a command ends at a line break (raw), at a blank line (HTTP), or
			// with the datagram or frame; framed clients keep waiting.
			int eofPos = pendingInput.indexOf("EOFCOMMAND");
			if (eofPos < 0) {
				st = 6;
				if (commandStyle > 0) {
					// A client switched to framed style after a non-framed start may still send
					// extcmd_ lines without EOFCOMMAND: extcmd_poll switches it back to plain
					// style and returns with the text still pending, and other extcmd_ lines just
					// wait.
					if ((commandStyleSaved < 1)&&(wsState < 1)&&(pendingInput.contains("\r\nextcmd_"))) {
						if (pendingInput.contains("\r\nextcmd_poll")) {
							commandStyle = -1;
							commandStyleSaved = 0;
							if (core.debugLevel >= 5) logMessage(5, "EVENT,wpapi switch to clear on poll");
							return false;
						}
						if (core.debugLevel >= 5) logMessage(5, "EVENT,wpapi processing extcms without EOFCOMMAND");
						return false;
					}
					
					if (core.debugLevel >= 5) logMessage(5, "EVENT,wpapi wait for EOFCOMMAND "+ pendingInput);
					return false;
				}
	
				// Raw stream input without a line break waits; UDP datagrams and WebSocket frames
				// count as complete.
				if ((pendingInput.indexOf("\r\n") < 0)&&((udpmode) == false)&&(wsState < 1)) {
					if (core.debugLevel >= 5) logMessage(5, "EVENT,wpapi wait for eol "+ pendingInput);
					return false;
				}
				if ((httpMode > 0)&&(pendingInput.indexOf("\r\n\r\n") < 0)&&(wsState < 1)) {
					if (core.debugLevel >= 5) logMessage(5, "EVENT,wpapi wait for http eol "+ pendingInput);
					return false;
				}
				// The whole pending text becomes one command, with a line break added so that
				// getParam's end-of-line patterns still match.
				currentCommand = pendingInput + "\r\n";
				pendingInput = "";
			}
			else {
				st = 7;
				commandStyle = 1;
	
				// At least two characters must follow EOFCOMMAND for a split. With 50 characters
				// and the marker at 30, the first 40 become the command and 10 stay pending; with
				// the marker at 39 only one character follows, so everything is taken as one
				// command.
				if (eofPos < (pendingInput.length() - 11)) {
					currentCommand = pendingInput.substring(0, eofPos+10);
					pendingInput = pendingInput.substring(eofPos+10);
					ret = true;
				}
				else {
					currentCommand = pendingInput + "\r\n";
					pendingInput = "";
				}
			}
			st = 8;
			functionName = "";
			// Outside HTTP the origin is "", which originAllowed accepts.
			String origin = (httpMode > 0) ? core.extractBetween(currentCommand, "\r\nOrigin: ", "\r\n", true).trim() : "";
			if ((core.debugLevel >= 5)&&((core.debugLevel >= 6)||((currentCommand.contains("API_Poll") == false)&&(currentCommand.contains("API_GetNotifications") == false)&&(currentCommand.contains("extcmd_poll") == false)))) logMessage(6, "EVENT,wpapi process ext ("+PhoneEngine.intToString(currentCommand.length())+") "+ currentCommand);
	
			String returnText = "";
			String ctype = "";
			int hcode = 0;
			int httpCode = 0;
			String hmessage = "";
			boolean mode_soap = false;
			boolean mode_xml = false;
			boolean mode_json = false;
	
			boolean mode_crossdomain = false;
			st = 9;
			// These requests are answered here, without parsing arguments or calling
			// executeCommand; the extcmd_ shortcuts apply only outside BOFCOMMAND framing.
			if (originAllowed(origin) == false) {
				hcode = 403;
				httpCode = 403;
				hmessage = "Forbidden";
				returnText += "ERROR: origin not allowed\r\n";
			}
			else if ((currentCommand.indexOf("/favicon.ico") > 0)&&(currentCommand.indexOf("BOFCOMMAND") < 0)) {
				hcode = 404;
				httpCode = 404;
				hmessage = "No favicon here";
				returnText += "No favicon here\r\n";
			}
			else if ((currentCommand.contains("extcmd_test"))&&(currentCommand.contains("BOFCOMMAND") == false)) {
				returnText += "OK: extcmd_test version: "+PhoneEngine.intToString(PhoneEngine.versionNumber)+" eov from jv\r\n";
			}
			else if ((currentCommand.contains("extcmd_version"))&&(currentCommand.contains("BOFCOMMAND") == false)) {
				returnText += "OK: version: "+PhoneEngine.intToString(PhoneEngine.versionNumber)+" eov fron jv\r\n";
			}
			else if ((currentCommand.contains("extcmd_poll"))&&(currentCommand.contains("BOFCOMMAND") == false)&&(core.quarivia != null)) {
				returnText += core.quarivia.API_Poll();
				// no pending events still answers the poll (an empty line), not as an unknown command
				if (returnText.length() < 1) returnText = "\r\n";
			}
			else if ((currentCommand.contains("extcmd_reset"))&&(currentCommand.contains("BOFCOMMAND") == false)&&(core.quarivia != null)) {
				if (core.quarivia.API_ReStart()) returnText += "OK: extcmd_reset initiated from jv\r\n";
				else returnText += "ERROR: extcmd_reset failed from jv\r\n";
			}
			else if ((currentCommand.indexOf("crossdomain.xml") > 0)&&(currentCommand.contains("BOFCOMMAND") == false)) {
				// A cross-domain policy file is served for any request that names crossdomain.xml,
				// with content type text/xml.
				st = 10;
				mode_crossdomain = true;
				returnText += "<?xml version=\"1.0\"?>\r\n";
				returnText += "<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\r\n";
				returnText += "<cross-domain-policy>\r\n";
				returnText += "<site-control permitted-cross-domain-policies=\"all\"/>\r\n";
				returnText += "<allow-access-from domain=\"*\" secure=\"false\"/>\r\n";
				returnText += "<allow-http-request-headers-from domain=\"*\" headers=\"*\" secure=\"false\"/>\r\n";
				returnText += "</cross-domain-policy>\r\n\r\n";
			}
	
			if (returnText.length() < 1) {
				st = 11;
				// Commands that start with encrypted__ are decrypted by the engine before parsing.
				if (currentCommand.indexOf("encrypted__") == 0) {
					currentCommand = core.decrypt(currentCommand) + "\r\n";
				}
	
				// Framed command: the text between BOFCOMMAND and EOFCOMMAND holds
				// BOFLINE...EOFLINE lines, each a name=value pair or a bare value. Example:
				// BOFLINEAPI_CallEOFLINEBOFLINEline=1EOFLINEBOFLINEpeer=100EOFLINE gives
				// function=API_Call, line=1 and peer=100, with firstParam 1 and secondParam 100.
				if ((currentCommand.contains("BOFCOMMAND"))&&(currentCommand.indexOf("EOFCOMMAND") > 0)) {
					st = 12;
					currentCommand = core.extractBetween(currentCommand, "BOFCOMMAND", "EOFCOMMAND", false);
					if (currentCommand.length() < 1) {
						if (core.debugLevel >= 5) logMessage(5, "EVENT,wpapi no command content "+ currentCommand);
						return false;
					}
					if (currentCommand.indexOf("encrypted__") == 0) {
						currentCommand = core.decrypt(currentCommand);
					}
	
					if (params == null) params = new HashMap<String,String>();
					params.clear();
					int pc = 0;
					firstParam = "";
					secondParam = "";
					st = 13;
					int lineCount = 0;
	
					// A closing EOFLINE is added so the last line ends even if the sender left its
					// own off.
					currentCommand += "EOFLINE";
	
					String name = "";
					String value = "";
					// At most 100 lines are read; each pass cuts the text after the next BOFLINE.
					for (int j=0; j < 100; j++) {
						currentCommand = core.substringAfter(currentCommand, "BOFLINE", false);
						if (currentCommand.length() < 1) break;
	
						value = core.substringBefore(currentCommand, "EOFLINE", false);
						if (value.length() > 0) {
							lineCount++;
							// A line without = is the function name when it comes first; otherwise
							// it becomes param plus its line number, e.g. param2.
							if (value.indexOf('=') < 0) {
								if ((lineCount == 1)&&(functionName.length() < 1)) name = "function";
								else name = "param"+PhoneEngine.intToString(lineCount);
							}
							else {
								name = core.substringBefore(value, "=", false).trim();
								value = core.substringAfter(value, "=", false).trim();
							}
							if (name.length() > 0) {
								pc++;
								params.put(name, value);
								if (pc == 2) {
									firstParam = value;
									if (firstParam.length() > 100) firstParam = firstParam.substring(0,100);
								}
								else if (pc == 3) {
									secondParam = value;
									if (secondParam.length() > 100) secondParam = secondParam.substring(0,100);
								}
							}
						}
					}
					if (params.isEmpty()) if (core.debugLevel >= 5) logMessage(5, "EVENT,wpapi no command content b "+ currentCommand);
				}
				else if (commandStyle == 0) {
					// Plain command: a GET request is cut to its path, and the text is split at
					// commas into name=value pairs, with the first bare value as the function.
					// Example: API_Call,line=1,peer=100 gives function=API_Call, line=1 and
					// peer=100, with firstParam 1.
					String name = "";
					String value = "";
					st = 14;
					if (currentCommand.indexOf("GET ") == 0) {
						currentCommand = core.extractBetween(currentCommand, "GET ", " HTTP/", true) + "\r\n";
					}
					if (currentCommand.indexOf("encrypted__") == 0) {
						currentCommand = core.decrypt(currentCommand) + "\r\n";
					}
	
					if (params == null) params = new HashMap<String,String>();
					params.clear();
					int pc = 0;
					firstParam = "";
					int lineCount = 0;
					String rest = currentCommand + ",";
					// a POST/PUT body (JSON, XML, SOAP, form fields) is read by getParam, not split at commas
					if ((currentCommand.indexOf("POST ") == 0)||(currentCommand.indexOf("PUT ") == 0)) rest = "";
					for (int j=0; j < 100; j++) {
						if (rest.length() < 1) break;
						value = core.substringBefore(rest, ",", false);
						rest = core.substringAfter(rest, ",", false);
						if (value.length() > 0) {
							lineCount++;
							if (value.indexOf('=') < 0) {
								if ((lineCount == 1)&&(functionName.length() < 1)) name = "function";
								else name = "param"+PhoneEngine.intToString(lineCount);
							}
							else {
								name = core.substringBefore(value, "=", false).trim();
								value = core.substringAfter(value, "=", false).trim();
							}
							if (name.length() > 0) {
								pc++;
								if (value.indexOf("CRLF") >= 0) value = core.replaceText(value, "CRLF", "\r\n", true);
								params.put(name, value);
								if (pc == 2) {
									firstParam = value;
									if (firstParam.length() > 100) firstParam = firstParam.substring(0,100);
								}
							}
						}
					}
					if (params.isEmpty()) if (core.debugLevel >= 5) logMessage(5, "EVENT,wpapi no command content b "+ currentCommand);
				}
				// Runs the function and gets its reply text.
				returnText = executeCommand();
			}
			
			st = 15;
			if (returnText == null) returnText = "";
			String answer = returnText;
			// The reply format follows the request text: a SOAP or XML content type with tags
			// present, an RDF closing tag, or a JSON content type with an object body; anything
			// else gets plain text. The checks use currentCommand as parsing left it, so a
			// plain-style POST keeps its headers and body for this test.
			String lowerCommand = currentCommand.toLowerCase();
			if ((lowerCommand.indexOf("/soap+xml") >= 0)&&(lowerCommand.indexOf("</") >= 0)&&(lowerCommand.indexOf(">") >= 0)) mode_soap = true;
			else if ((lowerCommand.indexOf("soapaction") >= 0)&&(lowerCommand.indexOf("</") >= 0)&&(lowerCommand.indexOf(">") >= 0)) mode_soap = true;
			else if ((lowerCommand.indexOf("/xml") >= 0)&&(lowerCommand.indexOf("</") >= 0)&&(lowerCommand.indexOf(">") >= 0)) mode_xml = true;
			else if ((lowerCommand.indexOf("</rdf:") >= 0)&&(lowerCommand.indexOf(">") >= 0)) mode_xml = true;
			else if ((lowerCommand.indexOf("/json") >= 0)&&(lowerCommand.indexOf("{") >= 0)&&(lowerCommand.indexOf(":") >= 0)&&(lowerCommand.indexOf("\"") >= 0)) mode_json = true;
	
	
			// Result code for the XML, SOAP and JSON bodies, unless the early 403 or 404 answers
			// already set it: 200 for non-empty text that doesn't start with ERROR, 499 otherwise.
			// It is not the HTTP status.
			if (hcode < 1) {
				if ((returnText.length() >= 1)&&(returnText.indexOf("ERROR") != 0)) hcode = 200;
				else hcode = 499;
			}
	
			ctype = "text/plain";
	
			// The HTTP status stays 200 unless executeCommand set commandError, which gives 404
			// Not found; a result that only starts with ERROR still gets 200 OK.
			if (hcode != 200) {
				if (commandError) {
					if (httpCode < 1) httpCode = 404;
					if (hmessage.length() < 1) hmessage = "Not found";
				}
			}
	
			if (hmessage.length() < 1) hmessage = "OK";
			if (httpCode < 1) httpCode = 200;
	
			st = 16;
			if (mode_crossdomain == true) {
				ctype = "text/xml";
			}
			else if (mode_xml) {
				 ctype = "text/xml";
	
				 String tx = "";
				 tx += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
				 tx += "<mvapianswer>\r\n";
				 tx += "  <code>"+PhoneEngine.intToString(hcode)+"</code>\r\n";
				 tx += "  <text>"+ SubsHandler.xml(returnText) + "</text>\r\n";
				 tx += "  <frequest>"+SubsHandler.xml(functionName)+"</frequest>\r\n";
				 tx += "</mvapianswer>\r\n";
	
				 answer = tx;
			}
			else if (mode_soap) {
				ctype = "application/soap+xml";
	
				String tx = "";
				tx += "<?xml version=\"1.0\"?>\r\n";
				tx += "<soap:Envelope\r\n";
				tx += "xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"\r\n";
				tx += "soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">\r\n";
	
				tx += "<soap:Body xmlns:m=\"http://www."+core.domainName+"/mvapi\">\r\n";
				tx += "  <m:mvapianswer>\r\n";
				tx += "	<m:code>"+PhoneEngine.intToString(hcode)+"</m:code>\r\n";
				tx += "	<m:text>"+ SubsHandler.xml(returnText) + "</m:text>\r\n";
				tx += "	<m:frequest>"+SubsHandler.xml(functionName)+"</m:frequest>\r\n";
				tx += "  </m:mvapianswer>\r\n";
				tx += "</soap:Body>\r\n";
	
				tx += "</soap:Envelope>\r\n";
				answer = tx;
			}
			else if (mode_json) {
				 ctype = "application/json";
	
				 String tx = "";
				 tx += "{\r\n";
				 tx += "  \"code\": "+PhoneEngine.intToString(hcode)+",\r\n";
				 tx += "  \"text\": \""+ jsonText(returnText) + "\",\r\n";
				 tx += "  \"frequest\": \""+jsonText(functionName)+"\"\r\n";
				 tx += "}\r\n";
	
				 answer = tx;
			}
			st = 17;
			
			// WebSocket clients get the answer as UTF-8 through sendBytes, which frames it.
			if (wsState > 0) {
				byte[] rbarr = PhoneEngine.encodeStr(answer, "UTF-8");
				
				if ((rbarr == null)||(rbarr.length < 1)) {
					if (core.debugLevel >= 5) logMessage(5, "WARNING, (websocket) cannot convert send buff");
					this.sendString(answer + "\r\n");
				}
				else this.sendBytes(rbarr, rbarr.length);
			}
			else if (httpMode > 0) {
				// HTTP clients get a full response with status line, Date, CORS headers and
				// Content-Length. It goes out through sendString but is never cached, because
				// isConnectionReady is false for an HTTP client.
				st = 18;
				String outstr = "";
				if (httpMode == 2) outstr += ("HTTP/1.0 " + PhoneEngine.intToString(httpCode) + " " + hmessage + "\r\n");
				else outstr += ("HTTP/1.1 " + PhoneEngine.intToString(httpCode) + " " + hmessage + "\r\n");
				outstr += ("Server: VoipApi\r\n");
				
				try {
					Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
					formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
					outstr += ("Date: "+formatter.format(now.getTime())+" GMT\r\n");
				}
				catch (Throwable t) {}
				
				// A request without Origin gets Access-Control-Allow-Origin: *, an allowed origin
				// is echoed back with Vary: Origin, and a refused one (the 403 case) gets no CORS
				// header.
				if (origin.length() < 1) outstr += ("Access-Control-Allow-Origin: *\r\n");
				else if (originAllowed(origin)) outstr += ("Access-Control-Allow-Origin: "+origin+"\r\nVary: Origin\r\n");
	
				// 404 answers carry no body.
				if (httpCode == 404) {
					outstr += ("Content-Length: 0\r\n");
					outstr += "\r\n";
					if (core.debugLevel >= 6) logMessage(5, "EVENT,wpapi answer http: \r\n"+ outstr);
				}
				else {
					outstr += ("Content-Type: "+ctype+"\r\n");
					// Content-Length counts the bytes of the encoded answer, not its characters.
					outstr += ("Content-Length: "+PhoneEngine.intToString(PhoneEngine.strToBytes(answer).length)+"\r\n");
					outstr += "\r\n";
					outstr += answer;
					if (core.debugLevel >= 6) logMessage(5, "EVENT,wpapi answer http: \r\n"+ outstr);
				}
				st = 19;
				this.sendString(outstr);
			}
			else {
				// Raw clients get the answer followed by a line break.
				st = 20;
				if (core.debugLevel >= 6) logMessage(5, "EVENT,wpapi answer raw: "+ returnText);
				this.sendString(answer + "\r\n");
			}
		}
		catch (Throwable e) {
			// On error the pending input is dropped, and returning false stops the command loop.
			readPos = 0;
			pendingInput = "";
			core.logError(4, "(wpapi) ProcessCommandExtern ("+PhoneEngine.intToString(st)+")", e);
			return false;
		}
		return ret;
	}

	/**
	 * Reads the function name and dispatches on it, ignoring case, to the matching QuariVia
	 * method, whose result formatApiResult turns into the reply. Arguments come from
	 * getParamWithDefault and its typed forms; Java evaluates them left to right, so their order
	 * in each call decides which paramN each one falls back to. commandError is set for a missing
	 * engine, a missing or unknown name, or an exception.
	 */
	String executeCommand() {
	    String returnText = "";
	    int st = 0;
	    commandError = false;
	    returnText = "ERROR: failed to exec";
	    try {
	        st = 1;
	        QuariVia quarivia = core.quarivia;
	        if (quarivia == null) {
	            commandError = true;
	            if (core.debugLevel >= 5) logMessage(5, "WARNING,wpapi wp not initialized on " + currentCommand);
	            return "ERROR: not initialized";
	        }
	
	        st = 2;
	        functionName = getParamWithDefault("function", "");
	        if (functionName.length() < 1) {
	            commandError = true;
	            if (core.debugLevel >= 5) logMessage(5, "WARNING,wpapi no function name in " + currentCommand);
	            return "ERROR: no function name parameter";
	        }
	
	        st = 3;
	        // Reading the function name raised paramIndex; resetting it makes the first argument
	        // lookup fall back to param1.
	        paramIndex = 0;
	        if (core.debugLevel >= 5) logMessage(5, "EVENT,wpapi process command (" + PhoneEngine.intToString(currentCommand.length()) + ") " + functionName);
	
	        st = 4;
	        // Every named call counts as API activity for the engine.
	        core.lastApiTime = PhoneEngine.currentTimeMs();
	        core.onApiActivity();
	        if (functionName.equalsIgnoreCase("API_PollSync") ||	functionName.equalsIgnoreCase("API_GetNotificationsSync")) {
	            returnText = formatApiResult(functionName, quarivia.API_PollSync());
	        } else if (functionName.equalsIgnoreCase("API_Poll") ||	functionName.equalsIgnoreCase("API_GetNotifications")) {
	            returnText = formatApiResult(functionName, quarivia.API_Poll());
	        } else if (functionName.equalsIgnoreCase("API_TestEcho")) {
	            returnText = formatApiResult(functionName, quarivia.API_TestEcho(getParamWithDefault("echo", "")));
	        } else if (functionName.equalsIgnoreCase("API_TestEx")) {
	            returnText = formatApiResult(functionName, quarivia.API_TestEx());
	        } else if (functionName.equalsIgnoreCase("API_TestPrint")) {
	            // Commands answered with "" give code 499 in structured replies, an empty HTTP
	            // body, or a bare line break for raw clients.
	            returnText = "";
	            quarivia.API_TestPrint();
	        } else if (functionName.equalsIgnoreCase("API_TestEncoded")) {
	            returnText = formatApiResult(functionName, quarivia.API_TestEncoded());
	        } else if (functionName.equalsIgnoreCase("API_Test")) {
	            returnText = formatApiResult(functionName, quarivia.API_Test());
	        } else if (functionName.equalsIgnoreCase("API_GetStatus")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetStatus(getIntParam("line", -1), getIntParam("strict", 0)));
	        } else if (functionName.equalsIgnoreCase("API_GetLineDetails")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetLineDetails(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_HTTPKeepAlive")) {
	            returnText = formatApiResult(functionName, quarivia.API_HTTPKeepAlive());
	        } else if (functionName.equalsIgnoreCase("API_HasLicenseLimit")) {
	            returnText = formatApiResult(functionName, quarivia.API_HasLicenseLimit());
	        } else if (functionName.equalsIgnoreCase("API_LcExpired")) {
	            returnText = formatApiResult(functionName, quarivia.API_LcExpired());
	        } else if (functionName.equalsIgnoreCase("API_EnterLicKey")) {
	            returnText = formatApiResult(functionName, quarivia.API_EnterLicKey(getParamWithDefault("lickey", "")));
	        } else if (functionName.equalsIgnoreCase("API_CanShowLicKeyUserInput")) {
	            returnText = formatApiResult(functionName, quarivia.API_CanShowLicKeyUserInput());
	        } else if (functionName.equalsIgnoreCase("API_SetDIDChange")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetDIDChange(getParamWithDefault("did1", ""), getParamWithDefault("did2", ""), getParamWithDefault("fromcode", "")));
	        } else if (functionName.equalsIgnoreCase("API_IsNewBrowserConnection")) {
	            returnText = "";
	            quarivia.API_IsNewBrowserConnection();
	        } else if (functionName.equalsIgnoreCase("API_SetParameters")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetParameters(getParamWithDefault("parameters", "")));
	        } else if (functionName.equalsIgnoreCase("API_SetParameter")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetParameter(getParamWithDefault("param", ""), getParamWithDefault("value", "")));
	        } else if (functionName.equalsIgnoreCase("API_SetCredentialsMD5")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetCredentialsMD5(getParamWithDefault("server", ""), getParamWithDefault("username", ""), getParamWithDefault("md5", ""), getParamWithDefault("realm", "")));
	        } else if (functionName.equalsIgnoreCase("API_SetCredentials")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetCredentials(getParamWithDefault("server", ""), getParamWithDefault("username", ""), getParamWithDefault("password", ""), getParamWithDefault("authname", ""), getParamWithDefault("displayname", "")));
	        } else if (functionName.equalsIgnoreCase("API_StartStack")) {
	            returnText = formatApiResult(functionName, quarivia.API_StartStack());
	        } else if (functionName.equalsIgnoreCase("API_Start2")) {
	            returnText = formatApiResult(functionName, quarivia.API_Start2());
	        } else if (functionName.equalsIgnoreCase("API_Start")) {
	            // A reconnected browser (sessionState 2) starts its session again on API_Start.
	            if (sessionState == 2) {
	                onNewBrowserSession();
	                sessionState = 3;
	            }
	            returnText = formatApiResult(functionName, quarivia.API_Start());
	        } else if (functionName.equalsIgnoreCase("API_ReStart")) {
	            returnText = formatApiResult(functionName, quarivia.API_ReStart());
	        } else if (functionName.equalsIgnoreCase("API_RegisterNoParam")) {
	            returnText = formatApiResult(functionName, quarivia.API_RegisterNoParam());
	        } else if (functionName.equalsIgnoreCase("API_RegisterEx")) {
	            returnText = formatApiResult(functionName, quarivia.API_RegisterEx(getParamWithDefault("accounts", "")));
	        } else if (functionName.equalsIgnoreCase("API_Register")) {
	            returnText = formatApiResult(functionName, quarivia.API_Register(getParamWithDefault("server", ""), getParamWithDefault("username", ""), getParamWithDefault("password", ""), getParamWithDefault("authname", ""), getParamWithDefault("displayname", "")));
	        } else if (functionName.equalsIgnoreCase("API_Unregister")) {
	            returnText = formatApiResult(functionName, quarivia.API_Unregister(getIntParam("waitfor", 0)));
	        } else if (functionName.equalsIgnoreCase("API_CheckVoicemail")) {
	            returnText = formatApiResult(functionName, quarivia.API_CheckVoicemail(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_SetLineEx")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetLineEx(getParamWithDefault("line", "")));
	        } else if (functionName.equalsIgnoreCase("API_SetLine")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetLine(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_GetLine")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetLine());
	        } else if (functionName.equalsIgnoreCase("API_GetLineStatus")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetLineStatus(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_GetLineStatusText")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetLineStatusText(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_LineToCallID")) {
	            returnText = formatApiResult(functionName, quarivia.LineToCallID(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_CallIDToLine")) {
	            returnText = formatApiResult(functionName, quarivia.CallIDToLine(getParamWithDefault("callid", "")));
	        } else if (functionName.equalsIgnoreCase("API_CallEx")) {
	            returnText = formatApiResult(functionName, quarivia.API_CallEx(getIntParam("line", -1), getParamWithDefault("peer", ""), getIntParam("calltype", 0)));
	        } else if (functionName.equalsIgnoreCase("API_Call")) {
	            returnText = formatApiResult(functionName, quarivia.API_Call(getIntParam("line", -1), getParamWithDefault("peer", "")));
	        } else if (functionName.equalsIgnoreCase("API_Hangup")) {
	            returnText = formatApiResult(functionName, quarivia.API_Hangup(getIntParam("line", -1), getParamWithDefault("reasontext", "")));
	        } else if (functionName.equalsIgnoreCase("API_Accept")) {
	            returnText = formatApiResult(functionName, quarivia.API_Accept(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_RejectEx")) {
	            returnText = formatApiResult(functionName, quarivia.API_RejectEx(getIntParam("line", -1), getParamWithDefault("reasontext", "")));
	        } else if (functionName.equalsIgnoreCase("API_SoftphoneVideoCall")) {
	            returnText = formatApiResult(functionName, quarivia.API_SoftphoneVideoCall(getParamWithDefault("peer", "")));
	        } else if (functionName.equalsIgnoreCase("API_SoftphoneScreenshare")) {
	            returnText = formatApiResult(functionName, quarivia.API_SoftphoneScreenshare(getParamWithDefault("peer", "")));
	        } else if (functionName.equalsIgnoreCase("API_Reject")) {
	            returnText = formatApiResult(functionName, quarivia.API_Reject(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_Ignore")) {
	            returnText = formatApiResult(functionName, quarivia.API_Ignore(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_Forward")) {
	            returnText = formatApiResult(functionName, quarivia.API_Forward(getIntParam("line", -1), getParamWithDefault("peer", "")));
	        } else if (functionName.equalsIgnoreCase("API_TransferDialog")) {
	            returnText = formatApiResult(functionName, quarivia.API_TransferDialog());
	        } else if (functionName.equalsIgnoreCase("API_Transfer")) {
	            returnText = formatApiResult(functionName, quarivia.API_Transfer(getIntParam("line", -1), getParamWithDefault("peer", "")));
	        } else if (functionName.equalsIgnoreCase("API_ScreenShareAccept")) {
	            returnText = formatApiResult(functionName, quarivia.API_ScreenShareAccept(getParamWithDefault("peer", "")));
	        } else if (functionName.equalsIgnoreCase("API_ScreenShareReject")) {
	            returnText = formatApiResult(functionName, quarivia.API_ScreenShareReject(getParamWithDefault("peer", "")));
	        } else if (functionName.equalsIgnoreCase("API_ScreenShare")) {
	            returnText = formatApiResult(functionName, quarivia.API_ScreenShare(getParamWithDefault("peer", "")));
	        } else if (functionName.equalsIgnoreCase("API_AddVideo")) {
	            returnText = formatApiResult(functionName, quarivia.API_AddVideo(getIntParam("line", -1), getIntParam("calltype", 1)));
	        } else if (functionName.equalsIgnoreCase("API_StopVideo")) {
	            returnText = formatApiResult(functionName, quarivia.API_StopVideo(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_Stop")) {
	            returnText = "";
	            // With unregisterOnStop set, the stop and exit commands only unregister; otherwise
	            // stopfromapi is raised to at least 1 before stopping.
	            if (PhoneEngine.unregisterOnStop) {
	                quarivia.API_Unregister(0);
	            } else {
	                if (QuariVia.stopfromapi < 1) QuariVia.stopfromapi = 1;
	                quarivia.API_Stop(getIntParam("fast", -1));
	            }
	        } else if (functionName.equalsIgnoreCase("API_MuteEx")) {
	            returnText = formatApiResult(functionName, quarivia.API_MuteEx(getIntParam("line", -1), getBoolParam("mute", true), getIntParam("direction", 4)));
	        } else if (functionName.equalsIgnoreCase("API_Mute")) {
	            returnText = formatApiResult(functionName, quarivia.API_Mute(getIntParam("line", -1), getBoolParam("mute", true)));
	        } else if (functionName.equalsIgnoreCase("API_IsMuted")) {
	            returnText = formatApiResult(functionName, quarivia.API_IsMuted(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_IsOnHold")) {
	            returnText = formatApiResult(functionName, quarivia.API_IsOnHold(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_HoldChange")) {
	            returnText = formatApiResult(functionName, quarivia.API_HoldChange(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_Hold")) {
	            returnText = formatApiResult(functionName, quarivia.API_Hold(getIntParam("line", -1), getBoolParam("hold", true)));
	        } else if (functionName.equalsIgnoreCase("API_ConfEx")) {
	            returnText = formatApiResult(functionName, quarivia.API_ConfEx(getIntParam("line", -1), getParamWithDefault("peer", ""), getBoolParam("add", true)));
	        } else if (functionName.equalsIgnoreCase("API_Conf")) {
	            returnText = formatApiResult(functionName, quarivia.API_Conf(getParamWithDefault("peer", "")));
	        } else if (functionName.equalsIgnoreCase("API_Chat")) {
	            returnText = formatApiResult(functionName, quarivia.API_Chat(getParamWithDefault("peer", "")));
	        } else if (functionName.equalsIgnoreCase("API_Dtmf")) {
	            returnText = formatApiResult(functionName, quarivia.API_Dtmf(getIntParam("line", -1), getParamWithDefault("dtmf", "")));
	        } else if (functionName.equalsIgnoreCase("API_Info")) {
	            returnText = formatApiResult(functionName, quarivia.API_Info(getIntParam("line", -1), getParamWithDefault("msg", "")));
	        } else if (functionName.equalsIgnoreCase("API_SendChat")) {
	            returnText = formatApiResult(functionName, quarivia.API_SendChat(getIntParam("line", -1), getParamWithDefault("peer", ""), getParamWithDefault("group", ""), getParamWithDefault("message", "")));
	        } else if (functionName.equalsIgnoreCase("API_SendChatIsComposing")) {
	            returnText = formatApiResult(functionName, quarivia.API_SendChatIsComposing(getIntParam("line", -1), getParamWithDefault("peer", "")));
	        } else if (functionName.equalsIgnoreCase("API_VoiceRecord")) {
	            returnText = formatApiResult(functionName, quarivia.API_VoiceRecord(getIntParam("startstop", 3), getIntParam("now", 0), getParamWithDefault("filename", ""), getIntParam("line", -2)));
	        } else if (functionName.equalsIgnoreCase("API_PlaySound")) {
	            returnText = formatApiResult(functionName, quarivia.API_PlaySound(getIntParam("start", 1), getParamWithDefault("file", ""), getIntParam("looping", 0), getBoolParam("async", true), getBoolParam("islocal", true), getBoolParam("toremotepeer", false), getIntParam("line", -1), getParamWithDefault("audiodevice", ""), getBoolParam("isring", false)));
	        } else if (functionName.equalsIgnoreCase("API_AudioDevice")) {
	            returnText = formatApiResult(functionName, quarivia.API_AudioDevice());
	        } else if (functionName.equalsIgnoreCase("API_GetAudioDeviceList")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetAudioDeviceList(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_GetAudioDevice")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetAudioDevice(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_SetAudioDevice")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetAudioDevice(getIntParam("dev", -1), getParamWithDefault("devicename", ""), getIntParam("immediate", 0)));
	        } else if (functionName.equalsIgnoreCase("API_SetVolume")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetVolume(getIntParam("dev", 1), getIntParam("volume", 50)));
	        } else if (functionName.equalsIgnoreCase("API_GetVolume")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetVolume(getIntParam("dev", -1)));
	        } else if (functionName.equalsIgnoreCase("API_GetVersion")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetVersion());
	        } else if (functionName.equalsIgnoreCase("API_GetExeVersion")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetExeVersion());
	        } else if (functionName.equalsIgnoreCase("API_GetBuildNumber")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetBuildNumber());
	        } else if (functionName.equalsIgnoreCase("API_TestService")) {
	            returnText = formatApiResult(functionName, quarivia.API_TestService());
	        } else if (functionName.equalsIgnoreCase("API_GuiStarted")) {
	            returnText = formatApiResult(functionName, quarivia.API_GuiStarted());
	        } else if (functionName.equalsIgnoreCase("API_NumExists")) {
	            returnText = formatApiResult(functionName, quarivia.API_NumExists());
	        } else if (functionName.equalsIgnoreCase("API_SetSSID")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetSSID(getParamWithDefault("ssidval", "")));
	        } else if (functionName.equalsIgnoreCase("API_SetPresenceStatus")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetPresenceStatus(getParamWithDefault("status", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetPresenceStatus")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetPresenceStatus());
	        } else if (functionName.equalsIgnoreCase("API_NewUser")) {
	            returnText = formatApiResult(functionName, quarivia.API_NewUser(getParamWithDefault("user", "")));
	        } else if (functionName.equalsIgnoreCase("API_CheckPresence")) {
	            returnText = formatApiResult(functionName, quarivia.API_CheckPresence(getParamWithDefault("userlist", "")));
	        } else if (functionName.equalsIgnoreCase("API_CheckBLF")) {
	            returnText = formatApiResult(functionName, quarivia.API_CheckBLF(getParamWithDefault("userlist", "")));
	        } else if (functionName.equalsIgnoreCase("API_Unsubscribe")) {
	            returnText = formatApiResult(functionName, quarivia.API_Unsubscribe());
	        } else if (functionName.equalsIgnoreCase("API_SetContactName")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetContactName(getParamWithDefault("name", ""), getParamWithDefault("param", "")));
	        } else if (functionName.equalsIgnoreCase("API_SetContactSIP")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetContactSIP(getParamWithDefault("name", ""), getParamWithDefault("param", "")));
	        } else if (functionName.equalsIgnoreCase("API_SetContactPhone")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetContactPhone(getParamWithDefault("name", ""), getParamWithDefault("param", "")));
	        } else if (functionName.equalsIgnoreCase("API_SetContactSpeedDial")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetContactSpeedDial(getParamWithDefault("name", ""), getParamWithDefault("param", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetContactName")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetContactName(getParamWithDefault("name", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetContactSIP")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetContactSIP(getParamWithDefault("name", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetContactPhone")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetContactPhone(getParamWithDefault("name", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetContactSpeedDial")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetContactSpeedDial(getParamWithDefault("name", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetContactPresenceStr")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetContactPresenceStr(getParamWithDefault("name", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetContactPresence")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetContactPresence(getParamWithDefault("name", "")));
	        } else if (functionName.equalsIgnoreCase("API_SetContacts")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetContacts(getParamWithDefault("contacts", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetContacts")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetContacts());
	        } else if (functionName.equalsIgnoreCase("API_DelContact")) {
	            returnText = formatApiResult(functionName, quarivia.API_DelContact(getParamWithDefault("name", "")));
	        } else if (functionName.equalsIgnoreCase("API_AddContact")) {
	            returnText = formatApiResult(functionName, quarivia.API_AddContact(getParamWithDefault("params", "")));
	        } else if (functionName.equalsIgnoreCase("API_SetContact")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetContact(getParamWithDefault("name", ""), getParamWithDefault("params", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetContact")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetContact(getParamWithDefault("name", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetContact")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetContact(getParamWithDefault("name", "")));
	        } else if (functionName.equalsIgnoreCase("API_ServerInit")) {
	            returnText = formatApiResult(functionName, quarivia.API_ServerInit(getParamWithDefault("address", "")));
	        } else if (functionName.equalsIgnoreCase("API_CapabilityRequest")) {
	            returnText = formatApiResult(functionName, quarivia.API_CapabilityRequest(getParamWithDefault("server", ""), getParamWithDefault("username", "")));
	        } else if (functionName.equalsIgnoreCase("API_SetSIPHeader")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetSIPHeader(getIntParam("line", -1), getParamWithDefault("hdr", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetSIPHeaderInternal")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetSIPHeaderInternal(getIntParam("line", -1), getParamWithDefault("hdr", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetSIPHeader")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetSIPHeader(getIntParam("line", -1), getParamWithDefault("hdr", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetSIPMessage")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetSIPMessage(getIntParam("line", -1), getIntParam("dir", 0), getIntParam("type", 0)));
	        } else if (functionName.equalsIgnoreCase("API_SendSIP")) {
	            returnText = formatApiResult(functionName, quarivia.API_SendSIP(getParamWithDefault("msg", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetRegFailReason")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetRegFailReason(getBoolParam("extended", false)));
	        } else if (functionName.equalsIgnoreCase("API_GetDiscReasonText")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetDiscReasonText(getParamWithDefault("line", "")));
	        } else if (functionName.equalsIgnoreCase("API_HTTPGet")) {
	            returnText = formatApiResult(functionName, quarivia.API_HTTPGet(getParamWithDefault("url", "")));
	        } else if (functionName.equalsIgnoreCase("API_HTTPPost")) {
	            returnText = formatApiResult(functionName, quarivia.API_HTTPPost(getParamWithDefault("url", ""), getParamWithDefault("data", "")));
	        } else if (functionName.equalsIgnoreCase("API_HTTPReqAsyncFavafone")) {
	            returnText = formatApiResult(functionName, quarivia.API_HTTPReqAsyncFavafone(getParamWithDefault("url", ""), getParamWithDefault("data", "")));
	        } else if (functionName.equalsIgnoreCase("API_HTTPReqAsync")) {
	            returnText = formatApiResult(functionName, quarivia.API_HTTPReqAsync(getParamWithDefault("url", ""), getParamWithDefault("data", "")));
	        } else if (functionName.equalsIgnoreCase("API_HTTPReq")) {
	            returnText = formatApiResult(functionName, quarivia.API_HTTPReq(getParamWithDefault("url", ""), getParamWithDefault("data", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetLastRecSIPMessage")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetLastRecSIPMessage(getParamWithDefault("line", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetCallerID")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetCallerID(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_GetIncomingDisplay")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetIncomingDisplay(getIntParam("line", -1)));
	        } else if (functionName.equalsIgnoreCase("API_Exit")) {
	            returnText = "";
	            if (PhoneEngine.unregisterOnStop) {
	                quarivia.API_Unregister(0);
	            } else {
	                if (QuariVia.stopfromapi < 1) QuariVia.stopfromapi = 1;
	                quarivia.API_Exit();
	            }
	        } else if (functionName.equalsIgnoreCase("API_ExitEx")) {
	            returnText = "";
	            if (PhoneEngine.unregisterOnStop) {
	                quarivia.API_Unregister(0);
	            } else {
	                if (QuariVia.stopfromapi < 1) QuariVia.stopfromapi = 1;
	                quarivia.API_ExitEx();
	            }
	        } else if (functionName.equalsIgnoreCase("API_CheckConnection")) {
	            returnText = "";
	            quarivia.API_CheckConnection();
	        } else if (functionName.equalsIgnoreCase("API_GetConfigHash")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetConfigHash());
	        } else if (functionName.equalsIgnoreCase("API_DelSettings")) {
	            returnText = "";
	            quarivia.API_DelSettings(getIntParam("level", -1));
	        } else if (functionName.equalsIgnoreCase("API_ClearCredentials")) {
	            returnText = formatApiResult(functionName, quarivia.API_ClearCredentials());
	        } else if (functionName.equalsIgnoreCase("API_IsOnline")) {
	            returnText = formatApiResult(functionName, quarivia.API_IsOnline());
	        } else if (functionName.equalsIgnoreCase("API_IsEncrypted")) {
	            returnText = formatApiResult(functionName, quarivia.API_IsEncrypted());
	        } else if (functionName.equalsIgnoreCase("API_IsRegisteredEx")) {
	            returnText = formatApiResult(functionName, quarivia.API_IsRegisteredEx());
	        } else if (functionName.equalsIgnoreCase("API_IsRegistered")) {
	            returnText = formatApiResult(functionName, quarivia.API_IsRegistered());
	        } else if (functionName.equalsIgnoreCase("API_NeedRatingRequest")) {
	            returnText = formatApiResult(functionName, quarivia.API_NeedRatingRequest());
	        } else if (functionName.equalsIgnoreCase("API_IsInCall")) {
	            returnText = formatApiResult(functionName, quarivia.API_IsInCall());
	        } else if (functionName.equalsIgnoreCase("API_IsSpeaking")) {
	            returnText = formatApiResult(functionName, quarivia.API_IsSpeaking());
	        } else if (functionName.equalsIgnoreCase("API_VAD")) {
	            returnText = formatApiResult(functionName, quarivia.API_VAD());
	        } else if (functionName.equalsIgnoreCase("API_SetBChange")) {
	            returnText = "";
	            quarivia.API_SetBChange();
	        } else if (functionName.equalsIgnoreCase("API_SetAChange")) {
	            returnText = "";
	            quarivia.API_SetAChange();
	        } else if (functionName.equalsIgnoreCase("API_GetCurrentConnectedCallCount")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetCurrentConnectedCallCount());
	        } else if (functionName.equalsIgnoreCase("API_GetLastCallDetails")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetLastCallDetails());
	        } else if (functionName.equalsIgnoreCase("API_GetMySIPURI")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetMySIPURI(getBoolParam("all", false)));
	        } else if (functionName.equalsIgnoreCase("API_ShowLog")) {
	            returnText = formatApiResult(functionName, quarivia.API_ShowLog());
	        } else if (functionName.equalsIgnoreCase("API_SaveFileRemote")) {
	            returnText = formatApiResult(functionName, quarivia.API_SaveFileRemote(getParamWithDefault("filename", ""), getParamWithDefault("content", "")));
	        } else if (functionName.equalsIgnoreCase("API_LoadFileRemote")) {
	            returnText = formatApiResult(functionName, quarivia.API_LoadFileRemote(getParamWithDefault("filename", "")));
	        } else if (functionName.equalsIgnoreCase("API_LoadFileRemoteSync")) {
	            returnText = formatApiResult(functionName, quarivia.API_LoadFileRemoteSync(getParamWithDefault("filename", "")));
	        } else if (functionName.equalsIgnoreCase("API_SaveFile")) {
	            returnText = formatApiResult(functionName, quarivia.API_SaveFile(getParamWithDefault("filename", ""), getParamWithDefault("content", "")));
	        } else if (functionName.equalsIgnoreCase("API_LoadFile")) {
	            returnText = formatApiResult(functionName, quarivia.API_LoadFile(getParamWithDefault("filename", "")));
	        } else if (functionName.equalsIgnoreCase("API_PushContactlist")) {
	            returnText = formatApiResult(functionName, quarivia.API_PushContactlist(getParamWithDefault("userlist", "")));
	        } else if (functionName.equalsIgnoreCase("API_AddLog")) {
	            returnText = formatApiResult(functionName, quarivia.API_AddLog(getIntParam("level", 1), getParamWithDefault("text", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetBindir")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetBindir());
	        } else if (functionName.equalsIgnoreCase("API_GetWorkdir")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetWorkdir());
	        } else if (functionName.equalsIgnoreCase("API_GetAltWorkdir")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetAltWorkdir());
	        } else if (functionName.equalsIgnoreCase("API_GetLastRecInvite")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetLastRecInvite());
	        } else if (functionName.equalsIgnoreCase("API_GetLastSentInvite")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetLastSentInvite());
	        } else if (functionName.equalsIgnoreCase("API_IsIncomingVideo")) {
	            returnText = formatApiResult(functionName, quarivia.API_IsIncomingVideo());
	        } else if (functionName.equalsIgnoreCase("API_SetBlacklist")) {
	            returnText = formatApiResult(functionName, quarivia.API_SetBlacklist(getParamWithDefault("str", "")));
	        } else if (functionName.equalsIgnoreCase("API_GetBlacklist")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetBlacklist());
	        } else if (functionName.equalsIgnoreCase("API_AddToBlacklist")) {
	            returnText = formatApiResult(functionName, quarivia.API_AddToBlacklist(getParamWithDefault("str", "")));
	        } else if (functionName.equalsIgnoreCase("API_RecFiles_UploadEx")) {
	            returnText = formatApiResult(functionName, quarivia.API_RecFiles_UploadEx(getParamWithDefault("filelist", ""), getParamWithDefault("ftp", "")));
	        } else if (functionName.equalsIgnoreCase("API_RecFiles_Upload")) {
	            returnText = formatApiResult(functionName, quarivia.API_RecFiles_Upload());
	        } else if (functionName.equalsIgnoreCase("API_RecFiles_Clear")) {
	            returnText = formatApiResult(functionName, quarivia.API_RecFiles_Clear());
	        } else if (functionName.equalsIgnoreCase("API_RecFiles_Del")) {
	            returnText = formatApiResult(functionName, quarivia.API_RecFiles_Del());
	        } else if (functionName.equalsIgnoreCase("API_ShouldReset")) {
	            returnText = formatApiResult(functionName, quarivia.API_ShouldReset());
	        } else if (functionName.equalsIgnoreCase("API_JSSendTest")) {
	            returnText = formatApiResult(functionName, quarivia.API_JSSendTest(getIntParam("count", 1000)));
	        } else if (functionName.equalsIgnoreCase("API_ShouldResetBeforeCall")) {
	            returnText = formatApiResult(functionName, quarivia.API_ShouldResetBeforeCall());
	        } else if (functionName.equalsIgnoreCase("API_NATKeepAlive")) {
	            returnText = formatApiResult(functionName, quarivia.API_NATKeepAlive(getParamWithDefault("server", "")));
	        } else if (functionName.equalsIgnoreCase("API_Record")) {
	            returnText = formatApiResult(functionName, quarivia.API_Record(getIntParam("record", 1)));
	        } else if (functionName.equalsIgnoreCase("API_GetProfileStatusText")) {
	            returnText = formatApiResult(functionName, quarivia.API_GetProfileStatusText(getParamWithDefault("username", "")));
	        } else if ((functionName.equalsIgnoreCase("extcmd_version"))) {
	            if (sessionState == 2) {
	                onNewBrowserSession();
	                sessionState = 3;
	            }
	            returnText = formatApiResult(functionName, "OK: version: "+PhoneEngine.intToString(PhoneEngine.versionNumber)+" eov");
	        }
	        else if ((functionName.equalsIgnoreCase("extcmd_exit"))) {
	            returnText = formatApiResult(functionName, quarivia.API_Unregister(0));
	        }
	        else if ((functionName.equalsIgnoreCase("extcmd_test"))) {
	            returnText = formatApiResult(functionName, "OK: extcmd_test version: "+PhoneEngine.intToString(PhoneEngine.versionNumber)+" eov");
	        }
	        else if ((functionName.equalsIgnoreCase("extcmd_reset"))) {
	            returnText = formatApiResult(functionName, quarivia.API_ReStart());
	        }
	        else if ((functionName.equalsIgnoreCase("extcmd_popup"))) {
	            // Succeeds only with an incoming call: the call is handed to
	            // quarivia.asyncrec_call and the engine's popupRequested flag is set.
	            boolean done = false;
	            if (core.callManager != null) {
	                CallSession call = core.callManager.getIncomingCall();
	                if (call != null) {
	                    core.popupRequested = true;
	                    quarivia.asyncrec_call = call;
	                    returnText = formatApiResult(functionName, "OK: extcmd_popup from jv");
	                    done = true;
	                }
	            }
	            if (done == false) returnText = formatApiResult(functionName, "ERROR: extcmd_popup from jv no incoming call");
	        }
	        else if ((functionName.equalsIgnoreCase("extcmd_poll"))) {
	            returnText = formatApiResult(functionName, quarivia.API_Poll());
	        }
	        else {
	            // Unknown names set commandError, so HTTP clients get 404.
	            commandError = true;
	            if (core.debugLevel >= 5) logMessage(5, "WARNING,wpapi invalid command: " + functionName);
	            return "ERROR: no such function " + functionName;
	        }
	    }
	    catch (Throwable e) {
	        // An exception from the engine is reported as ERROR text with commandError set.
	        commandError = true;
	        returnText = "ERROR: exception occured";
	        core.logError(4, "(wpapi) ProcessCommand ("+PhoneEngine.intToString(st)+")", e);
	    }
	    return returnText;
	}
	
	/**
	 * Resets the engine's per-session browser state (session and activity times, the handled flag
	 * and counter, the stored status text), then asks the call manager to refresh status. It runs
	 * for the first accepted client and again on API_Start or extcmd_version after a reconnect.
	 */
	void onNewBrowserSession() {
		try {
			if (core.debugLevel >= 5) logMessage(5, "EVENT, new browser session detected");
			core.browserSessionTime = PhoneEngine.currentTimeMs();
			core.lastBrowserActivity = PhoneEngine.currentTimeMs();
			core.sessionHandled = false;
			core.sessionCounter = 0;
			if (core.quarivia != null) {
				core.quarivia.oldstatustext = "";
				core.quarivia.asyncrec_statuschanged = true;
			}
			if ((core != null)&&(core.callManager != null)) {
				core.callManager.refreshStatus();
			}
		}
		catch (Throwable t) {
			core.logError(4, "wpapi OnNewBrowserSession", t);
		}
	}
}
