package com.dormelio.jinx;

import java.io.DataInputStream;
import java.util.List;

/**
 * A channel based protocol carried over Jinx.
 *
 * @see JinxProtocolAdapter
 */

public interface JinxProtocol
{
    /**
     * Returns the channels defined by the protocol.
     *
     * @return   The channel definitions.
     */
    List<JinxProtocolChnl> getChannels();

    /**
     * Describes a message of the protocol for display.
     *
     * @param cmd       The command byte.
     * @param payload   The message payload.
     * @return          A description of the message.
     */
    String messageToString(byte cmd, DataInputStream payload);
}
