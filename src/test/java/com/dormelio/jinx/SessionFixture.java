package com.dormelio.jinx;

import com.dormelio.jinx.stub.SessionServerStub;
import com.dormelio.jinx.stub.TransceiverStub;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;

/**
 * A session on the stand-in server, joined the way a caller joins: a Client,
 * a NetworkConnector and a transceiver. Log records of the library are kept.
 */
abstract class SessionFixture
{
    final SessionServerStub server = new SessionServerStub();
    final List<LogRecord> log = new ArrayList<LogRecord>();
    private final Handler handler = new Handler()
    {
        public void publish(LogRecord r) { log.add(r); }
        public void flush() { }
        public void close() { }
    };

    SessionFixture()
    {
        Logger.getLogger("com.dormelio").addHandler(handler);
    }

    @AfterEach
    void detachLog()
    {
        Logger.getLogger("com.dormelio").removeHandler(handler);
    }

    Client join(String name)
    {
        return join(name, name.toUpperCase(), new NetworkConnector());
    }

    Client join(String name, String display, NetworkConnector nc)
    {
        Client c = new Client();
        c.setConnector(nc);
        TransceiverStub tx = new TransceiverStub(server, name, display);
        nc.setTransceiver(tx);
        tx.connect();
        return c;
    }

    boolean logged(String text)
    {
        return log.stream().anyMatch(r -> r.getMessage().contains(text));
    }

    /** Sends a line on a channel the way a caller does. */
    static void send(Channel c, int to, byte urgency, int cmd, String text)
    {
        c.onChannelData(line(to, cmd, text), urgency);
    }

    /** Fills a buffer with a line and passes it to an event, with the source unset. */
    static ChannelDataEvent line(int to, int cmd, String text)
    {
        ProtocolBuffer b = ProtocolBuffer.getInstance();
        DataOutputStream str = b.addPayload();
        try
        {
            str.writeUTF(text);
            str.close();
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
        return ChannelDataEvent.getInstance(null, (short)to, (short)-32767, (short)-32767, null,
                                            (byte)0, (byte)cmd, b);
    }

    /** Reads what send() wrote, as "sender:command:text". */
    static String received(ChannelDataEvent e)
    {
        try
        {
            return e.getSourceAddress() + ":" + e.getCommand() + ":" + e.read().readUTF();
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }
}
