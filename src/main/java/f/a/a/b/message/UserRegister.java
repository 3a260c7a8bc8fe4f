package f.a.a.b.message;

/**
 * Creates an account; the reply is read as that of UserAuthenticate.
 */
public class UserRegister extends UserAuthenticate {
    public UserRegister(String login, String password) {
        super("UserRegister", login, password);
    }
}
