/*
 * Checks that Appointment runs its task and keeps lateness statistics (count, delta, max, min)
 * from clearStats onward. It also checks that a task that throws is logged at SEVERE with its
 * exception and is not rethrown.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

class AppointmentTest {

    @Test
    void runsAppointmentRecordsLatenessAndLogsFailures() {
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { records.add(r); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // Captures records on the "com.dormelio" logger, which LogSupport writes to, and turns off
        // parent handlers so nothing reaches the console; the finally block restores both.
        Logger log = Logger.getLogger("com.dormelio");
        boolean parents = log.getUseParentHandlers();
        log.addHandler(handler);
        log.setUseParentHandlers(false);
        try {
            Appointment.clearStats();
            AtomicBoolean ran = new AtomicBoolean();
            // The task is due 50 ms in the past, so the run is at least 50 ms late; the test still
            // expects min to read 0 for a late run.
            Appointment.getInstance(() -> ran.set(true), System.currentTimeMillis() - 50).run();
            assertTrue(ran.get());
            assertEquals(1, Appointment.getCount());
            assertTrue(Appointment.getDelta() >= 50);
            assertTrue(Appointment.getMax() >= 50);
            assertEquals(0, Appointment.getMin());

            RuntimeException boom = new RuntimeException("boom");
            Appointment failing = Appointment.getInstance(() -> { throw boom; }, System.currentTimeMillis());
            assertDoesNotThrow(failing::run);
            assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.SEVERE && r.getThrown() == boom));
        } finally {
            log.removeHandler(handler);
            log.setUseParentHandlers(parents);
        }
    }

    @Test
    void earlyRunRecordsNegativeMin() {
        Appointment.clearStats();
        // The task is due 1000 ms ahead, so min goes negative; -900 allows for time passing before
        // run.
        Appointment.getInstance(() -> { }, System.currentTimeMillis() + 1000).run();
        assertTrue(Appointment.getMin() <= -900);
        assertEquals(0, Appointment.getMax());
    }
}
