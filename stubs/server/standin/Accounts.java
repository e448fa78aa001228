/*
 * State of the stand-in API server (ApiServer): the device accounts (one per device id, with the
 * uid and password v2/device/auth hands out, the member fields v1/status reports and the device
 * info v1/device/info stores) and the open sessions (session cookie -> account).
 */
package standin;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Accounts {

    public static final class Account {
        public final String uid;
        public final String did;
        public final String password;
        /** Signed in as a member (email or social login); a device account alone is not. */
        public volatile boolean member;
        public volatile boolean premium;
        public volatile String mail;
        public volatile String displayName;
        /** The fields of the last v1/device/info, by form name. */
        public final Map<String, String> deviceInfo = new LinkedHashMap<>();

        Account(String uid, String did, String password) {
            this.uid = uid;
            this.did = did;
            this.password = password;
        }
    }

    public static final class Session {
        public final String id;
        public final String csrfToken;
        public final Account account;

        Session(String id, String csrfToken, Account account) {
            this.id = id;
            this.csrfToken = csrfToken;
            this.account = account;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Account> byDid = new HashMap<>();
    private final Map<String, Account> byUid = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int lastUid = 100000;

    /** The account of this device id, made on its first call. */
    public synchronized Account forDevice(String did) {
        Account a = byDid.get(did);
        if (a == null) {
            a = new Account(String.valueOf(++lastUid), did, token(16));
            byDid.put(did, a);
            byUid.put(a.uid, a);
        }
        return a;
    }

    public synchronized Account byUid(String uid) {
        return uid == null ? null : byUid.get(uid);
    }

    /**
     * Whether the did that v2/device/login sent is this account's device id. The app sends
     * did.encrypt() (support layer, String.encrypt()); that was not written when this server was,
     * so this compares the sent value as is. Adapt this one method to undo encrypt() as it is
     * written (the account's password, which the app never sends, may be its key).
     */
    static boolean sentDeviceIdMatches(String sent, Account account) {
        return account.did.equals(sent);
    }

    public synchronized Session open(Account account) {
        Session s = new Session(token(16), token(16), account);
        sessions.put(s.id, s);
        return s;
    }

    public synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    public synchronized void close(String id) {
        if (id != null) {
            sessions.remove(id);
        }
    }

    synchronized void storeDeviceInfo(Account account, Map<String, String> info) {
        account.deviceInfo.clear();
        account.deviceInfo.putAll(info);
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }
}
