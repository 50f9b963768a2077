package com.dormelio.jinx;

import com.dormelio.util.PooledObject;

/**
 * A pooled object that can be run, such as a scheduled task.
 */

public abstract class PooledRunnable
    extends PooledObject
    implements Runnable
{
}
