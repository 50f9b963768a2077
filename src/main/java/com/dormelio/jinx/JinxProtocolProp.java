package com.dormelio.jinx;

/**
 * The definition of a property used by a protocol: its name, scope,
 * default value and access controller.
 */

public class JinxProtocolProp
{
    /** The property name. */
    private String name;

    /** The property scope. */
    private byte scope;

    /** The default value. */
    private PropertyValue dft;

    /** The access controller, or null. */
    private PropertyAccessController ctl;

    /**
     * Creates a property definition.
     *
     * @param name    The property name.
     * @param scope   The property scope.
     * @param dft     The default value.
     * @param ctl     The access controller, or null for none.
     */
    public JinxProtocolProp(String name, byte scope, PropertyValue dft,
                            PropertyAccessController ctl)
    {
        this.name = name;
        this.scope = scope;
        this.dft = dft;
        this.ctl = ctl;
    }

    /**
     * Returns the property name.
     *
     * @return   The name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the property scope.
     *
     * @return   The scope.
     */
    public byte getScope()
    {
        return scope;
    }

    /**
     * Returns the default value.
     *
     * @return   The default value.
     */
    public PropertyValue getDefaultValue()
    {
        return dft;
    }

    /**
     * Returns the access controller.
     *
     * @return   The access controller, or null.
     */
    public PropertyAccessController getAccessController()
    {
        return ctl;
    }
}
