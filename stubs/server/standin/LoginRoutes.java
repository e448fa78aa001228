/*
 * The sign-in routes of the stand-in API server (ApiServer), with their state:
 * - e-mail users (addEmailUser): v2/login/email checks the password and signs the request's
 *   account in as that user (the user's account from then on), with a new session (s, c, cookies);
 * - v2/oauth/{backend}/: signs in by a sign-in service's token, refused unless the token has the
 *   form that service's stand-in issues (twitter: "<user id>-<32 hex>" with a 32-hex secret;
 *   yahoo, line: 32 hex; facebook: "EAA" and 20+ letters or digits; google-oauth2: a token this
 *   server's Google token endpoint issued; mangazenkan: a token of the web sign-in form, once). The same
 *   service user gets the same account again;
 * - google/oauth2/v4/token: the stand-in of Google's token endpoint (the app's Google sign-in is
 *   pointed here), trading a sign-in's id_token and server auth code for an access token;
 * - login/web/: the site's web sign-in form post (an e-mail user's username and password),
 *   answering the token the page hands the app (LoginFragment.webRedirectUrl?token=);
 * - v1/logout: the account is signed out (no longer a member), then the session closed;
 * - v1/transfer/from_user_code: moves an old account (addOldAccount) to the signed-in account,
 *   once only.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class LoginRoutes {
    private final ApiServer server;
    private final Accounts accounts;
    private final Map<String, String> emailUsers = new HashMap<>();
    private final Map<String, Accounts.Account> members = new HashMap<>();
    private final Set<String> googleTokens = new HashSet<>();
    private final Map<String, Accounts.Account> oldAccounts = new HashMap<>();
    private final Set<String> webTokens = new HashSet<>();

    LoginRoutes(ApiServer server) {
        this.server = server;
        this.accounts = server.accounts();
    }

    public synchronized void addEmailUser(String mail, String password) {
        emailUsers.put(mail, password);
    }

    public synchronized void addOldAccount(String userCode) {
        oldAccounts.put(userCode, null);
    }

    /** The account an old account's user code was moved to, or null. */
    public synchronized Accounts.Account transferredTo(String userCode) {
        return oldAccounts.get(userCode);
    }

    synchronized JsonObject emailLogin(Call call) {
        String mail = call.form.get("username");
        if (!passwordMatches(mail, call.form.get("password"))) {
            return ApiServer.fail("メールアドレスまたはパスワードが違います");
        }
        return signIn(call, "email:" + mail, mail, mail);
    }

    synchronized JsonObject oauth(Call call) {
        String backend = call.path.substring("v2/oauth/".length()).replaceAll("/$", "");
        String token = call.form.getOrDefault("oauth_token", "");
        String secret = call.form.getOrDefault("oauth_token_secret", "");
        String subject;
        switch (backend) {
            case "twitter":
                subject = token.matches("\\d+-[0-9a-f]{32}") && secret.matches("[0-9a-f]{32}")
                        ? token.substring(0, token.indexOf('-')) : null;
                break;
            case "yahoo":
            case "line":
                subject = token.matches("[0-9a-f]{32}") ? token : null;
                break;
            case "facebook":
                subject = token.matches("EAA[0-9A-Za-z]{20,}") ? token : null;
                break;
            case "google-oauth2":
                subject = googleTokens.contains(token) ? token : null;
                break;
            case "mangazenkan":
                subject = webTokens.remove(token) ? token : null;
                break;
            default:
                subject = null;
        }
        if (subject == null) {
            throw new ApiServer.Refused(401, "invalid token for " + backend);
        }
        return signIn(call, backend + ":" + subject, null, backend + " user");
    }

    synchronized JsonObject webLogin(Call call) {
        if (!passwordMatches(call.form.getOrDefault("username", ""), call.form.get("password"))) {
            return ApiServer.fail("メールアドレスまたはパスワードが違います");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        webTokens.add(token);
        JsonObject answer = ApiServer.ok(new JsonObject());
        answer.addProperty("token", token);
        return answer;
    }

    synchronized JsonObject googleToken(Call call) {
        String idToken = call.form.get("id_token");
        String code = call.form.get("code");
        if (idToken == null || idToken.isEmpty() || code == null || code.isEmpty()) {
            throw new ApiServer.Refused(400, "invalid_grant");
        }
        String token = "ya29." + UUID.randomUUID().toString().replace("-", "");
        googleTokens.add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", 3600);
        return answer;
    }

    synchronized JsonObject logout(Call call) {
        Accounts.Session s = accounts.session(call.cookies.get(ApiServer.SESSION_COOKIE));
        if (s != null) {
            s.account.member = false;
        }
        accounts.close(call.cookies.get(ApiServer.SESSION_COOKIE));
        call.dropCookie(ApiServer.SESSION_COOKIE);
        call.dropCookie(ApiServer.CSRF_COOKIE);
        return ApiServer.ok(new JsonObject());
    }

    synchronized JsonObject transfer(Call call) {
        Accounts.Account to = server.signedIn(call);
        String code = call.form.get("user_code");
        if (code == null || !oldAccounts.containsKey(code) || oldAccounts.get(code) != null) {
            return ApiServer.fail("引き継げるデータがありません");
        }
        oldAccounts.put(code, to);
        return ApiServer.ok(new JsonObject());
    }

    /** [mail] is an e-mail user's and [password] that user's. */
    private boolean passwordMatches(String mail, String password) {
        String kept = mail == null ? null : emailUsers.get(mail);
        return kept != null && kept.equals(password);
    }

    /** The member account of [who] (else the request's own account), signed in on a new session. */
    private JsonObject signIn(Call call, String who, String mail, String displayName) {
        Accounts.Account account = members.get(who);
        if (account == null) {
            account = server.signedIn(call);
            members.put(who, account);
        }
        account.member = true;
        if (mail != null) {
            account.mail = mail;
        }
        account.displayName = displayName;
        return server.openSession(call, account);
    }
}
