package com.dormelio.jinx;

import com.dormelio.util.ShortList;

import java.util.HashMap;

/**
 * This class maintains the members and client groups of a session and holds
 * the session's global properties. New members and groups are given the
 * shared property definitions of their scope's template.
 */

public class ClientList extends PropertyStore
{
  /*-----------------------------------------------------------*\
  |*				 Instance Variables			*|
  \*-----------------------------------------------------------*/

  /** the session members by address */
  HashMap<Short, ClientInfo> members = new HashMap<Short, ClientInfo>();

  /** the client groups by address */
  HashMap<Short, ClientGroup> groups = new HashMap<Short, ClientGroup>();

  /** the template of the client scope properties */
  DefaultPropertyStore clientTemplate = null;

  /** the template of the group scope properties */
  DefaultPropertyStore groupTemplate = null;

  /*-----------------------------------------------------------*\
  |*				 Constructor				*|
  \*-----------------------------------------------------------*/

  /**
   * Creates an empty client list.
   * 
   * @param connection
   *          the connection for this list
   */
  ClientList(Connection connection)
  {
    super(connection);

    clientTemplate = new DefaultPropertyStore(connection,
      ControlProtocol.CLIENT_SCOPE);
    groupTemplate = new DefaultPropertyStore(connection,
      ControlProtocol.GROUP_SCOPE);
  }

  /*-----------------------------------------------------------*\
  |*			     Public Methods			        *|
  \*-----------------------------------------------------------*/

  /**
   * Returns the member with the given address.
   * 
   * @param addr
   *          the member's address
   * @return the member, or null if there is none
   */
  public ClientInfo get(short addr)
  {
    return members.get(ShortList.get(addr));
  }

  /**
   * Returns the client group with the given address.
   * 
   * @param grp
   *          the group's address
   * @return the group, or null if there is none
   */
  public ClientGroup getClientGroup(short grp)
  {
    return groups.get(ShortList.get(grp));
  }

  /*-----------------------------------------------------------*\
  |*			    Client Management			        *|
  \*-----------------------------------------------------------*/

  // The maps are never changed in place. Each change builds a copy and swaps it in, so a reader
  // without the lock always sees a whole map.

  /**
   * Adds a member to the session and to its group.
   */
  synchronized void clientAdd(String name, String disp, short addr, short grp)
  {
    ClientInfo ci = new ClientInfo(getConnection(), name, disp, addr, grp);
    HashMap<Short, ClientInfo> copy = new HashMap<Short, ClientInfo>(members);

    clientTemplate.copy(ci);
    copy.put(ShortList.get(addr), ci);
    members = copy;

    ClientGroup g = getClientGroup(grp);
    if (g != null)
      g.add(ci);
  }

  /**
   * Removes a member from the session and from its group.
   */
  synchronized void clientRemove(short addr)
  {
    HashMap<Short, ClientInfo> copy = new HashMap<Short, ClientInfo>(members);
    ClientInfo ci = copy.remove(ShortList.get(addr));

    if (ci != null)
    {
      members = copy;

      ClientGroup g = getClientGroup(ci.getGroupID());
      if (g != null)
        g.remove(ci);
    }
  }

  /**
   * Removes every member and every group.
   */
  synchronized void clientClear()
  {
    members = new HashMap<Short, ClientInfo>();
    groups = new HashMap<Short, ClientGroup>();
  }

  /**
   * Creates a client group, replacing any group of the same address.
   */
  synchronized void groupCreate(short id, String name, boolean isTransient)
  {
    ClientGroup g = new ClientGroup(getConnection(), id, name, isTransient);
    HashMap<Short, ClientGroup> copy = new HashMap<Short, ClientGroup>(groups);

    groupTemplate.copy(g);
    copy.put(ShortList.get(id), g);
    groups = copy;
  }

  /**
   * Deletes a client group.
   */
  synchronized void groupDelete(short id)
  {
    HashMap<Short, ClientGroup> copy = new HashMap<Short, ClientGroup>(groups);

    copy.remove(ShortList.get(id));
    groups = copy;
  }

  /**
   * Moves a member from its group into another one.
   */
  synchronized void groupJoin(short grp, short addr)
  {
    ClientInfo ci = get(addr);
    if (ci == null)
      return;

    ClientGroup old = getClientGroup(ci.getGroupID());
    if (old != null)
      old.remove(ci);

    // A group this list does not know is still recorded as the member's group.
    ClientGroup g = getClientGroup(grp);
    if (g != null)
      g.add(ci);
    else
      ci.setGroupID(grp);
  }

  /**
   * Renames a client group.
   */
  synchronized void groupRename(short grp, String nm)
  {
    ClientGroup g = getClientGroup(grp);
    if (g != null)
      g.setName(nm);
  }
}
