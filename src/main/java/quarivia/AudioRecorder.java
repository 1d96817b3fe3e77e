package quarivia;

public class AudioRecorder {

    void encode(byte[] p0, int p1) {  }
    void preprocess(byte[] p0, int p1) {  }
    void send(byte[] p0, int p1) {  }
    PhoneEngine engine = null;
    int recorderId = 0;
    AudioWorker worker = null;
}
