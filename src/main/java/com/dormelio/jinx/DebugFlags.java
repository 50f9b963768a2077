package com.dormelio.jinx;

import com.dormelio.util.DebugFlag;

/**
 * The debug flags of the Jinx library.  Each is switched on by setting the
 * system property of its name to "true".
 */

public interface DebugFlags
{
    /** Traces protocol data sent and received on channels. */
    DebugFlag PROTOCOL   = DebugFlag.get("jinx.protocol");

    /** Traces channel activation and state changes. */
    DebugFlag CHANNELS   = DebugFlag.get("jinx.channels");

    /** Traces client list changes. */
    DebugFlag CLIENTS    = DebugFlag.get("jinx.clients");

    /** Traces messages sent and received by connectors. */
    DebugFlag MESSAGES   = DebugFlag.get("jinx.messages");

    /** Reports listeners that are slow to process messages. */
    DebugFlag DELAYS     = DebugFlag.get("jinx.delays");

    /** Traces network packets. */
    DebugFlag PACKETS    = DebugFlag.get("jinx.packets");

    /** Traces property definitions and changes. */
    DebugFlag PROPERTIES = DebugFlag.get("jinx.properties");
}
