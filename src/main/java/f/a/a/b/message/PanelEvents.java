/*
 * Requests up to limit events of one panel received before a date, and delivers them as parsed
 * records through a callback. The headers add the cutoff date and the limit to the panel id. The
 * reply's Events list is walked record by record into a new list.
 */
package f.a.a.b.message;

import app.panel.ParsedRecord;
import core.util.callback.ResultCallback;
import net.valvodex.client.ParamWriter;
import net.valvodex.client.ValueReader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads a page of a panel's events received before a date, newest first.
 */
public class PanelEvents extends PanelRequest {
    private final Date receivedBefore;
    private final int limit;
    private final ResultCallback<List<ParsedRecord>> callback;

    public PanelEvents(Integer panelId, Date receivedBefore, int limit, ResultCallback<List<ParsedRecord>> callback) {
        super("PanelEvents", panelId);
        this.receivedBefore = receivedBefore;
        this.limit = limit;
        this.callback = callback;
    }

    @Override
    public void addRequestHeaders(ParamWriter writer) {
        super.addRequestHeaders(writer);
        writer.putDate("ReceivedBefore", receivedBefore);
        writer.putInt("Limit", limit);
    }

    @Override
    public void applyResponse(ValueReader reader) {
        super.applyResponse(reader);
        List<ParsedRecord> events = new ArrayList<>();
        // The do-while reads the record the reader sits on before next() moves on. When the reply
        // has no Events entry, the callback still runs, with an empty list.
        if (reader.tryEnter("Events")) {
            do {
                events.add(new ParsedRecord(reader.readDate("Received"), reader.readString("Data")));
            } while (reader.next());
        }
        callback.onResult(events);
    }
}
