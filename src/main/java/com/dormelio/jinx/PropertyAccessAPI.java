package com.dormelio.jinx;

/**
 * Access to the properties of a property store: reading, setting and
 * deleting properties, and listening for their changes.
 *
 * @see PropertyStore
 */

public interface PropertyAccessAPI
{
}
