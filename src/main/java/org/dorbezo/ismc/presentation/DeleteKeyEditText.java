/*
 * An edit text that tells a registered listener about each backspace, including backspaces a soft
 * keyboard sends as text deletions instead of key events. It wraps every input connection it
 * creates, so a one-character backward deletion becomes a DEL key down and up pair. The up event
 * then reaches onKeyUp, which calls the listener before the normal key handling.
 */
package org.dorbezo.ismc.presentation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

@SuppressLint("RestrictedApi")
public final class DeleteKeyEditText extends androidx.appcompat.widget.AppCompatEditText {
    /**
     * Null until setOnDeleteListener is called; onKeyUp skips the notification while it is null.
     */
    private OnDeleteListener onDeleteListener;

    private final class DeleteKeyInputConnection extends InputConnectionWrapper {
        public DeleteKeyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int length, int afterLength) {
            // A single backspace is sent as KEYCODE_DEL down and up events instead.
            if (length == 1 && afterLength == 0) {
                // The down event deletes the character, and the up event reaches onKeyUp, which
                // notifies the listener.
                sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                return true;
            }
            // Any other deletion, for example two characters before the cursor or any after it,
            // passes through unchanged and does not notify the listener.
            return super.deleteSurroundingText(length, afterLength);
        }
    }

    public interface OnDeleteListener {
        void onDelete(View view);
    }

    public DeleteKeyEditText(Context context) {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Wrapping the connection handed to the keyboard routes its deletions through
        // deleteSurroundingText above.
        return new DeleteKeyInputConnection(connection, true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The listener runs before the superclass handles the key up, and it runs both for a
        // hardware DEL key and for the synthetic pair sent by the wrapper.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            OnDeleteListener listener = this.onDeleteListener;
            if (listener != null) {
                listener.onDelete(this);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    public final void setOnDeleteListener(OnDeleteListener l) {
        this.onDeleteListener = l;
    }
}
