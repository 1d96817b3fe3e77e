/*
 * One audio frame with its RTP marker, payload type, sequence and timestamp.
 */
package quarivia;

public class AudioPacket {

    byte[] data = null;
    int length = 0;
    boolean marker = false;
    int payloadType = 0;
    int seq = 0;
    long timestamp = 0;
}
