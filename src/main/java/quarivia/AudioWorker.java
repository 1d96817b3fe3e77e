package quarivia;

public class AudioWorker {

    int loadLevel = 0;
}
