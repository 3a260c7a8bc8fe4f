/*
 * Runs the JSON client end to end against a loopback HttpServer that is started before each test
 * and stopped after it. Each test sets the reply status and body first. Then send() builds a
 * ListCall, passes it to RequestInvoker through JsonRequestWriter and returns it holding the
 * ResultReader, which read() walks afterwards. The handler keeps the request path and body in one
 * string so the test can check what was sent.
 */
package net.valvodex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import net.valvodex.client.CommunicationException.UnrecognizedReplyException;
import net.valvodex.client.json.JsonRequestWriter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The JSON client that every server call goes through, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class JsonClientTest {

    private HttpServer server;
    /**
     * Holds the request path, a space, then the UTF-8 body. The server thread writes it, and the
     * tests split it at the first space only, so spaces inside the body stay in the body part.
     */
    private String received;
    private int status;
    private String reply;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which send() reads back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that there is no body, which is needed for the empty
            // reply, because 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Sends a date and a name, and collects the names of an array in the reply. */
    private static class ListCall extends ServiceCall {
        final List<String> names = new ArrayList<>();
        ResultReader result;

        ListCall() { super("ListThings", "ListThingsResponse"); }

        @Override public void writeParams(ParamWriter writer) {
            writer.putString("Name", "abc");
            writer.putDate("Since", new Date(1234));
        }

        @Override public void readResult(ResultReader reader) {
            result = reader;
        }

        /**
         * Runs only after invoke has handed over the reader. checkFault comes first, so a fault
         * reply throws before any name is read.
         */
        void read() {
            result.checkFault();
            result.enter(rootElement);
            result.enter("Things");
            // The first element is read before next() is called. With two elements, next() returns
            // true once and then false, giving one and two.
            do names.add(result.readString("Name")); while (result.next());
            // Steps back out of the array, so top-level fields such as Count can still be read
            // afterwards.
            result.up();
        }
    }

    private ListCall send() throws ServerFault {
        ListCall call = new ListCall();
        new RequestInvoker("http://127.0.0.1:" + server.getAddress().getPort())
                .invoke(new JsonRequestWriter(call));
        return call;
    }

    @Test
    public void paramsGoAsOneObjectAndTheReplyIsWalked() throws Exception {
        status = 200;
        reply = "{\"Things\":[{\"Name\":\"one\"},{\"Name\":\"two\"}],\"Count\":2}";
        ListCall call = send();
        call.read();

        String[] parts = received.split(" ", 2);
        assertEquals("/ListThings", parts[0]);
        JSONObject body = new JSONObject(parts[1]);
        assertEquals("abc", body.getString("Name"));
        // A Date of 1234 ms after the epoch goes on the wire as /Date(1234)/.
        assertEquals("/Date(1234)/", body.getString("Since"));
        assertEquals(List.of("one", "two"), call.names);
        assertEquals(2, call.result.readInt("Count"));
    }

    @Test
    public void faultReplyEndsInServerFaultWithItsCode() throws Exception {
        status = 500;
        reply = "{\"Fault\":{\"Code\":541,\"Details\":\"Session expired\"}}";
        // When the fault has a body, send() returns normally and the fault only surfaces when
        // read() calls checkFault.
        ListCall call = send();
        try {
            call.read();
            fail("fault not reported");
        } catch (Exception e) {
            assertTrue(e instanceof ServerFault);
            assertEquals(ErrorCode.SESSION_EXPIRED, ServerFault.errorCodeOf(e));
            assertFalse(call.names.contains("x"));
        }
        // An error status with no body at all.
        reply = "";
        // With an empty body there is nothing to parse, so invoke throws inside send() itself.
        assertThrows(UnrecognizedReplyException.class, this::send);
    }
}
