/*
 * Turns a ServiceCall's parameters into a JSON object and carries out the HTTP side of the call.
 * Parameters are written during construction. writeBody closes the object and posts it as UTF-8,
 * and handleResponse passes a JsonResponseReader to the call's readResult. Errors from the JSON
 * library are rethrown as CommunicationException.
 */
package net.valvodex.client.json;

import android.os.Build;
import android.util.Base64;

import net.valvodex.client.CommunicationException;
import net.valvodex.client.CommunicationException.UnrecognizedReplyException;
import net.valvodex.client.ErrorCode;
import net.valvodex.client.HttpCall;
import net.valvodex.client.ParamWriter;
import net.valvodex.client.ServerFault;
import net.valvodex.client.ServiceCall;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONStringer;

public class JsonRequestWriter implements HttpCall, ParamWriter {

    private final ServiceCall call;
    private final JSONStringer json;

    public JsonRequestWriter(ServiceCall call) {
        this.call = call;
        this.json = new JSONStringer();
        try {
            json.object();
        } catch (JSONException e) {
            throw new CommunicationException(e);
        }
        // The parameter hook runs immediately, so every put falls between the opening brace
        // written here and the endObject in writeBody.
        call.writeParams(this);
    }

    @Override
    public URL buildUrl(String serverAddr) throws ServerFault {
        try {
            // The parts are joined with one slash, so base "base" and path "login" give
            // "base/login"; a malformed result becomes an INVALID_PARAMETERS fault.
            return new URL(serverAddr + "/" + call.path);
        } catch (MalformedURLException e) {
            throw new ServerFault(ErrorCode.INVALID_PARAMETERS, e.getMessage());
        }
    }

    @Override
    public void writeBody(HttpURLConnection connection) throws IOException {
        try {
            // Closes the object opened in the constructor, completing the text that toString()
            // returns.
            json.endObject();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", "Example Client");
            final DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            // StandardCharsets is available only from API level 19, so older devices look the
            // charset up by name; both branches encode UTF-8.
            if (Build.VERSION.SDK_INT >= 19) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                out.write(json.toString().getBytes(Charset.forName("UTF-8")));
            }
            out.flush();
            out.close();
        } catch (JSONException e) {
            throw new CommunicationException(e);
        }
    }

    @Override
    public void handleResponse(HttpURLConnection connection) {
        try {
            // A 200 reply is read as a plain result, without looking for a fault.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                call.readResult(new JsonResponseReader(call.rootElement, connection.getInputStream()));
            } else {
                // An error status with no body has no error stream.
                InputStream error = connection.getErrorStream();
                // An error status that comes with no body cannot be parsed, so it is reported as
                // an unrecognized reply with its status code.
                if (error == null) {
                    throw new UnrecognizedReplyException("HTTP " + connection.getResponseCode());
                }
                // Error bodies go through parse, which also records a top-level "Fault" object for
                // checkFault.
                call.readResult(JsonResponseReader.parse(call.rootElement, error));
            }
        } catch (IOException e) {
            // handleResponse declares no IOException, so read failures are wrapped as unchecked
            // exceptions; RequestInvoker therefore does not retry them.
            throw new UnrecognizedReplyException(e.getMessage());
        }
    }

    @Override
    public void putInt(String name, int value) {
        try {json.key(name).value(value);
        } catch (JSONException e) { throw new CommunicationException(e);}
    }

    @Override
    public void putLong(String name, long value) {
        try {json.key(name).value(value);
        } catch (JSONException e) { throw new CommunicationException(e);}
    }

    @Override
    public void putString(String name, String value) {
        try {json.key(name).value(value);
        } catch (JSONException e) { throw new CommunicationException(e);}
    }

    @Override
    public void putDate(String name, Date value) {
        // Encodes milliseconds in the form readDate parses; for example, getTime() of 1234 gives
        // "/Date(1234)/", and null gives "/Date(0)/".
        putString(name, "/Date(" + (value == null ? 0 : value.getTime()) + ")/");
    }

    @Override
    public void putUuid(String name, UUID uuid) {
        // A null UUID is sent as an empty string.
        putString(name, uuid == null ? "" : uuid.toString());
    }

    @Override
    public void putBoolean(String name, boolean value) {
        try {json.key(name).value(value);
        } catch (JSONException e) { throw new CommunicationException(e);}
    }

    @Override
    public void putBytes(String name, byte[] value) {
        // Base64.DEFAULT inserts line breaks into long output; null and an empty array both become
        // an empty string.
        putString(name, value == null ? "" : Base64.encodeToString(value, Base64.DEFAULT));
    }
}
