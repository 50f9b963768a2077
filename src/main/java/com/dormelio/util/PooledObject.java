package com.dormelio.util;

/**
 * Base class for objects that can be recycled through an {@link ObjectPool}.
 * An object allocated by a pool goes back to that pool when it is disposed;
 * an object made with a plain <code>new</code> has no pool and is simply
 * cleaned up.
 *
 * @see ObjectPool
 */

public abstract class PooledObject
{
    /**
     * The pool that allocated this object, or null if it was not allocated
     * by a pool or has already been given back.
     */
    ObjectPool pool = null;

    /**
     * Clears the state of this object so that it can be reused.  Called by
     * {@link #dispose()} before the object goes back to its pool.
     */
    public abstract void poCleanup();

    /**
     * Cleans up this object and gives it back to the pool that allocated it.
     * The pool reference is cleared first, so disposing the same object a
     * second time never returns it to the pool twice.
     */
    public void dispose()
    {
        poCleanup();
        ObjectPool p;
        synchronized (this)
        {
            p = pool;
            pool = null;
        }
        if (p != null)
            p.release(this);
    }
}
