package com.dormelio.jinx;

/**
 * The template store of a scope (address -1). It holds the shared
 * property definitions that new stores of its scope are given, with their
 * default values.
 */
public class DefaultPropertyStore extends PropertyStore {

    public DefaultPropertyStore(Connection connection, byte scope) {
        super(connection, scope, (short) -1);
    }

}
