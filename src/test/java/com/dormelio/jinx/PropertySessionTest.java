/*
 * Checks shared properties across a session. The server defines one property in each scope, and
 * every member sees the defaults on members, groups and the list, whether it connected before or
 * after the definitions. A member's change goes into a PropertyChangeSet. It takes effect only
 * after commit and the server's relayed update, and then reaches all members with one change
 * event.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class PropertySessionTest extends SessionFixture
{
    @Test
    void sharedPropertiesAreDefinedByTheServerAndChangedThroughIt()
    {
        // a and b are already members when the definitions arrive, so their existing entries must
        // gain the new properties.
        Client a = join("a"), b = join("b");
        server.defineProperty(ControlProtocol.CLIENT_SCOPE, "score", 0);
        server.defineProperty(ControlProtocol.GROUP_SCOPE, "color", "red");
        server.defineProperty(ControlProtocol.GLOBAL_SCOPE, "topic", "none");
        // a had its members and groups before the definitions came, c gets them after.
        Client c = join("c");
        for (Client x : List.of(a, c))
        {
            ClientList list = x.getClientList();
            // The fallback -1 would show if score were missing; 0 is the server's default.
            assertEquals(0, list.get(b.getAddress()).getProperty("score", -1));
            assertEquals(0, list.get(c.getAddress()).getProperty("score", -1));
            assertEquals("red", list.getClientGroup((short)0).getProperty("color", ""));
            assertEquals("none", list.getProperty("topic", ""));
        }
        List<String> heard = new ArrayList<String>();
        // Listens on c's copy of a's entry, so the event can only come through the server's
        // relayed update.
        c.getClientList().get(a.getAddress()).addPropertyChangeListener
            (e -> heard.add(e.getPropertyName() + " " + e.getOldValue() + "->" + e.getNewValue()));
        ClientInfo mine = a.getClientList().get(a.getAddress());

        PropertyChangeSet set = a.getPropertyChangeSet();
        mine.setProperty(set, "score", 5);
        a.getClientList().setProperty(set, "topic", "news");
        // A member only asks; its value changes when the server's update comes back.
        assertEquals(0, mine.getProperty("score", -1));
        set.commit();

        assertEquals(5, mine.getProperty("score", -1));
        assertEquals("news", b.getClientList().getProperty("topic", ""));
        // Only score changed on a's entry; the topic change belongs to the list, not to the entry.
        assertEquals(List.of("score 0->5"), heard);
        // A Date is not a value the protocol can carry, so setting it is refused at once.
        assertThrows(IllegalArgumentException.class,
                     () -> mine.setProperty("score", new PropertyValue(new Date())));
    }
}
