/*
 * Keeps one process-wide registry of sessions by name. Every access goes through the single
 * eagerly built instance and is synchronized on it, because the backing map is a plain HashMap.
 */
package fox.core.comm;

import java.util.HashMap;
import java.util.Map;

public class SessionManager {

    private static SessionManager instance = new SessionManager();

    private Map<String, Session> sessions = new HashMap<String, Session>();

    public static SessionManager getInstance() {
        return instance;
    }

    private SessionManager() {

    }

    /**
     * With create false, an unknown name yields null. With create true, a new empty Session is
     * stored and returned; this also happens when put had mapped the name to null.
     */
    public synchronized Session get(String name, boolean create) {
        Session session = sessions.get(name);
        if (session == null && create) {
            session = new Session();
            sessions.put(name, session);
        }
        return session;
    }

    public synchronized void put(String name, Session session) {
        sessions.put(name, session);
    }
}
