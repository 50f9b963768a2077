package com.dormelio.util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A pool of reusable {@link PooledObject} instances of one class.  There is
 * one pool per class; disposed objects are kept by the pool and handed out
 * again by {@link #alloc()}.  All methods are thread safe.
 *
 * @see PooledObject
 */

public class ObjectPool
{
    /** The pools created so far, by class. */
    private static final Map<Class<?>, ObjectPool> pools =
        new HashMap<Class<?>, ObjectPool>();

    /** The class of the objects in this pool. */
    private final Class<?> cls;

    /** Disposed objects waiting to be reused. */
    private final ArrayList<PooledObject> free = new ArrayList<PooledObject>();

    /**
     * Creates a pool for the given class.
     *
     * @param cls   The class of the pooled objects.
     */
    private ObjectPool(Class<?> cls)
    {
        this.cls = cls;
    }

    /**
     * Returns the pool for a class, creating it on first use.
     *
     * @param cls   A subclass of {@link PooledObject} with a no-argument constructor.
     * @return      The pool for that class; the same pool on every call.
     */
    public static ObjectPool getInstance(Class<?> cls)
    {
        synchronized (pools)
        {
            ObjectPool p = pools.get(cls);
            if (p == null)
            {
                p = new ObjectPool(cls);
                pools.put(cls, p);
            }
            return p;
        }
    }

    /**
     * Returns an object from the pool.  A disposed object is reused if one is
     * available, otherwise a new one is made with the class's no-argument
     * constructor.  The object is marked as belonging to this pool, so that
     * {@link PooledObject#dispose()} gives it back.
     *
     * @return  The allocated object.
     * @throws IllegalStateException if a new object cannot be created.
     */
    public synchronized PooledObject alloc()
    {
        PooledObject o;
        int n = free.size();
        if (n > 0)
        {
            o = free.remove(n - 1);
        }
        else
        {
            try
            {
                Constructor<?> c = cls.getDeclaredConstructor();
                c.setAccessible(true);
                o = (PooledObject)c.newInstance();
            }
            catch (Exception ex)
            {
                throw new IllegalStateException
                    ("Cannot create pooled object of " + cls.getName(), ex);
            }
        }
        o.pool = this;
        return o;
    }

    /**
     * Keeps a disposed object for reuse.
     *
     * @param o   The object given back.
     */
    synchronized void release(PooledObject o)
    {
        free.add(o);
    }
}
