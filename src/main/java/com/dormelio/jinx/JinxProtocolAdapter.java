package com.dormelio.jinx;

import java.beans.PropertyChangeEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * <EM>JINX</EM> The <EM>JINX</EM> adapter used to provide channel, property,
 * responder, and packet information to the <EM>JINX</EM> framework, for a particular
 * channel based protocol.
 * <P>
 *
 * @see JinxProtocol
 *
 */
public class JinxProtocolAdapter implements JinxProtocol
{
	/**
	 * A cache of protocol version property sets for each class address space
	 * associated with instances of this class or subclasses.
	 */
	private static Map<String, Properties> propMap = new HashMap<String, Properties>();

	/**
	 * The list of channels known to this protocol adapter.
	 */
	private List<JinxProtocolChnl> channels = new LinkedList<JinxProtocolChnl>();

	/**
	 * The list of properties known to this protocol adapter.
	 */
	private List<JinxProtocolProp> properties = new LinkedList<JinxProtocolProp>();

	/**
	 * The name of the property containing the protocol version string, or null
	 * if no version string property is defined.
	 */
	private String	versionProperty = null;

	/**
	 * The string representing the current version of this protocol or null if
	 * no version String has been defined.
	 */
	private String	versionString = null;


	/**
	 * Creates a new JINX protocol adapter.
	 */
	protected JinxProtocolAdapter()
	{
		// Runs before any subclass constructor body, so a found version property is always the
		// first entry in the property list. An override of this method would also run before
		// subclass fields are initialised.
		lookupProtocolProperty();
	}

	/**
	 * Defines a channel and its priority. Channels are registered per protocol
	 * definition.  This method should be called by the subclass in order to
	 * explicitly register a channel for a particular sub-protocol.
	 *
	 * @param	chnl		the channel to be registered.
	 * @param	pri			the priority of a channel.
	 */
	protected void defineChannel(String chnl, byte pri)
	{
		// Duplicate names are not checked; getChannel returns the first channel registered under a
		// name.
		channels.add(new JinxProtocolChnl(chnl, pri));
	}

	/**
	 * Defines a property and its default value (Object). Properties are
	 * registered per protocol definition. This method is used for simple
	 * properties with no assigned access controller.
	 *
	 * @param	prop		The property name added.
	 * @param	scope		The scope of the property.
	 * @param	dft			The default value of the property.
	 */
	protected void defineProperty(String prop, byte scope, PropertyValue dft)
	{
		// A null controller means the property has no access controller; every overload without a
		// controller parameter passes null.
		defineProperty(prop, scope, dft, null);
	}

	/**
	 * Defines a property and its default value (boolean).
	 *
	 * @see #defineProperty(String,byte,PropertyValue)
	 */
	protected void defineProperty(String prop, byte scope, boolean dft)
	{
		defineProperty(prop, scope, new PropertyValue(Boolean.valueOf(dft)), null);
	}

	/**
	 * Defines a property and its default value (byte or byte mask).
	 *
	 * @see #defineProperty(String,byte,PropertyValue)
	 */
	protected void defineProperty(String prop, byte scope, byte dft)
	{
		defineProperty(prop, scope, new PropertyValue(Byte.valueOf(dft)), null);
	}

	/**
	 * Defines a property and its default value (char).
	 *
	 * @see #defineProperty(String,byte,PropertyValue)
	 */
	protected void defineProperty(String prop, byte scope, char dft)
	{
		defineProperty(prop, scope, new PropertyValue(Character.valueOf(dft)), null);
	}

	/**
	 * Defines a property and its default value (short).
	 *
	 * @see #defineProperty(String,byte,PropertyValue)
	 */
	protected void defineProperty(String prop, byte scope, short dft)
	{
		defineProperty(prop, scope, new PropertyValue(Short.valueOf(dft)), null);
	}

	/**
	 * Defines a property and its default value (int).
	 *
	 * @see #defineProperty(String,byte,PropertyValue)
	 */
	protected void defineProperty(String prop, byte scope, int dft)
	{
		defineProperty(prop, scope, new PropertyValue(Integer.valueOf(dft)), null);
	}

	/**
	 * Defines a property and its default value (float).
	 *
	 * @see #defineProperty(String,byte,PropertyValue)
	 */
	protected void defineProperty(String prop, byte scope, float dft)
	{
		defineProperty(prop, scope, new PropertyValue(Float.valueOf(dft)), null);
	}

	/**
	 * Defines a property and its default value (double).
	 *
	 * @see #defineProperty(String,byte,PropertyValue)
	 */
	protected void defineProperty(String prop, byte scope, double dft)
	{
		defineProperty(prop, scope, new PropertyValue(Double.valueOf(dft)), null);
	}

	/**
	 * Defines a property and its default value (String).
	 *
	 * @see #defineProperty(String,byte,PropertyValue)
	 */
	protected void defineProperty(String prop, byte scope, String dft)
	{
		defineProperty(prop, scope, new PropertyValue(dft), null);
	}

	/**
	 * Defines a property, its default value (Object) and its access
	 * controller. Properties are registered per protocol definition.
	 *
	 * @param	prop		The property name added.
	 * @param	scope		The scope of the property.
	 * @param	dft			The default value of the property.
	 * @param	ctl			The access controller to interface with the property.
	 */
	protected void defineProperty(
					String prop, byte scope, PropertyValue dft, PropertyAccessController ctl)
	{
		// Properties keep definition order; duplicates are not checked and getProperty returns the
		// first match.
		properties.add(new JinxProtocolProp(prop, scope, dft, ctl));
	}

	/**
	 * Defines a property and its default value (boolean).
	 *
	 * @see #defineProperty(String,byte,PropertyValue, PropertyAccessController)
	 */
	protected void defineProperty(String prop, byte scope, boolean dft, PropertyAccessController ctl)
	{
		properties.add(new JinxProtocolProp(prop, scope,
							new PropertyValue(Boolean.valueOf(dft)), ctl));
	}

	/**
	 * Defines a property and its default value (byte or byte mask).
	 *
	 * @see #defineProperty(String,byte,PropertyValue, PropertyAccessController)
	 */
	protected void defineProperty(String prop, byte scope, byte dft, PropertyAccessController ctl)
	{
		properties.add(new JinxProtocolProp(prop, scope,
							new PropertyValue(Byte.valueOf(dft)), ctl));
	}

	/**
	 * Defines a property and its default value (char).
	 *
	 * @see #defineProperty(String,byte,PropertyValue, PropertyAccessController)
	 */
	protected void defineProperty(String prop, byte scope, char dft, PropertyAccessController ctl)
	{
		properties.add(new JinxProtocolProp(prop, scope,
							new PropertyValue(Character.valueOf(dft)), ctl));
	}

	/**
	 * Defines a property and its default value (short).
	 *
	 * @see #defineProperty(String,byte,PropertyValue, PropertyAccessController)
	 */
	protected void defineProperty(String prop, byte scope, short dft, PropertyAccessController ctl)
	{
		properties.add(new JinxProtocolProp(prop, scope,
							new PropertyValue(Short.valueOf(dft)), ctl));
	}

	/**
	 * Defines a property and its default value (int).
	 *
	 * @see #defineProperty(String,byte,PropertyValue, PropertyAccessController)
	 */
	protected void defineProperty(String prop, byte scope, int dft, PropertyAccessController ctl)
	{
		properties.add(new JinxProtocolProp(prop, scope,
							new PropertyValue(Integer.valueOf(dft)), ctl));
	}

	/**
	 * Defines a property and its default value (long).
	 *
	 * @see #defineProperty(String,byte,PropertyValue, PropertyAccessController)
	 */
	protected void defineProperty(String prop, byte scope, long dft, PropertyAccessController ctl)
	{
		properties.add(new JinxProtocolProp(prop, scope,
							new PropertyValue(Long.valueOf(dft)), ctl));
	}

	/**
	 * Defines a property and its default value (float).
	 *
	 * @see #defineProperty(String,byte,PropertyValue, PropertyAccessController)
	 */
	protected void defineProperty(String prop, byte scope, float dft, PropertyAccessController ctl)
	{
		properties.add(new JinxProtocolProp(prop, scope,
							new PropertyValue(Float.valueOf(dft)), ctl));
	}

	/**
	 * Defines a property and its default value (double).
	 *
	 * @see #defineProperty(String,byte,PropertyValue, PropertyAccessController)
	 */
	protected void defineProperty(String prop, byte scope, double dft, PropertyAccessController ctl)
	{
		properties.add(new JinxProtocolProp(prop, scope,
							new PropertyValue(Double.valueOf(dft)), ctl));
	}

	/**
	 * Defines a property and its default value (String).
	 *
	 * @see #defineProperty(String,byte,PropertyValue, PropertyAccessController)
	 */
	protected void defineProperty(String prop, byte scope, String dft, PropertyAccessController ctl)
	{
		properties.add(new JinxProtocolProp(prop, scope,
							new PropertyValue(dft), ctl));
	}

	/**
	 * Queries and returns the channels defined by the protocol definition.
	 * Note: the returned list if modified will not cause changes to the
	 * registration of channels with the protocol definition.
	 *
	 * @return List         The channels registered with this definition.
	 */
	public List<JinxProtocolChnl> getChannels()
	{
		// A fresh copy on each call, so callers can reorder or change it without affecting the
		// definitions; the entries themselves are shared.
		return new LinkedList<JinxProtocolChnl>(channels);
	}

	/**
	 * Perform a lookup by name for a single channel defined by this protocol.
	 *
	 * @return The channel information with the name provided, or null if not found.
	 */
	public JinxProtocolChnl getChannel(String name)
	{
		for (JinxProtocolChnl c : channels)
			if (c.getName().equals(name))
				return c;

		return null;
	}

	/**
	 * Queries and returns the properties defined by the protocol definition.
	 * Note: the returned list, if modified will not cause changes to the
	 * registration of properties with the protocol definition.
	 *
	 * @return List	The properties registered with this definition.
	 */
	public List<JinxProtocolProp> getProperties()
	{
		// Same copy semantics as getChannels.
		return new LinkedList<JinxProtocolProp>(properties);
	}

	/**
	 * Perform a lookup by name for a single property defined by this protocol.
	 *
	 * @return The property information with the name provided, or null if not found.
	 */
	public JinxProtocolProp getProperty(String name)
	{
		for (JinxProtocolProp p : properties)
			if (p.getName().equals(name))
				return p;

		return null;
	}

	/**
	 * Converts a command byte received to a String naming the command.
	 * Commands will vary per sub-protocol. The default implementation simply
	 * prints the byte value itself.
	 *
	 * @param	cmd			The command byte received for this containing packet.
	 * @return	String      The String representation of the command value.
	 */
	public String commandToString(byte cmd)
	{
		// The default shows the signed value, so a command byte 0xFF prints as "-1".
		return Byte.toString(cmd);
	}


	/**
	 * Builds a String representation of the message payload received on a
	 * particular channel using the current protocol definition. The default
	 * implementation reports the command and the number of bytes remaining in
	 * the provided data stream.
	 *
	 * @param	cmd			The command byte received for this containing packet.
	 * @param	payload		The payload packet received for this containing packet.
	 * @return	String      The String representation of the payload message.
	 */
	public String messageToString(byte cmd, DataInputStream payload)
	{
		try
		{
			// available() reports the unread bytes without consuming them, so the stream position
			// is left unchanged.
			return "cmd=" + commandToString(cmd) + ", " +
				payload.available() + " bytes of data.";
		}
		catch (IOException ex)
		{
			return "cmd=" + commandToString(cmd) + ", unable to read contents...";
		}
	}


	/**
	 * Provides an instance of the protocol responder used to handle the
	 * messages in a channel for a given sub-protocol of JINX. The default
	 * returns a {@link DefaultProtocolResponder} for this protocol, which
	 * acquires the channels defined in this protocol when joining and
	 * releases them when leaving.
	 *
	 * @return the ProtocolResponder for a specific sub-protocol of <EM>JINX</EM>.
	 * @see DefaultProtocolResponder
	 */
	public ProtocolResponder getResponder()
	{
		// A new responder on every call; each one tracks its own acquired channels.
		return new DefaultProtocolResponder(this);
	}

	/**
	 * Returns the name for the property containing the protocol version string,
	 * if defined.
	 * 
	 * @return	the name of the property containing the protocol version string,
	 *		or null.
	 * 
	 * @see #getProtocolVersion()
	 * @see #getProperty(String)
	 */
	public String getVersionProperty()
	{
		return versionProperty;
	}

	/**
	 * Returns the string representing the current version of this protocol. A
	 * return value of null indicates that no protocol version string has been
	 * defined.
	 * <p>
	 * This is the <code>protocolVersion</code> value found in the version
	 * properties resource of this class, or of the nearest superclass
	 * defining one.
	 * 
	 * @return	the string representing the current version of this protocol, or
	 *		null if no protocol version string has been defined.
	 */
	public String getProtocolVersion()
	{
		return versionString;
	}

	/**
	 * Walks up the class hierarchy looking for a version properties resource
	 * containing a <code>protocolVersion</code> entry, and publishes it as a
	 * read-only <code>_protocol.&lt;class&gt;Ver</code> JinxProtocolProp.
	 * 
	 * @see #getVersionProperty()
	 * @see #getProtocolVersion()
	 */
	protected void lookupProtocolProperty()
	{
		Properties	props;

		Class<?>	cls = getClass();
		// Walks from the runtime class upward; any class whose name starts with "java", such as
		// java.lang.Object, ends the walk.
		while (!cls.getName().startsWith("java"))
		{
			props = getPropertiesFor(cls);
			if (props != null)
			{
				// For a class a.b.C this gives "_protocol.a.b.CVer", taken from resource
				// a/b/CVer.properties.
				String prop = "_protocol." + cls.getName() + "Ver";
				String ver = props.getProperty("protocolVersion");
	
				// A resource without a protocolVersion entry does not stop the walk; the nearest
				// class whose resource has one wins and superclass versions are ignored.
				if (ver != null)
				{
					versionProperty = prop;
					versionString = ver;
	
					// Published at global scope with a controller that refuses every change, so the
					// version stays read-only.
					defineProperty(prop, ControlProtocol.GLOBAL_SCOPE,
						new PropertyValue(ver), new PropertyAccessController()
					{
						public boolean propertyChangeAllowed(short scope, PropertyChangeEvent change)
						{
							return false;	// no changes allowed
						}
					});
					// Returning on the first match means at most one version property is ever
					// defined.
					return;
				}
			}
			cls = cls.getSuperclass();
		}
	}

	/**
	 * Finds the protocol-version property set associated with the specified
	 * class. The result, if not null, is a shared cached {@link Properties}
	 * instance and should not be modified.
	 * 
	 * @param	cls		the class for which version properties will be
	 *			retrieved.
	 * 
	 * @return	a {@link Properties} instance containing the version
	 *			properties for the specified class, or null if no properties
	 *			could be found.
	 */
	private static Properties getPropertiesFor(Class<?> cls)
	{
		Properties	props = null;
		InputStream	inputStream = null;
		ClassLoader	loader = null;
		String		name;

		// Cache key and resource path both use the slash-separated name, e.g. a/b/C.
		name = cls.getName().replace('.', '/');
		synchronized (propMap)
		{
			// Only loaded resources are stored, so a class without a resource is looked up again
			// on every call.
			if (propMap.containsKey(name))
				return propMap.get(name);
		}

		if (cls != null)
			loader = cls.getClassLoader();
		// A class from the bootstrap loader reports a null loader; the system loader is used
		// instead.
		if (loader == null)
			loader = ClassLoader.getSystemClassLoader();

		try
		{
			inputStream = loader.getResourceAsStream(name + "Ver.properties");
			if (inputStream != null)
			{
				props = new Properties();
				props.load(inputStream);
				// The lock is not held during I/O, so two threads may both load the same resource;
				// the later put wins.
				synchronized (propMap)
				{
					propMap.put(name, props);
				}
			}
		}
		catch (IOException iox)
		{
			// A failed load returns null and is not cached, so the next call tries again.
			props = null;
		}
		finally
		{
			// A close failure is ignored; loaded properties are still returned.
			try
			{
				if (inputStream != null)
					inputStream.close();
			}
			catch (IOException iox)
			{
				// ignore...
			}
		}

		return props;
	}
}
