/*
 * State of the stand-in API server (ApiServer): the device accounts (one per device id, with the
 * uid and password v2/device/auth hands out, the member fields v1/status reports and the device
 * info v1/device/info stores) and the open sessions (session cookie -> account).
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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
     * did.encrypt() (support/DeviceIdCipher.kt): {"r": cipher text, "iv": IV}, both Base64, of
     * AES/CBC/PKCS5 under the SHA-256 of the account's password. Adapt this one method if
     * encrypt() changes.
     */
    static boolean sentDeviceIdMatches(String sent, Account account) {
        try {
            JsonObject result = JsonParser.parseString(sent).getAsJsonObject();
            byte[] key = MessageDigest.getInstance("SHA-256").digest(account.password.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Base64.getDecoder().decode(result.get("iv").getAsString())));
            byte[] did = cipher.doFinal(Base64.getDecoder().decode(result.get("r").getAsString()));
            return account.did.equals(new String(did, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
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
