package com.dormelio.jinx;

import java.util.EventObject;

/**
 * Reports a notable event: a category and some data describing it.
 */

public class NotableEventEvent
    extends EventObject
{
    private static final long serialVersionUID = 1L;

    /** The category. */
    private String category;

    /** The data. */
    private Object data;

    /**
     * Creates a notable event.
     *
     * @param source     The event source.
     * @param category   The category of the event.
     * @param data       The data describing the event.
     */
    public NotableEventEvent(Object source, String category, Object data)
    {
        super(source);
        this.category = category;
        this.data = data;
    }

    /**
     * Returns the category of the event.
     *
     * @return   The category.
     */
    public String getCategory()
    {
        return category;
    }

    /**
     * Returns the data describing the event.
     *
     * @return   The data.
     */
    public Object getData()
    {
        return data;
    }
}
