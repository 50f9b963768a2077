/*
 * Pairs a Runnable with a scheduled time in milliseconds and, when run, adds how late it ran to
 * class-wide statistics before calling the wrapped task. Instances come from getInstance, which
 * takes one from the object pool and counts it. run hands the instance back through dispose, so
 * each instance serves a single run. The static counters are shared by all instances and are reset
 * together by clearStats.
 */
package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;
import com.dormelio.util.log.LogSupport;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A scheduled invocation of a runnable.  When run, it records how late it ran
 * relative to the scheduled time, and executes the scheduled function.
 */
public class Appointment
    extends PooledRunnable
{

    private Runnable r = null;
    private long t = -1L;
    private static ObjectPool pool = ObjectPool.getInstance(Appointment.class);

    static AtomicLong delta = new AtomicLong(0L);
    static AtomicInteger count = new AtomicInteger(0);
    static AtomicLong min = new AtomicLong(0L);
    static AtomicLong max = new AtomicLong(0L);

    /*
     * (non-Javadoc)
     * 
     * @see com.dormelio.util.PooledObject#poCleanup()
     */

    @Override
    public void poCleanup()
    {
        r = null;
        t = -1L;
    }

    private void init(Runnable run,
                      long time)
    {
        r = run;
        t = time;
        // The count is taken when the appointment is scheduled, not when it runs, so it can
        // include appointments whose delay is not yet in delta.
        count.getAndIncrement();
    }

    public long getSchedule()
    {
        return t;
    }

    @Override
    public void run()
    {
        long now = System.currentTimeMillis();
        // A positive d means the task ran after its scheduled time: scheduled at 1000 and run at
        // 1040 gives 40.
        long d = now - this.t;
        delta.getAndAdd(d);
        max.accumulateAndGet(d, Math::max);
        min.accumulateAndGet(d, Math::min);
        try
        {
            r.run();
        }
        catch (Throwable t)
        {
            LogSupport.exception(this, "run", t, true);
        }
        // Reached even when the task threw, so the instance is always handed back; it must not be
        // used after run returns.
        this.dispose();
    }

    public static Appointment getInstance(Runnable r,
                                          long t)
    {
        Appointment a = (Appointment)pool.alloc();
        a.init(r, t);
        return a;
    }

    public static long getDelta()
    {
        return delta.get();
    }

    public static int getCount()
    {
        return count.get();
    }

    public static long getMin()
    {
        return min.get();
    }

    public static long getMax()
    {
        return max.get();
    }

    public static void clearStats()
    {
        delta.set(0L);
        count.set(0);
        min.set(0L);
        max.set(0L);
    }
}
