package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.util.HashSet;
import java.util.Iterator;

/**
 * This class maintains a client group and provides access to information about
 * its members.
 */

public class ClientGroup extends PropertyStore implements Iterable<ClientInfo>
{
  /*-----------------------------------------------------------*\
  |*				 Instance Variables			*|
  \*-----------------------------------------------------------*/

  /** the group's address */
  private short grp = -32767;

  /** the group's name */
  private String name = null;

  /** the set of group members */
  private HashSet<ClientInfo> members = new HashSet<ClientInfo>();

  /** the current set of visible group members */
  private HashSet<ClientInfo> visible = new HashSet<ClientInfo>();

  /** indicates whether a group should close when everyone leaves it */
  private boolean isTransient = false;

  /*-----------------------------------------------------------*\
  |*				 Constructor				*|
  \*-----------------------------------------------------------*/

  /**
   * Creates a new ClientGroup with the given address, name, and "closed state".
   * 
   * @param connection
   *          the connection for this group
   * @param id
   *          the address of the new group
   * @param nm
   *          the name of the new group
   * @param closeOnEmpty
   *          if this parameter is true then groups will close when the last
   *          member leaves
   */
  ClientGroup(Connection connection, short id, String nm, boolean closeOnEmpty)
  {
    super(connection, ControlProtocol.GROUP_SCOPE, id);

    grp = id;
    name = nm;
    isTransient = closeOnEmpty;
  }

  /*-----------------------------------------------------------*\
  |*			       Object Methods			        *|
  \*-----------------------------------------------------------*/

  /**
   * Returns the descriptive name of this object.
   */
  public String toString()
  {
    return super.toString() + " grp=" + grp + " name=" + name
      + " isTransient=" + isTransient;
  }

  /*-----------------------------------------------------------*\
  |*			     Public Methods			        *|
  \*-----------------------------------------------------------*/

  /**
   * Sets the name of this ClientGroup.
   * 
   * @param nm
   *          the groups new name.
   */
  void setName(String nm)
  {
    name = nm;
  }

  /**
   * Returns the groups address
   * 
   * @return the groups address.
   */
  public short getGroupID()
  {
    return grp;
  }

  /**
   * Returns the groups name
   * 
   * @return the groups name.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Returns the isTransient parameter for this group. If true this group will
   * close when the last member leaves.
   * 
   * @return the boolean value of isTransient
   */
  public boolean isTransient()
  {
    return isTransient;
  }

  /**
   * Returns the <CODE>ClientList</CODE> object that this <CODE>
   * ClientGroup</CODE> is associated with.
   * 
   * @return the client list for this group
   */
  public ClientList getClientList()
  {
    return getConnection().getClientList();
  }

  /**
   * Returns the current membership of this <CODE>ClientGroup</CODE> as a
   * <CODE>ClientInfo</CODE> array.
   * 
   * @return a <CODE>ClientInfo</CODE> array containing the membership of this
   *         group at the time of the call
   */
  public ClientInfo[] getMembers()
  {
    // The array is a snapshot that later adds and removes do not change; an empty group yields a
    // zero-length array.
    return members.toArray(new ClientInfo[members.size()]);
  }

  /**
   * Returns an iterator that enumerates the members of this group. The members
   * will be enumerated in arbitrary order.
   * <P>
   * 
   * Changes to the group membership take place by copying the members of the
   * group into a new set, updating the new set, and then swapping the group
   * with the new set. An iterator therefore keeps enumerating the set that was
   * current when it was created.
   * 
   * @return an iterator enumerating the members of the group
   */
  public Iterator<ClientInfo> iterator()
  {
    return members.iterator();
  }

  /**
   * Returns the number of members in this client group.
   * 
   * @return the number of clients in the group
   */
  public int size()
  {
    return members.size();
  }

  /**
   * Returns an iterator that enumerates the visible members of this group. The
   * members will be enumerated in arbitrary order. A client counts as visible
   * if it was visible when it was added to the group.
   * <P>
   * 
   * Changes to the visible set take place by copying the set, updating the
   * copy, and then swapping it in, so an iterator keeps enumerating the set
   * that was current when it was created.
   * 
   * @return an iterator enumerating the visible members of the group
   */
  public Iterator<ClientInfo> visibleIterator()
  {
    return visible.iterator();
  }

  /**
   * Returns the number of visible members in this client group.
   * 
   * @return the number of visible clients in the group
   */
  public int getVisibleSize()
  {
    return visible.size();
  }

  /**
   * Returns true if no clients are currently in the group.
   * 
   * @return true if no clients are in the group, false otherwise
   */
  public boolean isEmpty()
  {
    return members.isEmpty();
  }

  /**
   * Add a client to the group.
   * 
   * @param ci
   *          the client to be added to the group
   */
  void add(ClientInfo ci)
  {
    // A client already in the group returns here without taking the lock or touching its group id.
    if (members.contains(ci))
      return;

    Debug.lockEnter(this, "add", null, this);
    synchronized (this)
    {
      // The live sets are never changed in place. Each change builds a copy and swaps it in, so an
      // iterator already handed out keeps walking a set that no later add or remove alters.
      HashSet<ClientInfo> copy = new HashSet<ClientInfo>(members);
      copy.add(ci);

      // The client is pointed at this group before the new member set is published.
      if (ci.getGroupID() != grp)
        ci.setGroupID(grp);

      // members is swapped before visible, so for a moment a new visible client can be counted by
      // size() but not yet by getVisibleSize().
      members = copy;

      // Visibility is sampled once, here. A client that is not visible now stays out of the
      // visible set even if it becomes visible later.
      if (ci.isVisible())
      {
        copy = new HashSet<ClientInfo>(visible);
        copy.add(ci);

        visible = copy;
      }
    }

    Debug.lockLeave(this, "add", null, this);
  }

  /**
   * Remove a client from the group.
   * 
   * @param ci
   *          the client to be removed from the group
   */
  void remove(ClientInfo ci)
  {
    Debug.lockEnter(this, "remove", null, this);
    synchronized (this)
    {
      HashSet<ClientInfo> copy = new HashSet<ClientInfo>(members);

      // When the client was not a member, nothing changes, not even its group id.
      if (copy.remove(ci))
      {
        // The client's group id is cleared only if it still names this group; an id already
        // pointing at another group is left as it is.
        if (ci.getGroupID() == grp)
          ci.setGroupID((short) -32767);

        members = copy;
        copy = new HashSet<ClientInfo>(visible);

        // visible is only replaced when the client was in it, so removing an invisible client
        // leaves that set untouched.
        if (copy.remove(ci))
          visible = copy;
      }
    }

    Debug.lockLeave(this, "remove", null, this);
  }
}
