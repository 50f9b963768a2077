package com.dormelio.jinx;

/**
 * This class holds the information about one session member: its names,
 * its client group and its client scope properties.
 */

public class ClientInfo extends PropertyStore
{
  /*-----------------------------------------------------------*\
  |*				 Instance Variables			*|
  \*-----------------------------------------------------------*/

  /** the member's name */
  private String name = null;

  /** the member's display name, empty for a hidden member */
  private String display = null;

  /** the member's group address */
  private short grp = -32767;

  /*-----------------------------------------------------------*\
  |*				 Constructor				*|
  \*-----------------------------------------------------------*/

  /**
   * Creates the information of a session member.
   * 
   * @param connection
   *          the connection for this member
   * @param nm
   *          the member's name
   * @param disp
   *          the member's display name
   * @param addr
   *          the member's address
   * @param group
   *          the member's group address
   */
  ClientInfo(Connection connection, String nm, String disp, short addr,
    short group)
  {
    super(connection, ControlProtocol.CLIENT_SCOPE, addr);

    name = nm;
    display = disp;
    grp = group;
  }

  /*-----------------------------------------------------------*\
  |*			     Public Methods			        *|
  \*-----------------------------------------------------------*/

  /**
   * Returns the member's name.
   * 
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * Returns the member's display name.
   * 
   * @return the display name
   */
  public String getDisplayName()
  {
    return display;
  }

  /**
   * Returns the address of the member's group.
   * 
   * @return the group address, -32767 if it is in no group
   */
  public short getGroupID()
  {
    return grp;
  }

  /**
   * Sets the address of the member's group.
   * 
   * @param group
   *          the group address
   */
  void setGroupID(short group)
  {
    grp = group;
  }

  /**
   * Indicates whether the member is visible, which it is while its display
   * name is not empty.
   * 
   * @return true if the member is visible
   */
  public boolean isVisible()
  {
    return display != null && display.length() > 0;
  }
}
