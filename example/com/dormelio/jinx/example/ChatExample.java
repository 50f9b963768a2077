/*
 * Example: two clients join the stand-in session server of stubs/ (which
 * plays the real server), acquire a channel, one sends a line to the others,
 * the other prints who sent what, and both print the member list.
 */
package com.dormelio.jinx.example;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.NetworkConnector;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.stub.SessionServerStub;
import com.dormelio.jinx.stub.TransceiverStub;

import java.io.DataOutputStream;
import java.io.IOException;

public class ChatExample
{
    public static void main(String[] args)
        throws Exception
    {
        SessionServerStub server = new SessionServerStub();
        Client alice = join(server, "alice", "Alice");
        Client bob = join(server, "bob", "Bob");

        // Alice's channel gets no listeners because it is only used for sending; acquireChannel
        // asks the server to activate it right away only if Alice's own entry is already in her
        // client list.
        Channel chat = alice.acquireChannel("chat", (byte)2, null, null);
        bob.acquireChannel("chat", (byte)2, null, new ChannelDataListener()
        {
            public void onChannelData(ChannelDataEvent e)
            {
                // The sender's address from the event is looked up in Bob's own client list to get
                // the display name.
                ClientInfo from = bob.getClientList().get(e.getSourceAddress());
                try
                {
                    System.out.println("bob hears " + from.getDisplayName() + ": " + e.read().readUTF());
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream str = buf.addPayload();
        str.writeUTF("Hello, Bob");
        str.close();
        // A source address of -32767 means the channel's own address, and a group of -32767 means
        // the connection's group; from here on the event owns buf.
        chat.onChannelData(ChannelDataEvent.getInstance
                           (alice, (short)-2, (short)-32767, (short)-32767, "chat",
                            (byte)0, (byte)1, buf));

        for (Client c : new Client[] { alice, bob })
        {
            System.out.print("members seen by " + c.getClientList().get(c.getAddress()).getName() + ":");
            // Only members recorded in client group 0 of each client's list are printed.
            for (ClientInfo ci : c.getClientList().getClientGroup((short)0))
                System.out.print(" " + ci.getName() + " (" + ci.getDisplayName() + ")");
            System.out.println();
        }
    }

    private static Client join(SessionServerStub server, String name, String display)
    {
        Client c = new Client();
        NetworkConnector nc = new NetworkConnector();
        // setConnector makes the client listen on control channel 0, so the client has to be
        // attached before connect() for it to hear the server's first messages.
        c.setConnector(nc);
        TransceiverStub tx = new TransceiverStub(server, name, display);
        nc.setTransceiver(tx);
        tx.connect();
        return c;
    }
}
