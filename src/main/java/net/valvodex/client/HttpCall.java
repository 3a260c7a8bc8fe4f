/*
 * Contract for one HTTP exchange; RequestInvoker calls buildUrl, then writeBody, then
 * handleResponse on each connection it opens.
 */
package net.valvodex.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public interface HttpCall {

    URL buildUrl(String serverAddr) throws ServerFault;

    void writeBody(HttpURLConnection connection) throws IOException;

    void handleResponse(HttpURLConnection connection);

}
