/*
 * Runs engine.resolveHost for one host on its own thread. engine.dnsThreads is incremented under
 * the engine's monitor for the duration of the lookup.
 */
package quarivia;

// Resolves a host name on its own thread.

public class DnsThread extends Thread {
	PhoneEngine engine = null;
	String host = "";
	
	public DnsThread(PhoneEngine engine,String host) {
		setName("DNS");
		this.engine = engine;
		this.host = host;
	}
	
	public void run() 
	{
		try {
			engine.registerThread("DNS");
			Helper.initThread();
			synchronized (engine) { engine.dnsThreads++; }
			try {
				// A failed lookup is only logged, so the counter below is still decremented.
				engine.resolveHost(host,false, true);
			} catch (Throwable t) {
				engine.logError(2,"DNSThread",t);
			}
			synchronized (engine) { engine.dnsThreads--; }
		} catch (Throwable t1) { PhoneEngine.logFatal("FATALCATCH: g4v43wrfcw"); }
	}
}
