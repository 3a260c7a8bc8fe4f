/*
 * Runs an HttpCall against a fixed base address, opening a new connection for each attempt. It
 * makes up to three attempts when an IOException escapes writeBody or handleResponse. Any other
 * exception ends the call at once.
 */
package net.valvodex.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestInvoker {

    public final String baseUrl;

    public RequestInvoker(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void invoke(HttpCall call) throws ServerFault {
        // The URL is built once, before the loop, so a ServerFault from a malformed address is
        // thrown before any connection is opened.
        URL url = call.buildUrl(baseUrl);

        // The count goes 3, 2, 1, and the loop condition decrements before testing, so at most
        // three attempts are made.
        int attempts = 3;

        do {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(3 * 1000);
                connection.setReadTimeout(30 * 1000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                call.writeBody(connection);
                call.handleResponse(connection);
                break;
            } catch (final IOException e) {
                // Only a failure on the last attempt becomes a NO_CONNECTION fault; failures on
                // earlier attempts fall through to the next try.
                if (attempts == 1) {
                    throw new ServerFault(ErrorCode.NO_CONNECTION, e.getMessage());
                }

            } finally {
                if (connection != null) {
                    // Each attempt's connection is released, whether it succeeded or failed.
                    connection.disconnect();
                }
            }
        } while (--attempts > 0);
    }

}
