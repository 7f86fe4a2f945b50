// Stand-in for the host platform's kd.bos.session.SessionManager: one random CSRF token per global session id.
package kd.bos.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionManager {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    public static String getCSRFTokenValue(String globalSessionId) {
        if (globalSessionId == null) {
            return null;
        }
        return TOKENS.computeIfAbsent(globalSessionId, k -> UUID.randomUUID().toString().replace("-", ""));
    }
}
