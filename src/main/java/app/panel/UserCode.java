/*
 * A record holding an assigned code and login read from a ValueReader. Its factory creates
 * instances by id for a RecordCache.
 */
package app.panel;

import android.text.TextUtils;
import net.valvodex.client.ValueReader;

public class UserCode extends Record {
  private int code;
  private String login;

  protected UserCode(int id) {
    super(id);
  }

  public String getLogin() {
    return login;
  }

  /**
   * @see #getLogin()
   */
  @Override
  public boolean readFrom(ValueReader reader) {
    // super.readFrom always runs first. code and login are replaced only when the base record or
    // either value changed, and the result reports whether anything changed.
    @SuppressWarnings("UnnecessaryLocalVariable") int code = reader.readInt("AssignedCode");
@SuppressWarnings("UnnecessaryLocalVariable") String login = reader.readString("AssignedLogin");
@SuppressWarnings("UnnecessaryLocalVariable") boolean isUpdated = (super.readFrom(reader) || (this.code != code) || !TextUtils.equals(this.login, login));

    if(isUpdated) {
      this.code = code;
      this.login = login;
    }

    return isUpdated;
  }

  @SuppressWarnings("ClassNameSameAsAncestorName")
  public static class UserCodeFactory extends RecordCache<UserCode> {
    @Override
    protected UserCode createItem(int id) {
      return new UserCode(id);
    }
  }
}
