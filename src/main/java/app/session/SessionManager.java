/*
 * Keeps the client session in static fields behind a single instance: session id, token, signed-in
 * site, last fault, next request id and the request invoker. Calls such as openSession, setUser,
 * reopen, handleFault and clearSession move the state, and setState notifies listeners only when
 * it actually changes. Requests are built with createJsonRequest and sent with send; a caller
 * catching a failure passes it to handleFault.
 */
package app.session;

import app.panel.Site;
import net.valvodex.client.HttpCall;
import net.valvodex.client.RequestInvoker;
import net.valvodex.client.ServerFault;
import net.valvodex.client.ServiceCall;
import net.valvodex.client.ErrorCode;
import net.valvodex.client.json.JsonRequestWriter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 *
 * Клиентский сеанс - связь с сервером и данные о текущей авторизованной учетной записи
 */
public final class SessionManager {
  
  /**
   * Состояние клиентского сеанса
   */
  public enum SessionState {
    Unknown,        // нет сеанса связи

    Open,           // установлен сеанс связи (нет учетной записи)
    Connected,      // установлено подключение (от учетной записи)

    Expired,             // сеанс истек
    Interrupted,         // прочий сбой связи с сервером
    RefreshRequired,     // требуется обновление сеанса
    Inconsistent         // несогласованное состояние сеанса
  }

  /**
   * Контур, к которому подключается клиент
   */
  public enum Environment {
    PRODUCTION,
    DEVELOPER
  }

  /**
   * These fields are static, so every access through instance or this shares one copy for the
   * whole process.
   */
  private static String token;
  private static UUID sessionId;
  private static long nextRequestId;
  private static Site user;
  private static List<Listener> listeners;
  private static Exception lastFault;

  public static final SessionManager instance = new SessionManager();

  /**
   * Starts on the production address; setEnvironment may replace it.
   */
  private static RequestInvoker client = new RequestInvoker("http://control.service.example:40002");
  private static SessionState state = SessionState.Unknown;

  private SessionManager() {}

  @NotNull public HttpCall createJsonRequest(@NotNull ServiceCall call) {
    return new JsonRequestWriter(call);
  }

  public void reopen() {
    lastFault = null;
    // Restores Open or Connected depending on whether a user is set, after dropping the last
    // fault.
    setState(user == null ? SessionState.Open : SessionState.Connected);
  }

  public void setToken(String token) {
    this.token = token;
  }

  public void send(@NotNull HttpCall request) throws ServerFault {
    // Only forwards to the invoker; it neither records a fault nor changes the state.
    client.invoke(request);
  }

  public void handleFault(@NotNull Exception exception) {
    lastFault = exception;
    ErrorCode errorCode = ServerFault.errorCodeOf(exception);
    // состояние меняется только для ошибок с известным кодом
    if (errorCode != null) {
      // Codes other than the three session ones map to Interrupted; a null code keeps the state,
      // though lastFault is still set.
      SessionState state;
      switch (errorCode) {
        case SESSION_EXPIRED:              state = SessionState.Expired;           break;
        case SESSION_INCONSISTENT_STATE:   state = SessionState.Inconsistent;      break;
        case SESSION_REFRESH_REQUIRED:     state = SessionState.RefreshRequired;   break;
        default:                           state = SessionState.Interrupted;       break;
      }
      setState(state);
    }
  }

  public void addListener(@NotNull Listener listener) {
    if (listeners == null)
      listeners = new LinkedList<>();

    // indexOf uses equals, so adding the same listener twice registers it once.
    if (listeners.indexOf(listener) == -1)
      listeners.add(listener);
  }

  public void removeListener(@NotNull Listener listener) {
    if (listeners != null)
      listeners.remove(listener);
  }

  private void setState(@NotNull SessionState state) {
    // Equal states cause no notification, so repeated faults of one kind notify listeners once.
    if (this.state != state) {
      this.state = state;
      if (this.listeners != null) {
        for (Listener listener : listeners)
          listener.onStateChanged(this);
      }
    }
  }

  public void setUser(@NotNull Site user) {
    this.user = user;
    setState(SessionState.Connected);
  }

  public Site getUser() {
    return user;
  }


  /**
   * Token and next request id are kept; only the session id, user and fault are cleared.
   */
  public void clearSession() {
    this.sessionId = null;
    this.user = null;
    lastFault = null;
    setState(SessionState.Unknown);
  }

  @Nullable
  public Exception getLastFault() {
    return lastFault;
  }

  public String getToken() {
    return token;
  }

  /**
   * Returns the stored value without advancing it.
   */
  public long getNextRequestId() {
    return nextRequestId;
  }

  public void openSession(@NotNull UUID sessionUuid) {
    lastFault = null;
    this.sessionId = sessionUuid;
    setState(SessionState.Open);
  }

  public void setNextRequestId(long nextRequestId) {
    this.nextRequestId = nextRequestId;
  }

  @NotNull
  public SessionState getState() {
    return state;
  }

  public void setEnvironment(@NotNull Environment type) {
    RequestInvoker invoker = null;
    // Switches only when the current base address belongs to the other environment; asking for the
    // current one leaves the invoker unchanged.
    switch (type) {
      case PRODUCTION:   if (client.baseUrl.equals("http://devcontrol.service.example:40002"))  invoker = new RequestInvoker("http://control.service.example:40002");  break;
      case DEVELOPER:    if (client.baseUrl.equals("http://control.service.example:40002"))     invoker = new RequestInvoker("http://devcontrol.service.example:40002");  break;
    }
    if (invoker != null)
      client = invoker;
  }

  @Nullable
  public UUID getSessionId() {
    return sessionId;
  }

  public interface Listener {
    void onStateChanged(SessionManager manager);
  }

}
