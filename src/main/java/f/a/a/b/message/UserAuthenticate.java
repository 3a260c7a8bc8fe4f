/*
 * Logs in with a login and password and reads back the session id and the account. The protected
 * constructor lets UserRegister send the same headers and read the same reply under another method
 * name. Both results stay null until applyResponse has run.
 */
package f.a.a.b.message;

import app.panel.Site;
import app.remote.task.RequestTask;
import net.valvodex.client.ParamWriter;
import net.valvodex.client.ValueReader;

import java.util.UUID;

/**
 * Logs in: the reply carries the new session and the account.
 */
public class UserAuthenticate extends RequestTask.SessionRequest {
    private final String login;
    private final String password;
    private UUID session;
    private Site user;

    public UserAuthenticate(String login, String password) {
        this("UserAuthenticate", login, password);
    }

    protected UserAuthenticate(String methodName, String login, String password) {
        super(methodName);
        this.login = login;
        this.password = password;
    }

    @Override
    public void addRequestHeaders(ParamWriter writer) {
        super.addRequestHeaders(writer);
        writer.putString("Login", login);
        writer.putString("Password", password);
    }

    @Override
    public void applyResponse(ValueReader reader) {
        super.applyResponse(reader);
        session = reader.readUuid("Session");
        // The account is built only when the reply has a User entry; otherwise getUser returns
        // null. up() steps back out after reading its Id.
        if (reader.tryEnter("User")) {
            user = new Site(reader.readInt("Id"));
            reader.up();
        }
    }

    public UUID getSession() {
        return session;
    }

    public Site getUser() {
        return user;
    }
}
