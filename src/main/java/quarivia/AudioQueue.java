/*
 * Each instance is bound to one stage type and to either an AudioPlayer or an AudioRecorder.
 * Producers call enqueue, and the run thread takes packets with dequeue and hands them to
 * processPacket, which calls the player or recorder method for that stage. clearAll and dropOne
 * only set flags; run applies them between packets by discarding the whole list or a few packets.
 * effectiveSize and queuedBytes report the backlog net of those pending drops. processPacket
 * gathers timing samples, and reportStats averages them into the engine's per-type table.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

// Worker thread that processes queued audio packets for one decode, playback or recording stage.

public class AudioQueue extends Thread
{
    /**
     * Stage types, also used as indexes into engine.queueAvgTimes. TYPE_LIMIT is that table's
     * length, not a stage.
     */
    public static final int PLAY_DECODE = 0;
    public static final int PLAY_IO = 1;
    public static final int REC_PREPROCESS = 2;
    public static final int REC_ENCODE = 3;
    public static final int REC_SEND = 4;
    public static final int TYPE_LIMIT = 5;

    public List queue = null;
    boolean stopRequested = false;
    PhoneEngine engine = null;
    boolean running = false;
    AudioPlayer player = null;
    AudioRecorder recorder = null;
    /**
     * Shared across instances; each new queue takes the next value as its queueId, starting at 1.
     */
    static int instanceCount = 0;
    int queueId = 0;
    int queueType = PLAY_DECODE;
    /**
     * Set by clearAll and consumed by run, which empties the list on its next pass. While set,
     * effectiveSize reports 0.
     */
    boolean clearPending = false;
    /**
     * Set by dropOne, or by run when a clear finds the list empty; the next pass of run discards a
     * few packets.
     */
    boolean dropPending = false;
    /**
     * Time of the latest clear or drop request or action, read by wasRecentlyCleared.
     */
    long lastTouchMs = 0;
    /**
     * sampleCount, totalLength and totalTimeMs form one sampling window. They are filled only at
     * logLevel 5 or higher and reset by reportStats.
     */
    long sampleCount = 0;
    long totalLength = 0;
    long totalTimeMs = 0;
    long startMs = 0;
    long elapsedMs = 0;
    /**
     * Fallback length for averageLength, updated by each enqueue of a packet with positive length;
     * 64 until the first such packet.
     */
    int lastPacketSize = 64;

    /**
     * When player is given it takes precedence and recorder is ignored. With a null player,
     * recorder must be non-null, or the failure ends in the fatal catch below.
     */
    public AudioQueue(AudioPlayer player, AudioRecorder recorder, int type) {
        try {
            queueType = type;
            if(player != null) {
                this.player = player;
                engine = this.player.engine;
            } else {
                this.recorder = recorder;
                engine = this.recorder.engine;
            }
            queue = Collections.synchronizedList(new LinkedList());
            instanceCount++;
            queueId = instanceCount;
            if(engine.logLevel >= 5) {
                logEvent(5, "EVENT, create new audio queue " +
                        PhoneEngine.intToString(queueId));
            }
        }
        catch(Throwable t) {
            PhoneEngine.logFatal("FATALCATCH: gh45ftttwff");
        }
    }

    void logEvent(int level, String txt)
    {
        // Levels above 1 are dropped when they exceed engine.logLevel. Levels 0 and 1 always pass
        // while an engine exists.
        if(engine == null ||
                (level > 1 && level > engine.logLevel)) {
            return;
        }

        // Levels 2 and up, or any level once logLevel is above 5, get a suffix with the queue type
        // and effective size. Above 7 the suffix also carries player or recorder state.
        if(level >= 2 || engine.logLevel > 5) {
            if(engine.logLevel > 7) {
                // extended log with player or recorder state
                if(player != null) {
                    engine.log(level,txt + " [audioqueue " + typeName() +
                            " size: " + PhoneEngine.intToString(effectiveSize()) +
                            " audioplayer " + PhoneEngine.intToString(player.playerId) +
                            " avail: " + PhoneEngine.intToString(player.available) +
                            " abruption: " + PhoneEngine.intToString(player.abruptions) +
                            ", sequencenumber: " + PhoneEngine.intToString(player.sequenceNumber) +
                            "]");
                } else if(recorder != null) {
                    engine.log(level,txt + " [audioqueue " + typeName() +
                            " size: " + PhoneEngine.intToString(effectiveSize()) +
                            " audiorecorder " + PhoneEngine.intToString(recorder.recorderId) + "]");
                } else {
                    engine.log(level,txt + " [audioqueue " + typeName() +
                            " size: " + PhoneEngine.intToString(effectiveSize()) + "]");
                }
            } else {
                engine.log(level,txt + " [audioqueue " + typeName() +
                        " size: " + PhoneEngine.intToString(effectiveSize()) + "]");
            }
        } else {
            engine.log(level,txt);
        }
    }

    public static String typeNameOf(int type) {
        switch(type) {
            case PLAY_DECODE: return "PlayDecode";
            case PLAY_IO: return "PlayIO";
            case REC_PREPROCESS: return "RecPreprocess";
            case REC_ENCODE: return "RecEncode";
            case REC_SEND: return "RecSend";
            default:
                break;
        }
        return "Unknown";
    }

    String typeName() {
        return typeNameOf(queueType);
    }

    /**
     * Stores this type's mean time per packet in the engine table, which is created on first use
     * with -1 in every slot. It then logs the averages and starts a new window. Example: 4 samples
     * totalling 640 bytes and 20 ms give avglength 160 and avgtime 5.
     */
    public void reportStats() {
        try {
            if(engine.logLevel >= 5 && sampleCount > 0) {
                if(engine.queueAvgTimes == null) {
                    engine.queueAvgTimes = new int[TYPE_LIMIT];
                    for(int i=0;i<TYPE_LIMIT;i++) {
                        engine.queueAvgTimes[i] = -1;
                    }
                }
                engine.queueAvgTimes[queueType] = (int)(totalTimeMs/sampleCount);
                if(engine.logLevel >= 5) {
                    logEvent(5,"EVENT, audio queue stats avglength: " +
                            PhoneEngine.longToString(totalLength/sampleCount) +
                            " avgtime: " + PhoneEngine.longToString(totalTimeMs/sampleCount));
                }
                sampleCount = 0;
                totalLength = 0;
                totalTimeMs = 0;
            }
        } catch(Throwable t) {
        }
    }

    public void stopQueue() {
        try {
            // Only the first stop request reports stats; later calls just re-wake waiters.
            if(!stopRequested) reportStats();
            stopRequested = true;
            wakeWaiters();
        } catch(Throwable t) {
        }
    }

    /**
     * Only flags the clear; run empties the list on its next pass. who only identifies the caller
     * in the log.
     */
    public void clearAll(int who) {
        try {
            if(engine.logLevel >= 9) logEvent(9,"EVENT, audio queue clear all a from: " + PhoneEngine.intToString(who));
            clearPending = true;
            lastTouchMs = PhoneEngine.currentTimeMs();
            synchronized(queue) {
                queue.notifyAll();
            }
        } catch(Throwable t) {
        }
    }

    public void dropOne(int who) {
        if(engine.logLevel >= 9) logEvent(9,"EVENT, audio queue dropp a from: " + PhoneEngine.intToString(who));
        // No notify is sent: run sees the flag after its current dequeue returns.
        dropPending = true;
        lastTouchMs = PhoneEngine.currentTimeMs();
    }

    public boolean wasRecentlyCleared() {
        if(lastTouchMs == 0) return false;
        // True within 100 ms of the last clear or drop. A negative difference, from the clock
        // going backwards, counts as not recent.
        if(PhoneEngine.currentTimeMs() - lastTouchMs < 100 && PhoneEngine.currentTimeMs() - lastTouchMs >= 0) {
            return true;
        }
        return false;
    }

    public int effectiveSize() {
        try {
            // A pending clear counts as empty.
            if(clearPending) return 0;

            int sz = queue.size();

            // Subtracts what run's drop step will remove. Example with 6 queued: 6 becomes 5, then
            // 4, then 3. That matches run dequeuing one packet, removing the head, and, because 4
            // remain, removing one from the middle.
            if(dropPending && sz > 0) {
                sz--;
                if(sz > 0) sz--;
                if(sz > 3) sz--;
            }

            return sz;
        } catch(Throwable t) {
            // Returns 1 on failure, so a failed read is never reported as empty.
            return 1;
        }
    }

    public int queuedBytes() {
        // roughly how much data is waiting in this queue
        return effectiveSize() * averageLength();
    }

    public int averageLength() {
        try {
            int avg = 0;
            // Integer mean over the current window, e.g. 480 bytes over 3 samples gives 160. The
            // fallback applies when there are no samples or the mean is below 1.
            if(sampleCount > 0) avg = (int)(totalLength/sampleCount);
            if(avg < 1) avg = lastPacketSize;
            return avg;
        } catch(Throwable t) {
            return lastPacketSize;
        }
    }

    public void wakeWaiters() {
        try {
            if(queue == null) return;
            // Called outside synchronized(queue), so notifyAll throws IllegalMonitorStateException
            // unless the caller already holds the list's monitor. The catch then enqueues a
            // data-less packet with marker seq 98222, whose enqueue notifies under the lock and
            // which dequeue discards.
            queue.notifyAll();
        }
        catch(Throwable t) {
            try {
                AudioPacket wakeup = new AudioPacket();
                wakeup.seq = 98222;
                enqueue(wakeup);
            } catch(Throwable t2) {
            }
        }
    }

    boolean processPacket(AudioPacket item)
    {
        try {
            if(stopRequested) return false;

            startMs = PhoneEngine.currentTimeMs();
            // result stays true for every type except PLAY_DECODE, including an invalid type that
            // only logs a warning.
            boolean result = true;

            switch(queueType) {
                case PLAY_DECODE:
                    if(player == null) return false;
                    result = player.play(item.data,item.length,item.timestamp,
                            item.payloadType,item.marker, item.seq);
                    break;
                case PLAY_IO:
                    if(player == null) return false;
                    player.output(item.data,item.length,item.seq);
                    break;
                case REC_PREPROCESS:
                    if(recorder == null) return false;
                    recorder.preprocess(item.data,item.length);
                    break;
                case REC_ENCODE:
                    if(recorder == null) return false;
                    recorder.encode(item.data,item.length);
                    break;
                case REC_SEND:
                    if(recorder == null) return false;
                    recorder.send(item.data,item.length);
                    break;
                default:
                    logEvent(3,"WARNING, invalid audioqueue type " + PhoneEngine.intToString(queueType));
                    break;
            }

            // Timing and stats are updated only at logLevel 5 or higher. Below that, elapsedMs
            // keeps whatever value it last had.
            if(engine.logLevel >= 5) {
                elapsedMs = PhoneEngine.currentTimeMs() - startMs;
                if(elapsedMs > 800) {
                    logEvent(3,"WARNING, AudioQueue send took " + PhoneEngine.longToString(elapsedMs) +
                            " msec for " + PhoneEngine.intToString(item.length) + " bytes");
                }
                sampleCount++;
                totalLength += item.length;
                totalTimeMs += elapsedMs;
            }
            return result;
        }
        catch(Throwable t1) {
            engine.logError(3, "AudioQueueProcess", t1);
        }
        return false;
    }

    public boolean enqueue(AudioPacket item)
    {
        if(queue == null || item == null) return false;
        if(item.length > 0) lastPacketSize = item.length;
        synchronized(queue) {
            // The backlog is cleared before adding. With 31 queued, the list drops to 0 and then
            // holds only the new packet.
            if(queue.size() > 30) {		// drop the backlog when the queue grows too long
                if(engine.logLevel >= 3) logEvent(3,"WARNING," + typeName() +
                        " queue size overflow " + PhoneEngine.intToString(queue.size()));
                queue.clear();
            }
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
                // Waits in 2 ms slices so a stop set without a notify is still noticed. The loop
                // ends only when a packet arrives or stopRequested is set.
                while(queue != null && queue.isEmpty() && stopRequested == false) {
                    if(engine.terminating) {
                        queue.wait(2);
                    } else {
                        queue.wait(2);
                    }
                }
                if(queue != null && queue.isEmpty() == false) {
                    item = (AudioPacket) queue.remove(0);
                    // wake-up packet without data
                    if(item != null &&
                            item.seq == 98222 &&
                            item.data == null) {
                        item = null;
                    }
                }
            }
            return item;
        }
        catch(Throwable t1) {
            if(engine.terminating == false) {
                engine.logError(3,"AudioQueueGetData", t1);
            }
        }
        return null;
    }

    public void run()
    {
        try {
            engine.registerThread("AudioQueue_" + typeName());
            if(engine.logLevel >= 5) logEvent(5,"EVENT, start audio queue");
            Helper.initThread();
            int heavyloadNotificationDone = 0;
            running = true;
            while(stopRequested == false) {
                // step records the last stage reached and goes into the error log if the pass
                // throws.
                int step = 2;
                try {
                    step = 17;
                    if(clearPending) {
                        clearPending = false;
                        if(engine.logLevel >= 9) logEvent(9,"EVENT, audio queue clear all b");
                        step = 101;
                        if(queue.isEmpty() == false) {
                            step = 102;
                            synchronized (queue) {
                                queue.clear();
                            }
                        } else {
                            // A clear on an empty list turns into a drop, so the drop step below
                            // discards the next packet to arrive.
                            dropPending = true;
                        }
                        lastTouchMs = PhoneEngine.currentTimeMs();
                        if(stopRequested) break;
                    }

                    AudioPacket data = dequeue();
                    step = 18;
                    // A pending drop, or a clear that arrived during dequeue, discards the
                    // just-dequeued packet. It also removes the head and, if more than 3 remain,
                    // one packet from the middle. clearPending is left set for the next pass.
                    if(dropPending || clearPending) {
                        // Reset before dropping, so a dropOne that comes meanwhile is kept for the next round.
                        dropPending = false;
                        lastTouchMs = PhoneEngine.currentTimeMs();
                        // cnt counts the dequeued packet plus each extra removal, for the log
                        // only.
                        int cnt = 1;
                        data = null;
                        if(queue.isEmpty() == false) {
                            step = 102;
                            synchronized (queue) {
                                // Rechecked under the lock because the list may change after the
                                // unsynchronized isEmpty test.
                                if(queue.size() > 0) {
                                    queue.remove(0);
                                    cnt++;
                                    if(queue.size() > 3) {
                                        queue.remove(queue.size()/2);
                                        cnt++;
                                    }
                                }
                            }
                        }
                        if(engine.logLevel >= 9) logEvent(9,"EVENT, audio queue dropp b " + PhoneEngine.intToString(cnt));

                    }

                    if(data != null) {
                        if(stopRequested) break;

                        // report heavy load once
                        if(heavyloadNotificationDone != 3) {
                            if(player != null &&
                                    player.worker != null &&
                                    player.worker.loadLevel >= 12 &&
                                    player.worker.loadLevel < 15) {
                                heavyloadNotificationDone = 3;
                                step = 104;
                                engine.notifyHighLoad("audioqueue2" + typeName());
                            } else if(recorder != null &&
                                    recorder.worker != null &&
                                    recorder.worker.loadLevel >= 12 &&
                                    recorder.worker.loadLevel < 15) {
                                heavyloadNotificationDone = 3;
                                step = 104;
                                engine.notifyHighLoad("audioqueue3" + typeName());
                            } else {
                                step = 10404;
                            }
                        }

                        step = 19;
                        processPacket(data);
                    }

                    step = 20;
                }
                catch(Throwable t1) {
                    engine.logError(3, "AudioQueuethread " + PhoneEngine.intToString(step), t1);
                    // The short pause after a failure stops a repeating error from spinning the
                    // loop.
                    if(stopRequested == false) PhoneEngine.sleepMs(20);
                }
            }

            if(engine.terminating == false) {
                if(engine.logLevel >= 5) logEvent(5, "EVENT, stop audio queue " + PhoneEngine.intToString(queueId));
            }
            // Reports stats if no stop was requested before and wakes any thread still waiting on
            // the list.
            stopQueue();
        }
        catch(Throwable t2) {
            // unknown error
            PhoneEngine.logFatal("FATALCATCH: gh45fff");
        }
        // running is cleared even after a fatal error, so pollers see that the thread has ended.
        running = false;
    }
}
