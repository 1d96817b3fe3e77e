package quarivia;

/**
 * A thread that feeds the audio queues: the capture clock of the recorders, the RTP receiver of a
 * call's player or the reader of a sound. loadLevel is how many packets wait in the queue it
 * feeds; the queues report a high load once it reaches 12.
 */
public class AudioWorker extends Thread {

    int loadLevel = 0;
    volatile boolean stopRequested = false;

    AudioWorker(String name, Runnable job) {
        super(job, name);
        setDaemon(true);
    }

    /**
     * Only sets the flag. The thread ends when its loop next checks it; nothing interrupts it or
     * waits for it.
     */
    void stopWorker() {
        stopRequested = true;
    }
}
