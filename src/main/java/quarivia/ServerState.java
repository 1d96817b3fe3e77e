/*
 * Holds one server entry's identity, selection state and connection statistics, and persists the
 * counters as integer settings through the engine. Each counter is written twice, under a global
 * key and under a key that also contains the profile key. Counters are read in the same order, so
 * the profile-scoped read comes last; each read passes the current value as its default.
 */
package quarivia;

public class ServerState {

    /**
     * Server slot indexes. MAX is a bound, not a slot, and is never returned by the range check in
     * getServerName.
     */
    public static final int UNKNOWN = 0;
    public static final int MAIN_FIN = 1;
    public static final int BACKUP_FIN = 2;
    public static final int MAIN = 3;
    public static final int ALTIP = 4;
    public static final int BACKUP = 5;
    public static final int JPROXY_BUILTIN = 6;
    public static final int JPROXY_DYNAMIC = 7;
    public static final int MAX = 8;

    boolean statsChanged = false;

    int currentServer = UNKNOWN;
    int lastElapsed = -3;

    String hostName = "";
    String serverId = "";
    byte[] payload = null;
    int lastSeen = -1;
    int lastIndex = -1;
    int lastStatus = -1;
    int lastOk = -1;

    String label = "";
    String prefix = "";

    // statistics

    int tryCount = 0;
    int lastCount = 0;
    int connectCount = 0;
    int workingCount = 0;

    int timeout = -1;
    int timestamp = -1;

    PhoneEngine engine = null;

    /**
     * Shared across instances; each new state takes the next value as instanceId, starting at 1.
     */
    static int instances = 0;
    int instanceId = 0;

    public ServerState(PhoneEngine eng) {
        engine = eng;
        instances++;
        instanceId = instances;
    }

    //////////////////////////////////////////////////////////////////

    void loadAndScaleStats() {
        readStats(false);
        readStats(true);
        // Once either counter goes beyond ±40, both are divided by 3 with integer division toward
        // zero. Example: 45 and 12 become 15 and 4.
        if(connectCount > 40 || connectCount < -40 ||
                workingCount > 40 || workingCount < -40) {
            connectCount /= 3;
            workingCount /= 3;
        }
    }

    void readStats(boolean append_id) {
        // Keys look like encv2_srv_ followed by serverId, then stat_connect and so on. With
        // append_id, the profile key and an underscore are inserted before stat_.
        String confstr = "encv2_srv_" + serverId + "_";
        if(append_id) {
            confstr += engine.getProfileKey() + "_";
        }
        tryCount = engine.readIntSetting(confstr + "stat_trycount", tryCount);
        connectCount = engine.readIntSetting(confstr + "stat_connect", connectCount);
        workingCount = engine.readIntSetting(confstr + "stat_working", workingCount);
    }

    void saveStats() {
        writeStats(false);
        writeStats(true);
    }

    void writeStats(boolean append_id) {
        String confstr = "encv2_srv_" + serverId + "_";
        if(append_id) {
            confstr += engine.getProfileKey() + "_";
        }
        engine.writeIntSetting(confstr + "stat_trycount", tryCount);
        engine.writeIntSetting(confstr + "stat_connect", connectCount);
        engine.writeIntSetting(confstr + "stat_working", workingCount);
    }

    void resetStats() {
        // tryCount is left as it is; only the two outcome counters are zeroed and then written to
        // both key sets.
        connectCount = 0;
        workingCount = 0;
        saveStats();
    }

    //////////////////////////

    String getCurrentServerName() {
        return getServerName(-1);
    }

    String getServerName(int server) {
        // Any argument at or below UNKNOWN or at or above MAX falls back to currentServer, so -1
        // names the current server. The UNKNOWN, MAX and default cases are reached only through
        // currentServer.
        if(server <= UNKNOWN || server >= MAX) {
            server = currentServer;
        }
        switch(server) {
            case UNKNOWN:
                return "SRV_UNKNOWN";
            case MAIN_FIN:
                return "SRV_MAIN_FIN";
            case BACKUP_FIN:
                return "SRV_BACKUP_FIN";
            case MAIN:
                return "SRV_MAIN";
            case ALTIP:
                return "SRV_ALTIP";
            case BACKUP:
                return "SRV_BACKUP";
            case JPROXY_BUILTIN:
                return "SRV_JPROXY_BUILTIN";
            case JPROXY_DYNAMIC:
                return "SRV_JPROXY_DYNAMIC";
            case MAX:
                return "SRV_MAX";
            default:
                return "SRV_INVALID";
        }
    }

    ///////////////////////////

    boolean isFinished() {
        if(currentServer == MAIN_FIN || currentServer == BACKUP_FIN) {
            return true;
        }
        return false;
    }

    /**
     * Same test as isFinished, but for any index rather than currentServer.
     */
    static boolean isFinishedIndex(int serverNum) {
        if(serverNum == MAIN_FIN || serverNum == BACKUP_FIN) {
            return true;
        }
        return false;
    }
}
