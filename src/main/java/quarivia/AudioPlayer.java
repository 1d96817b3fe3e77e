package quarivia;

public class AudioPlayer {

    void output(byte[] p0, int p1, int p2) {  }
    boolean play(byte[] p0, int p1, long p2, int p3, boolean p4, int p5) { return false; }
    int abruptions = 0;
    int available = 0;
    PhoneEngine engine = null;
    int playerId = 0;
    int sequenceNumber = 0;
    AudioWorker worker = null;
}
