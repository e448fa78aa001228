/*
 * The e-mail login of the stand-in API server (ApiServer), which pages ask for through
 * syrara://login/email: v2/login/email takes the form fields username and password, checks them
 * against data/web_email_users.json ([{"mail", "password"}]) and opens a member session, whose
 * cookie and id (s, c) it answers like v2/device/login. An e-mail user's account is kept under the
 * device id "mail:" + address.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class WebRoutes {

    private WebRoutes() {
    }

    static JsonObject emailLogin(Accounts accounts, Path data, Call call) throws IOException {
        String mail = call.form.get("username");
        String password = call.form.get("password");
        try (Reader r = Files.newBufferedReader(data.resolve("web_email_users.json"), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(r).getAsJsonArray()) {
                JsonObject user = e.getAsJsonObject();
                if (user.get("mail").getAsString().equals(mail) && user.get("password").getAsString().equals(password)) {
                    Accounts.Account a = accounts.forDevice("mail:" + mail);
                    a.member = true;
                    a.mail = mail;
                    accounts.close(call.cookies.get(ApiServer.SESSION_COOKIE));
                    Accounts.Session s = accounts.open(a);
                    call.setCookie(ApiServer.SESSION_COOKIE, s.id);
                    call.setCookie(ApiServer.CSRF_COOKIE, s.csrfToken);
                    JsonObject answer = ApiServer.ok(new JsonObject());
                    answer.addProperty("s", s.id);
                    answer.addProperty("c", s.csrfToken);
                    return answer;
                }
            }
        }
        return ApiServer.fail("e-mail address or password is wrong");
    }
}
