/*
 * Producers call enqueue to append packets to a synchronized list and wake the consumer. run loops
 * on its own thread, blocks in dequeue until a packet arrives or stopQueue is called, and hands
 * each packet to the AudioPlayer through playPacket. requestFlush and skipNextPacket only set
 * flags, and run acts on them between packets. Every wait and notifyAll uses the list's own
 * monitor inside synchronized(queue).
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

// Thread that plays queued audio packets.

public class AudioPlayQueue extends Thread
{
	public List queue = null;
	boolean stopped = false;
	PhoneEngine engine = null;
	boolean started = false;
	AudioPlayer player = null;
	int queueId = 0;
	/**
	 * Set by requestFlush and cleared by run, which then empties the list; if it is set while
	 * dequeue is waiting, the packet that pass dequeues is also dropped.
	 */
	boolean flushRequested = false;
	/**
	 * When set, run discards the next dequeued packet instead of playing it and then clears the
	 * flag.
	 */
	boolean skipNext = false;
	
	public AudioPlayQueue(AudioPlayer player) {
		this.player = player;
		engine = this.player.engine;
		queue = Collections.synchronizedList(new LinkedList());
		queueId++;
		engine.log(5,"EVENT, create new audio queue " + PhoneEngine.intToString(queueId));
	}
	
	public void stopQueue() {
		try {
			stopped = true;
			// Wakes a run thread blocked in dequeue so it sees stopped and leaves its loop.
			wakeWaiters();
		} catch(Throwable t) {
		}
	}

	public void requestFlush() {
		try {
			flushRequested = true;
			// A waiting dequeue goes back to waiting while the list is still empty, so the flag is
			// acted on only in the pass after the next packet arrives.
			synchronized(queue) {
				queue.notifyAll();
			}
		} catch(Throwable t) {
		}
	}

	public void skipNextPacket() {
		skipNext = true;
	}

	public int queueSize() {
		try {
			return queue.size();
		} catch(Throwable t) {
			// Reports 1 rather than 0 when the size cannot be read, so a failed read never looks
			// like an empty queue.
			return 1;
		}
	}
	
	public void wakeWaiters() {
		try {
			if(queue != null) synchronized(queue) {
				queue.notifyAll();
			}
		} catch(Throwable t) {
		}
	}
		
	boolean playPacket(AudioPacket item) {
		try {
			if(player == null) return false;
			if(stopped) return false;

			long start = PhoneEngine.currentTimeMs();
			boolean ret = player.play(item.data,item.length,item.timestamp,
							item.payloadType,item.marker, item.seq);
			// Slow playback is measured every time but logged only when logLevel is above 3 and
			// the call took over 800 ms.
			if(engine.logLevel > 3 && PhoneEngine.currentTimeMs() - start > 800) {
				engine.log(4,"WARNING, AudioPlayQueue send took " +
							PhoneEngine.longToString(PhoneEngine.currentTimeMs() - start) +
							" msec for " + PhoneEngine.intToString(item.length) + " bytes");
			}
			return ret;
		}
		catch(Throwable t1) {
			// Errors become a false result and do not propagate into the run loop.
			engine.logError(3,"AudioPlayQueuePlay", t1);
		}
		return false;
	}
	
	public boolean enqueue(AudioPacket item) {
		if(queue == null) return false;
		synchronized(queue) {
			queue.add(item);
			queue.notifyAll();
		}
		return true;
	}

	public AudioPacket dequeue()
	{
		try {
			if(queue == null) return null;
			AudioPacket item = null;
			synchronized (queue) {
				// Loops rather than waiting once, so a wakeup with the list still empty goes back
				// to waiting. Only stopped ends the wait with nothing to return.
				while(queue != null && queue.isEmpty() && stopped == false) {
					queue.wait();
				}
				if(queue != null && queue.isEmpty() == false) {
					item = (AudioPacket) queue.remove(0);
				}
			}
			return item;
		}
		catch(Throwable t1) {
			if(engine.terminating == false) {
				engine.logError(3,"AudioPlayQueueGetData",t1);
			}
		}
		return null;
	}

	public void run()
	{
		try {
			engine.registerThread("AudioPlayQueue");
			engine.log(5,"EVENT, start audio playback queue");
			Helper.initThread();
			int heavyloadNotificationDone = 0;
			engine.traceCheckpoint("playerqueue1");
			started = true;
			while(stopped == false) {
				// step records how far the pass got and goes into the error log if the pass
				// throws.
				int step = 2;
				try {
					step = 17;
					if(flushRequested) {
						flushRequested = false;
						step = 101;
						if(queue.isEmpty() == false) {
							step = 102;
							synchronized (queue) {
								queue.clear();
							}
						}
						if(stopped) break;
					}

					AudioPacket data = dequeue();
					step = 18;
					// A pending skip, or a flush requested during dequeue, discards this packet.
					// skipNext is cleared here, but flushRequested stays set for the next pass to
					// act on.
					if(skipNext == false && flushRequested == false) {
						if(data != null) {
							if(stopped) break;

							// report heavy load once
							if(heavyloadNotificationDone != 3 && player != null) {
								// Load levels 12 to 14 trigger the notification. Setting
								// heavyloadNotificationDone to 3 limits it to once per run.
								if(player.worker != null && player.worker.loadLevel >= 12
										&& player.worker.loadLevel < 15) {
									heavyloadNotificationDone = 3;
									step = 104;
									engine.notifyHighLoad("playerqueue2");
								}
							}

							step = 19;
							playPacket(data);
						}
					} else {
						skipNext = false;
					}

					step = 20;
				}
				catch(Throwable t1) {
					engine.logError(3, "AudioPlayQueuethread " + PhoneEngine.intToString(step), t1);
					// The short pause after a failure stops a repeating error from spinning the
					// loop at full speed.
					if(stopped == false) PhoneEngine.sleepMs(20);
				}
			}

			if(engine.terminating == false) {
				engine.log(5, "EVENT, stop audio playback queue " + PhoneEngine.intToString(queueId));
			}
			stopQueue();
		}
		catch(Throwable t2) {
			// unknown error
			PhoneEngine.logFatal("FATALCATCH: gh45fff");
		}
		// started is cleared even after a fatal error, so anyone polling it sees that the thread
		// has ended.
		started = false;
	}
}
