/*
 * Keeps the panel's account balance and whether it is unknown, being checked or known, and fetches
 * it with a polling task that sends a USSD request to the panel. checkBalance marks the state as
 * checking and wraps the caller's listener. For operator code 25501 a first failure starts one
 * retry through panel.checkBalance; any other failure or cancellation returns the state to
 * unknown. The request's reply callback pulls a number out of the reply text, stores it as the
 * balance and marks it known, or zeroes it and marks it unknown. The retry flag is shared by the
 * listener, createCommand and the reply callback.
 */
package app.panel;

import app.codec.ByteUtils;
import app.codec.BcdCodec;
import app.codec.TaskManager.StateListener;
import app.codec.TaskManager.TaskState;
import app.remote.task.PollingOperationTask;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import net.valvodex.client.CommunicationException;
import net.valvodex.client.ServerFault;

public final class BalanceChecker {
  // @formatter:off
  private final Panel panel;
  /**
   * Becomes CHECKING when a check starts. The reply callback then sets KNOWN or UNKNOWN, and the
   * listener sets UNKNOWN on failure or cancellation.
   */
  private CheckState state = CheckState.UNKNOWN;

  /**
   * Set just before the single 25501 retry and cleared by the next reply. createCommand reads it
   * to pick the retry command.
   */
  private boolean isRetried;
  private float balance;

  private enum CheckState {UNKNOWN, CHECKING, KNOWN}

  @SuppressWarnings("MethodOnlyUsedFromInnerClass")
  private static final class UssdRequest extends Request {
    private final Function1<? super String, Unit> reply;

    public UssdRequest(int lockCode, Panel panel, String ussdCommand, Function1<? super String, Unit> reply) {
      super(panel, panel.getAccount(), buildPayload(lockCode, panel, ussdCommand));
      this.reply = reply;
    }

    @SuppressWarnings("NumericCastThatLosesPrecision")
    private static byte[] buildPayload(int lockCode, Panel panel, String ussdCommand) {
      byte[] ussdBytes = ussdCommand.getBytes(Charsets.US_ASCII);
      // Little-endian layout with an 8-byte header: opcode 11 (1 byte), the lock code (4 bytes),
      // the login (3 bytes), then the ASCII command. A 5-character command gives a 13-byte
      // payload.
      @SuppressWarnings("UnnecessaryLocalVariable") ByteBuffer buffer = ByteBuffer.allocate(ussdBytes.length + 8).order(ByteOrder.LITTLE_ENDIAN).put((byte) 11).putInt(lockCode).put(encodeLogin(panel.getLogin())).put(ussdBytes);

      return buffer.array();
    }

    @Override
    public boolean isEncrypted() {
      return true;
    }

    /**
     * @see Request#handleResponse(byte[])
     */
    @Override
    public int handleResponse(byte[] payload) throws ServerFault {
      int length = super.handleResponse(payload);

      // super.handleResponse has already decrypted the frame and copied its body to the start of
      // payload. The reply must start with 0x0E and have at least two bytes.
      if ((payload == null) || (payload.length <= 1) || (ByteUtils.toUnsigned(payload[0]) != 0xE)) {
        @SuppressWarnings("ConstantConditions") String hexEncoded = (payload != null) ? BcdCodec.toHexString(payload) : null;
        throw new CommunicationException.UnrecognizedReplyException(hexEncoded);
      }

      // Decodes body bytes 1 to length-1 as ASCII text. For example, a 7-byte body yields 6
      // characters.
      reply.invoke(Charsets.US_ASCII.decode(ByteBuffer.wrap(payload, 1, length - 1)).toString());

      return length;
    }
  }

  public BalanceChecker(Panel panel) {
    this.panel = panel;
  }

  public final PollingOperationTask checkBalance(final StateListener listener) {
    state = CheckState.CHECKING;
    // The caller's listener is told first, so it also sees a Failed state that is followed by a
    // retry.
    @SuppressWarnings("UnnecessaryLocalVariable") PollingOperationTask result = new BalanceQuery(new StateListener() {
      @Override
      public final void onStateChanged(TaskState status, Exception failure) {
        if (listener != null) {
          listener.onStateChanged(status, failure);
        }

        if (status == TaskState.Failed) {
          Panel.Info settings = panel.getInfo();

          // Operator 25501 gets one retry with another command
          if ((settings.getGsmOperatorCode() == 25501) && !isRetried) {
            // Set before retry() so that canCheck lets the retry through while the state is still
            // CHECKING. A second failure is not retried and falls through to the reset below.
            isRetried = true;
            retry();
            return;
          }
        }

        // Success is not handled here. The state moves on only when the reply callback runs.
        if ((status == TaskState.Cancelled) || (status == TaskState.Failed)) {
          state = CheckState.UNKNOWN;
          panel.refreshAll();
        }
      }
    });
    return result;
  }

  public final void retry() {
    if (canCheck()) {
      panel.checkBalance();
    }
  }

  public final boolean isChecking() {
    return state == CheckState.CHECKING;
  }

  public final boolean isKnown() {
    return state == CheckState.KNOWN;
  }

  // A new check may start unless one is running, except for the single retry
  public final boolean canCheck() {
    return !isChecking() || isRetried;
  }

  public final float getBalance() {
    return balance;
  }
  // @formatter:on

  /**
   * Queries the account balance with a USSD request.
   *
   * @see PollingOperationTask
   */
  @SuppressWarnings("SameParameterValue")
  private final class BalanceQuery extends PollingOperationTask {
    public BalanceQuery(StateListener listener) {
      super(null, listener);
    }

    /**
     * Tries the patterns in order, each searched from the start of the text. Returns capture group
     * 1 of the first pattern that matches, or null if none matches.
     */
    private String findGroup(String text, String... patterns) {
      for (String pattern : patterns) {
        MatchResult matched = new Regex(pattern).find(text, 0);

        if (matched != null) {
          return matched.getDestructured().getMatch().getGroupValues().get(1);
        }
      }

      return null;
    }

    @Override
    protected Request createCommand() {
      String ussdCommand = "";
      int lockCode = getRequestCode();
      int operatorCode = panel.getInfo().getGsmOperatorCode();

      if ((operatorCode == 25501) && isRetried) {
        ussdCommand = ""; //$NON-NLS-1$
      } else if (panel.getInfo().getGsmOperatorCode() == 25501) {
        ussdCommand = ""; //$NON-NLS-1$
      } else if (panel.getInfo().getGsmOperatorCode() != 25503) {
        panel.getInfo().getGsmOperatorCode();
      }

      //noinspection UnnecessaryLocalVariable
      UssdRequest request = new UssdRequest(lockCode, panel, ussdCommand, new Function1<String, Unit>() {
        @Override
        public Unit invoke(String text) {
          CheckState newState;
          // Any reply clears the retry flag, so a later check gets its own retry again.
          isRetried = false;
          text = findGroup(text, "", "");
          // Only text that parses as a float counts. For example, "12.50" stores 12.5 and KNOWN,
          // while null or non-numeric text stores 0 and UNKNOWN.
          if ((text != null ? kotlin.text.StringsKt.toFloatOrNull(text) : null) != null) {
            balance = Float.parseFloat(text);
            newState = CheckState.KNOWN;
          } else {
            balance = 0.0f;
            newState = CheckState.UNKNOWN;
          }

          state = newState;
          panel.refreshAll();
          return Unit.INSTANCE;
        }
      });

      return request;
    }
  }
}
