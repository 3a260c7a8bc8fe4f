/*
 * Parses a whole JSON reply into a tree and walks it as a cursor. Objects entered by name are
 * pushed onto a stack whose bottom is the root. At most one array is tracked at a time, through
 * currentArray and index, with current pointing at the active element. Field reads go to current,
 * and JSON errors surface as CommunicationException. Only readers built through parse can carry a
 * fault for checkFault.
 */
package net.valvodex.client.json;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import net.valvodex.client.CommunicationException;
import net.valvodex.client.CommunicationException.MissingStatementException;
import net.valvodex.client.ResultReader;
import net.valvodex.client.ServerFault;
import net.valvodex.client.ValueReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Stack;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class JsonResponseReader implements ResultReader {

    /**
     * The root sits at the bottom, followed by each object entered by name; array elements are
     * never pushed, so the top is always the array's parent.
     */
    private final Stack<JSONObject> stack = new Stack<>();
    private final String rootName;

    private JSONObject current;
    /**
     * Non-null while the cursor is inside an array; index is the position of the current element
     * within it.
     */
    private JSONArray currentArray;
    private int index;
    private JSONObject fault;

    JsonResponseReader(String rootElement, InputStream in) throws IOException {
        this.rootName = rootElement;

        BufferedReader reader;
        if (Build.VERSION.SDK_INT >= 19) {
            reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } else {
            reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
        }
        String line;
        StringBuilder sb = new StringBuilder();
        // Reads every line and adds back a newline after each, so the tokenizer sees the whole
        // text.
        while ((line = reader.readLine()) != null) {
            sb.append(line).append('\n');
        }
        try {
            JSONTokener tokener = new JSONTokener(sb.toString());
            // The first value must be an object; it becomes the root of the stack.
            current = ((JSONObject)tokener.nextValue());
            stack.push(current);
        } catch (JSONException e) { throw new CommunicationException(e);}
    }

    static JsonResponseReader parse(String rootName, InputStream stream) throws IOException {
        final JsonResponseReader reader = new JsonResponseReader(rootName, stream);
        // Only an optional top-level "Fault" object is recorded; if there is none, fault stays
        // null and checkFault does nothing.
        reader.fault = reader.current.optJSONObject("Fault");
        return reader;
    }

    @Override
    public Date readDate(String name) {
        final String value = readString(name);
        int start = -1;
        int end = -1;
        // Takes the first run of digits. For "/Date(1234)/", start is 6 and end is 9, the loop
        // stops at ')', and substring(6, 10) gives 1234.
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (Character.isDigit(c)) {
                if (start == -1) start = i;
                end = i;
            } else if (end > 0) break;
        }
        return (start > 0 && end > 0)
                ? new Date(Long.parseLong(value.substring(start, ++end)))
                : new Date(0);
    }

    @Override
    public void checkFault() {
        if (this.fault != null) {
            // A missing or zero code produces a ServerFault with UNKNOWN; Code 541, for example,
            // maps to SESSION_EXPIRED.
            final int code = this.fault.optInt("Code", 0);
            final String details = this.fault.optString("Details");
            // ServerFault is checked, so it is passed through the interface unchecked
            throw sneakyThrow(code != 0 ? new ServerFault(code, details) : new ServerFault(details));
        }
    }

    @Override
    public long readLong(String name) {
        try { return current.getLong(name);
        } catch (JSONException e) { throw new CommunicationException(e);}
    }

    @Override
    public String currentText() {
        // Inside an array, returns the element at index as text, which suits arrays of plain
        // values; outside an array, returns an empty string.
        if (currentArray != null) {
            try {return currentArray.getString(index);
            } catch (JSONException e) {throw new CommunicationException(e);}
        }
        return "";
    }

    @Override
    public ValueReader up() {
        // Leaving an array restores the parent object without popping, since elements were never
        // pushed; otherwise one object is popped, but never the root.
        if (currentArray != null) {
            currentArray = null;
            current = stack.peek();
        } else if (stack.size() > 1) {
            stack.pop();
            current = stack.peek();
        }
        return this;
    }

    @Override
    public byte[] readBytes(String name) {
        String base64 = readString(name);
        // An empty field gives an empty array without calling the decoder.
        if (TextUtils.isEmpty(base64)) return new byte[0];
        return Base64.decode(base64, Base64.DEFAULT);
    }

    @Override
    public UUID readUuid(String name) {
        // A value that is not in UUID text form makes UUID.fromString throw
        // IllegalArgumentException.
        return UUID.fromString(readString(name));
    }

    @Override
    public boolean readBoolean(String name) {
        try { return current.getBoolean(name);
        } catch (JSONException e) { throw new CommunicationException(e);}
    }

    @Override
    public int readInt(String name) {
        try { return current.getInt(name);
        } catch (JSONException e) { throw new CommunicationException(e);}
    }

    @Override
    public ValueReader enter(String name) {
        // Inside an array, entering again does not move the cursor; it only requires that the
        // current element is an object.
        if (currentArray != null) {
            if (current == null) throw new MissingStatementException(name);
            return this;
        }
        // The root name refers to the parsed top object itself, so it can be entered only while
        // the cursor is at the root.
        if (TextUtils.equals(name, this.rootName)) {
            if (stack.size() != 1) throw new MissingStatementException(name);
            return this;
        }
        try {
            index = 0;
            // An array field switches to array mode at its first element, which is null if the
            // array is empty or starts with a non-object. Otherwise the named object is required,
            // pushed and made current; if it is missing, CommunicationException is thrown.
            currentArray = current.optJSONArray(name);
            current = currentArray != null
                    ? currentArray.optJSONObject(index)
                    : stack.push(current.getJSONObject(name));
        } catch (JSONException e) { throw new CommunicationException(e);}
        return this;
    }

    @Override
    public boolean tryEnter(String name) {
        // Unlike enter, this reports absence by returning false instead of throwing.
        if (currentArray != null) {
            return current != null;
        }
        currentArray = current.optJSONArray(name);
        if (currentArray != null) {
            index = 0;
            // An empty array returns false but stays in array mode until up() is called; a first
            // element that is not an object leaves current on the parent.
            if (currentArray.length() > 0) {
                JSONObject element = currentArray.optJSONObject(index);
                if (element != null) {
                    current = element;
                }
                return true;
            }
            return false;
        }
        JSONObject element = current.optJSONObject(name);
        // Only a named object makes the cursor descend and is pushed; a missing name changes
        // nothing.
        if (element != null) {
            current = element;
            stack.push(current);
        }
        return element != null;
    }

    @Override
    public String readString(String name) {
        try {
            return current.getString(name);
        } catch (JSONException e) { throw new CommunicationException(e);}
    }

    @Override
    public boolean next() {
        // Advances only while another element exists. With three elements, index goes 0, 1, 2, and
        // the next call returns false; an element that is not an object leaves the previous
        // current in place.
        if (this.currentArray != null && index + 1 < currentArray.length()) {
            index++;
            JSONObject element = currentArray.optJSONObject(index);
            if (element != null) {
                current = element;
            }
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
