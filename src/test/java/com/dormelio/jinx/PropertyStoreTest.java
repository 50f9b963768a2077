/*
 * Unit tests of PropertyStore on its own, with a fresh store and event recorder for each test.
 * They cover local set, read and delete with change events, and a setProperty that waits on the
 * store's lock while another runs. They also cover copying while the source is reset from a
 * listener, per-property and default access controllers, and the refusal to delete a shared
 * property.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class PropertyStoreTest {

    private final PropertyStore store = new PropertyStore(new Client());
    /**
     * Holds every change event the store fires, in order. changes() turns them into name, old, new
     * triples for comparison.
     */
    private final List<PropertyChangeEvent> events = new ArrayList<>();

    { store.addPropertyChangeListener(events::add); }

    private List<List<Object>> changes() {
        List<List<Object>> out = new ArrayList<>();
        for (PropertyChangeEvent e : events)
            out.add(Arrays.asList(e.getPropertyName(), e.getOldValue(), e.getNewValue()));
        return out;
    }

    @Test
    void localPropertiesSetReadDeleteAndNotify() {
        assertNull(store.getProperty("n"));
        assertEquals(5, store.getProperty("n", 5));
        store.setProperty("n", 7);
        store.setProperty("n", 8);
        assertEquals(8, store.getProperty("n", 5));
        assertEquals(8, store.getProperty("n"));
        store.deleteProperty("n");
        assertNull(store.getProperty("n"));
        // A first set reports old null, and a second reports the previous value.
        assertEquals(List.of(Arrays.asList("n", null, 7), Arrays.asList("n", 7, 8)), changes().subList(0, 2));
        // the deletion event carries the raw old value, like every other change event
        assertEquals(3, events.size());
        assertNull(events.get(2).getNewValue());
        assertEquals(Integer.valueOf(8), events.get(2).getOldValue());
    }

    @Test
    void aNameCreatedMeanwhileByAnotherThreadIsStillSet() throws Exception {
        // The test holds the store's private lock itself, so the other thread's setProperty must
        // wait for it.
        Field f = PropertyStore.class.getDeclaredField("propertyLock");
        f.setAccessible(true);
        Thread t = new Thread(() -> store.setProperty("n", 1));
        synchronized (f.get(store)) {
            t.start();
            // Polls until t is blocked on the lock. The main thread then sets n to 2 while still
            // holding the lock, which works because Java monitors are reentrant.
            while (t.getState() != Thread.State.BLOCKED)
                Thread.sleep(1);
            store.setProperty("n", 2);
        }
        t.join();
        // t sets 1 only after the lock is released, so its change finds n already present and
        // reports 2 to 1.
        assertEquals(1, store.getProperty("n"));
        assertEquals(List.of(Arrays.asList("n", null, 2), Arrays.asList("n", 2, 1)), changes());
    }

    @Test
    void resetLeavesALoopOverTheOldPropertiesWhole() {
        store.defineSharedProperty("a", (short) 1, new PropertyValue(1));
        store.defineSharedProperty("b", (short) 2, new PropertyValue(2));
        PropertyStore to = new PropertyStore(new Client());
        List<String> copied = new ArrayList<>();
        // Each copied property fires an event on the target, and the target's listener empties the
        // source in the middle of the copy.
        to.addPropertyChangeListener(e -> { copied.add(e.getPropertyName()); store.resetProperties(); });
        store.copy(to);
        // Both a and b still reach the target although the source was reset after the first one,
        // and the source ends with neither.
        assertEquals(2, copied.size());
        assertFalse(store.contains("a") || store.contains("b"));
    }

    @Test
    void accessControllersRefuseChanges() {
        store.setProperty("n", 1);
        store.setProperty("m", 1);
        // A controller that refuses everything. Events are cleared so that only what follows is
        // counted.
        store.setAccessController("n", (scope, e) -> false);
        events.clear();
        store.setProperty("n", 2);
        assertEquals(1, store.getProperty("n", 0));

        // the store's default applies only to a property without a controller of its own
        List<PropertyChangeEvent> asked = new ArrayList<>();
        // asked.add returns true, so this default records each request it sees and then refuses
        // it.
        store.defaultAccess = (scope, e) -> asked.add(e) && false;
        store.setProperty("m", 2);
        assertEquals(1, store.getProperty("m", 0));
        assertEquals(List.of(Arrays.asList("m", 1, 2)),
            asked.stream().map(e -> Arrays.asList(e.getPropertyName(), e.getOldValue(), e.getNewValue())).toList());
        // Neither refused change fired an event.
        assertTrue(events.isEmpty());

        // A property's own controller wins over the refusing default.
        store.setAccessController("m", (scope, e) -> true);
        store.setProperty("m", 3);
        assertEquals(3, store.getProperty("m", 0));
        assertEquals(List.of(Arrays.asList("m", 1, 3)), changes());
    }

    @Test
    void sharedPropertyCannotBeDeleted() {
        store.defineSharedProperty("s", (short) 1, new PropertyValue("x"));
        // Deleting a shared property throws, and its value is left untouched.
        assertThrows(IllegalStateException.class, () -> store.deleteProperty("s"));
        assertEquals("x", store.getProperty("s"));
    }
}
