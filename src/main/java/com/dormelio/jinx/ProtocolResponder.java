package com.dormelio.jinx;

/**
 * Responds to a connection joining or leaving a channel for a protocol.
 *
 * @see DefaultProtocolResponder
 */

public interface ProtocolResponder
{
    /**
     * Called when the connection has joined a channel.
     *
     * @param connection   The connection.
     * @param channel      The name of the channel joined.
     */
    void join(Connection connection, String channel);

    /**
     * Called when the connection has left a channel.
     *
     * @param channel   The name of the channel left.
     */
    void leave(String channel);
}
