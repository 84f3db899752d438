package ValvoTo;

import java.util.LinkedHashMap;
import java.util.Map;

/** The sessions a TLS server keeps for resumption, by session id; the oldest go past 256. */
class SessionStore {
    private final Map<String, SessionData> sessions = new LinkedHashMap<String, SessionData>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SessionData> eldest) {
            return size() > 256;
        }
    };

    synchronized void store(SessionData session) {
        if (session.isResumable()) sessions.put(java.util.HexFormat.of().formatHex(session.getId()), session);
    }

    synchronized SessionData find(byte[] id) {
        return id == null || id.length == 0 ? null : sessions.get(java.util.HexFormat.of().formatHex(id));
    }
}
