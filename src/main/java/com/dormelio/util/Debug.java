package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

/**
 * Debugging helpers.  Lock tracing is logged when the debug flag
 * <code>jinx.locks</code> is on.
 */

public class Debug
{
    /** Switches lock tracing on. */
    private static final DebugFlag LOCKS = DebugFlag.get("jinx.locks");

    /**
     * Logs that the current thread is about to enter a lock.
     *
     * @param obj        The object doing the locking.
     * @param method     The method doing the locking.
     * @param lockName   The name of the lock, or null.
     * @param lock       The lock object.
     */
    public static void lockEnter(Object obj, String method, String lockName, Object lock)
    {
        traceLock(obj, method, "Entering ", lockName, lock);
    }

    /**
     * Logs that the current thread has left a lock.
     *
     * @param obj        The object doing the locking.
     * @param method     The method doing the locking.
     * @param lockName   The name of the lock, or null.
     * @param lock       The lock object.
     */
    public static void lockLeave(Object obj, String method, String lockName, Object lock)
    {
        traceLock(obj, method, "Leaving ", lockName, lock);
    }

    private static void traceLock(Object obj, String method, String what, String lockName,
                                  Object lock)
    {
        if (LOCKS.show())
            LogSupport.message(obj, method,
                               what + (lockName == null ? "lock" : lockName)
                               + " (" + System.identityHashCode(lock) + ") on thread "
                               + Thread.currentThread().getName());
    }
}
