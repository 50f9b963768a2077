package com.dormelio.jinx;

import com.dormelio.util.ShortList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Date;

/**
 * The protocol of the Jinx control channel. It covers channel management,
 * client membership, properties, client groups and the session time, and
 * provides the encoding and decoding of property values.
 */

public class ControlProtocol extends JinxProtocolAdapter
{
  /*-----------------------------------------------------------*\
  |*				 Constants				*|
  \*-----------------------------------------------------------*/

  /**
   * Requests the named channel.
   * <P>
   * <U>Format:</U> [UTF]: chan
   */
  public static final byte REQUEST_CHANNEL = 0x01;

  /**
   * Defines the id of a named channel.
   * <P>
   * <U>Format:</U> [UTF]: chan &nbsp; [byte]: id
   */
  public static final byte DEFINE_CHANNEL = 0x02;

  /**
   * Releases a channel.
   * <P>
   * <U>Format:</U> [byte]: id
   */
  public static final byte RELEASE_CHANNEL = 0x03;

  /**
   * Aborts a channel request.
   * <P>
   * <U>Format:</U> [UTF]: chan
   */
  public static final byte ABORT_CHANNEL = 0x04;

  /**
   * Indicates whether channel changes should be reported.
   * <P>
   * <U>Format:</U> [boolean]: watch
   */
  public static final byte WATCH_CHANNELS = 0x05;

  /**
   * Announces new channels.
   * <P>
   * <U>Format:</U> [byte]: n &nbsp; [UTF]: chan &nbsp; ...
   */
  public static final byte NEW_CHANNEL = 0x06;

  /**
   * Indicates that a channel is up.
   * <P>
   * <U>Format:</U> [byte]: id
   */
  public static final byte CHANNEL_UP = 0x07;

  /**
   * Indicates whether messages on a channel should be received.
   * <P>
   * <U>Format:</U> [byte]: id &nbsp; [boolean]: watch
   */
  public static final byte WATCH_CHANNEL = 0x08;

  /**
   * Adds members to a channel.
   * <P>
   * <U>Format:</U> [byte]: id &nbsp; [short]: n &nbsp; [short]: addr &nbsp;
   * ...
   */
  public static final byte JOIN_CHANNEL = 0x09;

  /**
   * Removes members from a channel.
   * <P>
   * <U>Format:</U> [byte]: id &nbsp; [short]: n &nbsp; [short]: addr &nbsp;
   * ...
   */
  public static final byte LEAVE_CHANNEL = 0x0a;

  /**
   * Asks for the protocol of a channel.
   * <P>
   * <U>Format:</U> [UTF]: chan
   */
  public static final byte GET_PROTOCOL = 0x0b;

  /**
   * Reports the protocol of a channel.
   * <P>
   * <U>Format:</U> [UTF]: chan &nbsp; [UTF]: protocol
   */
  public static final byte CHANNEL_PROTOCOL = 0x0c;

  /**
   * Adds clients to the session.
   * <P>
   * <U>Format:</U> [int]: n &nbsp; [UTF]: name &nbsp; [UTF]: display &nbsp;
   * [short]: addr &nbsp; [short]: grp &nbsp; ...
   */
  public static final byte ADD_MEMBER = 0x11;

  /**
   * Removes a client from the session.
   * <P>
   * <U>Format:</U> [short]: addr
   */
  public static final byte REMOVE_MEMBER = 0x12;

  /**
   * Defines properties.
   * <P>
   * <U>Format:</U> [short]: id &nbsp; [UTF]: name &nbsp; [byte]: scope &nbsp;
   * value &nbsp; ... &nbsp; terminated by an id &lt;= 0
   */
  public static final byte DEFINE_PROPERTIES = 0x21;

  /**
   * Sets property values. The address is only present for CLIENT_SCOPE and
   * GROUP_SCOPE properties.
   * <P>
   * <U>Format:</U> [short]: id &nbsp; [byte]: scope &nbsp; [short]: addr
   * &nbsp; value &nbsp; ... &nbsp; terminated by an id &lt;= 0
   */
  public static final byte SET_PROPERTIES = 0x22;

  /**
   * Creates client groups.
   * <P>
   * <U>Format:</U> [short]: n &nbsp; [short]: grp &nbsp; [UTF]: name &nbsp;
   * [boolean]: isTransient &nbsp; ...
   */
  public static final byte CREATE_GROUP = 0x31;

  /**
   * Deletes client groups.
   * <P>
   * <U>Format:</U> [short]: n &nbsp; [short]: grp &nbsp; ...
   */
  public static final byte DELETE_GROUP = 0x32;

  /**
   * Moves clients into a client group.
   * <P>
   * <U>Format:</U> [short]: grp &nbsp; [short]: n &nbsp; [short]: addr &nbsp;
   * ...
   */
  public static final byte JOIN_GROUP = 0x33;

  /**
   * Renames a client group.
   * <P>
   * <U>Format:</U> [short]: grp &nbsp; [UTF]: name
   */
  public static final byte RENAME_GROUP = 0x34;

  /**
   * Sets the session time.
   * <P>
   * <U>Format:</U> [long]: msSessionStart [long]: msOffsetToSessionTime
   */
  public static final byte SESSION_TIME = 0x41;

  /**
   * Control channel designation.
   */
  public static final String CHANNEL = "control";

  /** message priority level */
  public static final byte PRIORITY = 1;

  /** Boolean propety type */
  public static final byte BOOLEAN_PROP = (byte) 1;

  /** Byte propety type */
  public static final byte BYTE_PROP = (byte) 2;

  /** Short propety type */
  public static final byte SHORT_PROP = (byte) 3;

  /** Integer propety type */
  public static final byte INTEGER_PROP = (byte) 4;

  /** Long propety type */
  public static final byte LONG_PROP = (byte) 5;

  /** Float propety type */
  public static final byte FLOAT_PROP = (byte) 6;

  /** Double propety type */
  public static final byte DOUBLE_PROP = (byte) 7;

  /** Character propety type */
  public static final byte CHAR_PROP = (byte) 8;

  /** String propety type */
  public static final byte STRING_PROP = (byte) 9;

  /** Array propety type */
  public static final byte ARRAY_PROP = (byte) 16;

  /** Property of a single client */
  public static final byte CLIENT_SCOPE = (byte) 0;

  /** Property of the session */
  public static final byte GLOBAL_SCOPE = (byte) 1;

  /** Property limited to a group */
  public static final byte GROUP_SCOPE = (byte) 2;

  /** Name of the device type property */
  public static final String DEVICE_PROP = "jinx.deviceType";

  /*-----------------------------------------------------------*\
  |*				 Constructors				*|
  \*-----------------------------------------------------------*/

  /**
   * Initializes the ControlProtocol object.
   */
  public ControlProtocol()
  {
    defineChannel(CHANNEL, PRIORITY);
  }

  /*-----------------------------------------------------------*\
  |*			     Abstract Methods				*|
  \*-----------------------------------------------------------*/

  /**
   * Converts a control-command to it string representation for display.
   * 
   * @param cmd
   *          message command
   */
  public String commandToString(byte cmd)
  {
    // Command codes are grouped by high nibble: 0x0_ channels, 0x1_ session membership, 0x2_
    // properties, 0x3_ client groups, 0x4_ session time. A new command needs a case here and in
    // messageToString, or it is shown as unknown or with its name only.
    switch (cmd)
    {
    case REQUEST_CHANNEL:
      return "RequestChannel";
    case DEFINE_CHANNEL:
      return "DefineChannel";
    case RELEASE_CHANNEL:
      return "ReleaseChannel";
    case ABORT_CHANNEL:
      return "AbortChannel";
    case WATCH_CHANNELS:
      return "WatchChannels";
    case NEW_CHANNEL:
      return "NewChannel";
    case CHANNEL_UP:
      return "ChannelUp";
    case WATCH_CHANNEL:
      return "WatchChannel";
    case JOIN_CHANNEL:
      return "JoinChannel";
    case LEAVE_CHANNEL:
      return "LeaveChannel";
    case GET_PROTOCOL:
      return "GetProtocol";
    case CHANNEL_PROTOCOL:
      return "ChannelProtocol";
    case ADD_MEMBER:
      return "AddMember";
    case REMOVE_MEMBER:
      return "RemoveMember";
    case DEFINE_PROPERTIES:
      return "DefineProperties";
    case SET_PROPERTIES:
      return "SetProperties";
    case CREATE_GROUP:
      return "CreateGroup";
    case DELETE_GROUP:
      return "DeleteGroup";
    case JOIN_GROUP:
      return "JoinGroup";
    case RENAME_GROUP:
      return "RenameGroup";
    case SESSION_TIME:
      return "SessionTime";

    default:
      return "[ unknown control command - " + cmd + " ]";
    }
  }

  /**
   * Returns a string representation of a control message for display.
   * 
   * @param cmd
   *          message command
   * @param str
   *          the message stream after the command byte is read
   */
  public String messageToString(byte cmd, DataInputStream str)
  {
    String desc = commandToString(cmd);

    // Fields are read in wire order. A read failure, such as a truncated message, is appended to
    // the description instead of thrown, so whatever was decoded before it is kept.
    try
    {
      String name;
      byte id, scope;
      boolean one;
      short grp;
      int n;

      switch (cmd)
      {
      case REQUEST_CHANNEL:
      case ABORT_CHANNEL:
        name = str.readUTF();

        desc += " - " + name;
        break;

      case DEFINE_CHANNEL:
        name = str.readUTF();
        id = str.readByte();

        desc += " - " + name + "=" + id;
        break;

      case RELEASE_CHANNEL:
        id = str.readByte();

        desc += " - " + id;
        break;

      case WATCH_CHANNELS:
        one = str.readBoolean();

        desc += " - " + one;
        break;

      case NEW_CHANNEL:
        // The count is a signed byte, so a count above 127 reads as negative and no names are
        // listed; for example, 200 reads as -56.
        n = str.readByte();
        desc += " - " + n + " channels:";

        while (n-- > 0)
        {
          name = str.readUTF();

          desc += "\n  " + name;
        }

        break;

      case CHANNEL_UP:
        id = str.readByte();

        desc += " - " + id;
        break;

      case WATCH_CHANNEL:
        id = str.readByte();
        one = str.readBoolean();

        desc += " - " + id + "=" + one;
        break;

      case JOIN_CHANNEL:
      case LEAVE_CHANNEL:
        id = str.readByte();
        n = str.readShort();
        desc += " - " + n + " members on channel " + id + ": ";

        while (n-- > 0)
        {
          grp = str.readShort();

          // The last address is followed by a space, the others by a comma, so members 5, 6, 7
          // print as "5, 6, 7 ".
          if (n == 0)
            desc += grp + " ";
          else
            desc += grp + ", ";
        }

        break;

      case GET_PROTOCOL:
        name = str.readUTF();

        desc += " - " + name;
        break;

      case CHANNEL_PROTOCOL:
      {
        name = str.readUTF();
        String proto = str.readUTF();

        desc += " - protocol[" + name + "] = " + proto;
      }

        break;

      case ADD_MEMBER:
        n = str.readInt();

        while (n-- > 0)
        {
          name = str.readUTF();
          String disp = str.readUTF();
          short addr = str.readShort();
          grp = str.readShort();

          desc += "\n   " + disp + "[" + name + "]=" + addr + "(" + grp + ")";
        }

        break;

      case REMOVE_MEMBER:
        grp = str.readShort();
        desc += " - " + grp;
        break;

      case DEFINE_PROPERTIES:
        grp = str.readShort();

        // The list ends at the first id of zero or less. A stream without such an id runs out, and
        // the resulting exception is appended to the description.
        while (grp > 0)
        {
          name = str.readUTF();
          scope = str.readByte();
          // The value is decoded even for an unknown scope so that the next id is read from the
          // right position.
          PropertyValue value = PropertyValue.decode(str);

          switch (scope)
          {
          case CLIENT_SCOPE:
            desc += "\n   client(" + grp + "): " + name + "=" + value;
            break;

          case GLOBAL_SCOPE:
            desc += "\n   global(" + grp + "): " + name + "=" + value;
            break;

          case GROUP_SCOPE:
            desc += "\n   group(" + grp + "): " + name + "=" + value;
            break;

          default:
            desc += "\n   INVALID SCOPE(" + grp + "): " + name;
            break;
          }

          grp = str.readShort();
        }

        break;

      case SET_PROPERTIES:
        grp = str.readShort();

        while (grp > 0)
        {
          // The address exists on the wire only for client and group scope. Global entries keep
          // this placeholder, which is never printed.
          short addr = -32767;

          scope = str.readByte();

          if (scope == CLIENT_SCOPE || scope == GROUP_SCOPE)
            addr = str.readShort();

          PropertyValue value = PropertyValue.decode(str);

          switch (scope)
          {
          case CLIENT_SCOPE:
            desc += "\n   client(" + grp + "," + addr + ")=" + value;
            break;

          case GLOBAL_SCOPE:
            desc += "\n   global(" + grp + ")=" + value;
            break;

          case GROUP_SCOPE:
            desc += "\n   group(" + grp + "," + addr + ")=" + value;
            break;

          default:
            desc += "\n   INVALID SCOPE - " + scope + ": " + grp;
            break;
          }

          grp = str.readShort();
        }

        break;

      case CREATE_GROUP:
        n = str.readShort();

        for (int i = 0; i < n; ++i)
        {
          grp = str.readShort();

          name = str.readUTF();

          boolean temp = str.readBoolean();

          desc += "\n   " + name + "(" + grp + "," + (temp ? "temp)"
            : "permanent)");
        }

        break;

      case DELETE_GROUP:
        n = str.readShort();

        for (int i = 0; i < n; ++i)
        {
          grp = str.readShort();

          desc += "\n    " + grp;
        }

        break;

      case JOIN_GROUP:
        short group = str.readShort();

        n = str.readShort();

        desc += "  adding ";

        for (int i = 0; i < n; i++)
        {
          short memberID = str.readShort();

          if (i == 0)
            desc += memberID;
          else
            desc += "," + memberID;
        }

        desc += " to group " + group;

        break;

      case RENAME_GROUP:
        grp = str.readShort();

        name = str.readUTF();

        desc += " - " + grp + " renamed to '" + name + "'";
        break;

      case SESSION_TIME:
        long base = str.readLong(), offset = str.readLong();

        desc += " - " + new Date(base);

        // A negative offset carries its own minus sign, so only positive offsets get a '+'. An
        // offset of 250 prints "+250ms" and -250 prints "-250ms", directly after the date.
        if (offset < 0)
          desc += offset + "ms";
        else
          desc += "+" + offset + "ms";

        break;

      default:
        break; // just the command byte is readable
      }
    }
    catch (Exception ex)
    {
      desc += "  [ exception " + ex + " while decoding packet ]";
    }

    return desc;
  }

  /**
   * Returns true if the value is a supported type for a control property
   * value.
   * 
   * @param value
   *          the serializable object to check for validity
   * 
   */
  public static boolean validatePropertyValue(Serializable value)
  {
    // Only the wrapper types, String and their one-dimensional primitive or String arrays are
    // accepted. Anything else returns false, including null and wrapper arrays such as Integer[].
    if (value instanceof Boolean)
      return true;
    else if (value instanceof Byte)
      return true;
    else if (value instanceof Short)
      return true;
    else if (value instanceof Integer)
      return true;
    else if (value instanceof Long)
      return true;
    else if (value instanceof Float)
      return true;
    else if (value instanceof Double)
      return true;
    else if (value instanceof Character)
      return true;
    else if (value instanceof String)
      return true;
    else if (value instanceof boolean[])
      return true;
    else if (value instanceof byte[])
      return true;
    else if (value instanceof short[])
      return true;
    else if (value instanceof int[])
      return true;
    else if (value instanceof long[])
      return true;
    else if (value instanceof float[])
      return true;
    else if (value instanceof double[])
      return true;
    else if (value instanceof char[])
      return true;
    else if (value instanceof String[])
      return true;
    else
      return false;
  }

  /**
   * Encodes a property value for transmission to another client.
   * <P>
   * 
   * All of the primitive wrapper classes and strings are encoded using their
   * individual write methods. Arrays are encoded element by element after an
   * ARRAY_PROP header.
   * 
   * @param str
   *          the stream to encode to
   * @param value
   *          the object to write
   * 
   * @throws IOException
   *           if the object cannot be encoded
   */
  public static void encodePropertyValue(DataOutputStream str,
    Serializable value) throws IOException
  {
    // value must not be null, since getClass() on it throws NullPointerException. An unsupported
    // type fails in getTypeCode with IllegalArgumentException before anything is written.
    if (isArray(value))
    {
      encodeArrayValue(str, value);
    }
    else
    {
      byte type = getTypeCode(value);

      // The type byte precedes the payload so decodePropertyValue can choose the reader. For
      // example, Short 5 is written as the bytes 3, 0, 5.
      str.writeByte(type);

      switch (type)
      {
      case BOOLEAN_PROP:
        str.writeBoolean(((Boolean) value).booleanValue());
        break;

      case BYTE_PROP:
        str.writeByte(((Byte) value).byteValue());
        break;

      case SHORT_PROP:
        str.writeShort(((Short) value).shortValue());
        break;

      case INTEGER_PROP:
        str.writeInt(((Integer) value).intValue());
        break;

      case LONG_PROP:
        str.writeLong(((Long) value).longValue());
        break;

      case FLOAT_PROP:
        str.writeFloat(((Float) value).floatValue());
        break;

      case DOUBLE_PROP:
        str.writeDouble(((Double) value).doubleValue());
        break;

      case CHAR_PROP:
        str.writeChar(((Character) value).charValue());
        break;

      case STRING_PROP:
        // writeUTF rejects a string whose modified UTF-8 form exceeds 65535 bytes with
        // UTFDataFormatException, after the type byte has already been written.
        str.writeUTF((String) value);
        break;
      }
    }
  }

  /**
   * determines if <code>value</code> is an Array based on its class type
   * information
   */
  private static boolean isArray(Serializable value)
  {
    Class cls = value.getClass();

    return cls.isArray();
  }

  /**
   * determines the appropriate property type for <code>value</code> based
   * either on the components of the array or on the type of object itself
   */
  private static byte getTypeCode(Serializable value)
  {
    Class cls = value.getClass();

    // For arrays the element type decides the code, so boolean[] and Boolean[] both map to
    // BOOLEAN_PROP.
    if (cls.isArray())
    {
      cls = cls.getComponentType();
    }

    if (cls.equals(boolean.class) || cls.equals(Boolean.class))
      return BOOLEAN_PROP;

    if (cls.equals(byte.class) || cls.equals(Byte.class))
      return BYTE_PROP;

    if (cls.equals(short.class) || cls.equals(Short.class))
      return SHORT_PROP;

    if (cls.equals(int.class) || cls.equals(Integer.class))
      return INTEGER_PROP;

    if (cls.equals(long.class) || cls.equals(Long.class))
      return LONG_PROP;

    if (cls.equals(float.class) || cls.equals(Float.class))
      return FLOAT_PROP;

    if (cls.equals(double.class) || cls.equals(Double.class))
      return DOUBLE_PROP;

    if (cls.equals(char.class) || cls.equals(Character.class))
      return CHAR_PROP;

    if (cls.equals(String.class))
      return STRING_PROP;

    // Any other class is rejected, including Object[] or a nested array such as int[][].
    throw new IllegalArgumentException("Unvalid property type " + cls.getName());
  }

  /**
   * Returns the array component class for the property <code>type</code>;
   * unknown types map to Serializable.class.
   */
  private static Class getClass(byte type)
  {
    switch (type)
    {
    case BOOLEAN_PROP:
      return boolean.class;

    case BYTE_PROP:
      return byte.class;

    case SHORT_PROP:
      return short.class;

    case INTEGER_PROP:
      return int.class;

    case LONG_PROP:
      return long.class;

    case FLOAT_PROP:
      return float.class;

    case DOUBLE_PROP:
      return double.class;

    case CHAR_PROP:
      return char.class;

    case STRING_PROP:
      return String.class;
    }

    // Unknown codes fall back to Serializable so that decodeArrayValue can still allocate an
    // array; its element switch then rejects the first element.
    return Serializable.class;
  }

  /**
   * Array layout is ARRAY_PROP, an int length, the element type byte, then the elements with no
   * per-element type. For example, int[]{7, 9} takes 1 + 4 + 1 + 2 * 4 = 14 bytes.
   */
  private static void encodeArrayValue(DataOutputStream str, Serializable value)
    throws IOException
  {
    byte type = getTypeCode(value);
    int len = Array.getLength(value);

    // The length precedes the element type; decodeArrayValue reads them in the same order.
    str.writeByte(ARRAY_PROP);
    str.writeInt(len);
    str.writeByte(type);

    for (int i = 0; i < len; i++)
    {
      switch (type)
      {
      case BOOLEAN_PROP:
        str.writeBoolean((Boolean) Array.get(value, i));
        break;

      case BYTE_PROP:
        str.writeByte((Byte) Array.get(value, i));
        break;

      case SHORT_PROP:
        str.writeShort((Short) Array.get(value, i));
        break;

      case INTEGER_PROP:
        str.writeInt((Integer) Array.get(value, i));
        break;

      case LONG_PROP:
        str.writeLong((Long) Array.get(value, i));
        break;

      case FLOAT_PROP:
        str.writeFloat((Float) Array.get(value, i));
        break;

      case DOUBLE_PROP:
        str.writeDouble((Double) Array.get(value, i));
        break;

      case CHAR_PROP:
        str.writeChar((Character) Array.get(value, i));
        break;

      case STRING_PROP:
        str.writeUTF((String) Array.get(value, i));
        break;
      }
    }
  }

  /**
   * Decodes an object from the given stream.
   * 
   * @param str
   *          the stream to decode from
   * 
   * @return the decoded object
   * 
   * @throws Exception
   *           if the object cannot be decoded
   * 
   * @see #encodePropertyValue
   */
  public static Serializable decodePropertyValue(DataInputStream str)
    throws Exception
  {
    byte kind = str.readByte();

    switch (kind)
    {
    case BOOLEAN_PROP:
      // Each case must read exactly what encodePropertyValue wrote for that code; a mismatch
      // shifts every later field in the message.
      return (str.readBoolean() ? Boolean.TRUE : Boolean.FALSE);

    case BYTE_PROP:
      return Bytes.get(str.readByte());

    case SHORT_PROP:
      return ShortList.get(str.readShort());

    case INTEGER_PROP:
      return new Integer(str.readInt());

    case LONG_PROP:
      return new Long(str.readLong());

    case FLOAT_PROP:
      return new Float(str.readFloat());

    case DOUBLE_PROP:
      return new Double(str.readDouble());

    case CHAR_PROP:
      return new Character(str.readChar());

    case STRING_PROP:
      return str.readUTF();

    case ARRAY_PROP:
      return decodeArrayValue(str);
    }

    // Any unrecognized type byte is rejected.
    throw new JinxException("Invalid property value coding.");
  }

  /**
   * Reads the layout written by encodeArrayValue. The returned array always has exactly the
   * declared length. A stream that ends early fails with EOFException from the reader.
   */
  private static Serializable decodeArrayValue(DataInputStream str)
    throws Exception
  {
    Serializable obj;

    int len = str.readInt();
    byte type = str.readByte();
    // An unknown element type is only detected when the first element is read, so a zero-length
    // array of it decodes to an empty Serializable[] instead of failing.
    Class<?> cls = getClass(type);

    // A negative length is rejected before anything is allocated.
    if (len < 0)
      throw new JinxException("Invalid property value coding.");

    // grow the array as elements arrive so that the declared length is only
    // allocated once the stream has actually supplied that many elements
    obj = (Serializable) Array.newInstance(cls, Math.min(len, 1024));

    for (int i = 0; i < len; i++)
    {
      int cap = Array.getLength(obj);

      if (i == cap)
      {
        // Capacity doubles but never passes len, and the long arithmetic keeps cap * 2 from
        // overflowing. For len 3000 the array grows 1024, then 2048, then 3000.
        int newCap = (int) Math.min(len, (long) cap * 2);
        Serializable bigger = (Serializable) Array.newInstance(cls, newCap);

        System.arraycopy(obj, 0, bigger, 0, cap);
        obj = bigger;
      }

      switch (type)
      {
      case BOOLEAN_PROP:
        Array.setBoolean(obj, i, str.readBoolean());
        break;

      case BYTE_PROP:
        Array.setByte(obj, i, str.readByte());
        break;

      case SHORT_PROP:
        Array.setShort(obj, i, str.readShort());
        break;

      case INTEGER_PROP:
        Array.setInt(obj, i, str.readInt());
        break;

      case LONG_PROP:
        Array.setLong(obj, i, str.readLong());
        break;

      case FLOAT_PROP:
        Array.setFloat(obj, i, str.readFloat());
        break;

      case DOUBLE_PROP:
        Array.setDouble(obj, i, str.readDouble());
        break;

      case CHAR_PROP:
        Array.setChar(obj, i, str.readChar());
        break;

      case STRING_PROP:
        Array.set(obj, i, str.readUTF());
        break;

      default:
        throw new JinxException("Invalid property value coding.");

      }
    }

    return obj;
  }

}
