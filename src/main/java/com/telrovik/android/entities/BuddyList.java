/*
 * Keeps buddies in an ArrayList that addBuddy sorts again by Buddy.DEFAULT_ORDER after every
 * insertion. The class offers lookup by name, full name or status, filtered copies for the contact
 * view, and a bulk status change when the list is cached. Copies from Clone, FilterList and
 * PopulateList hold the same Buddy objects, so a status change made through one list shows in the
 * others. RemoveBuddy is the only synchronized method; Clone and PopulateList lock the list for
 * their loops, and the rest take no lock.
 */
package com.telrovik.android.entities;

import com.telrovik.android.ui.views.buddies.ContactsFilterType;
import com.telrovik.android.utils.TokenizingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encapsulate a list of buddies
 */
public class BuddyList
{
    //inner members
    private List<Buddy> list = new ArrayList<Buddy>();

    public int size()
    {
        return list.size();
    }

    public Buddy get(int i_index)
    {
        return list.get(i_index);
    }

    /**
     * Sorting on every add keeps the list ordered after each step, but building a list of n
     * buddies costs n full sorts.
     */
    public void addBuddy(Buddy i_newBuddy)
    {
        list.add(i_newBuddy);
        Collections.sort(list, Buddy.DEFAULT_ORDER);
    }

    /**
     * Removes only the first buddy whose name matches; a null or empty name returns false without
     * scanning.
     */
    public synchronized boolean RemoveBuddy(String i_buddyName)
    {
        //run over list and find buddy by name
    	if((i_buddyName == null) || (i_buddyName.length() == 0))
        {
            return false;
        }

        for(int i = 0; i < list.size(); i++)
        {
            Buddy l_currBuddy = list.get(i);
            if(TokenizingUtils.safeCompareTo(l_currBuddy.getName(), i_buddyName) == 0)
            {
                list.remove(i);
                return true;
            }
        }

        return false;
    }

    /**
     * New list, same Buddy objects, sorted again as each one is added.
     */
    public BuddyList Clone()
	{
        BuddyList retVal = new BuddyList();

		synchronized(this)
		{
            for (int i = 0; i < this.list.size(); i++)
            {
                Buddy currBuddy = this.list.get(i);
                retVal.addBuddy(currBuddy);
            }
		}

        return retVal;
	}
    
	/**
	 * Returns a new sorted list of the buddies that pass ShouldShow for i_filter. When i_prefix is
	 * non-empty, a buddy must also match it, ignoring case, at the start of the Skype name, the
	 * start of the full name, or the start of any later word in the full name.
	 */
	public BuddyList FilterList(ContactsFilterType i_filter, String i_prefix)
	{
        BuddyList retVal = new BuddyList();

        for(int i = 0; i < this.size(); i++)
        {
            Buddy currBuddy = this.get(i);
            if (this.ShouldShow(i_filter, currBuddy.getStatus()))
            {
                if (i_prefix == null || i_prefix.length() == 0)
                {
                    retVal.addBuddy(currBuddy);
                }
                else
                {
                    String prefix = i_prefix.toLowerCase();
                    String currName = currBuddy.getName().toLowerCase();
                    String currFullName = currBuddy.getFullName().toLowerCase();

                    // Example: prefix "Sm" with full name "Ann Smith" searches "ann smith" for "
                    // sm", finds it at index 3 and keeps the buddy.
                    if (currName.startsWith(prefix) || (currFullName.startsWith(prefix)) || ((TokenizingUtils.SafeIndexOf(currFullName, " " + prefix) > 0)))
                    {
                        retVal.addBuddy(currBuddy);
                    }
                }
            }
        }

        return retVal;
	}
    
    /**
     * Unknown filter values, null included, give false. VIEW_ONLINE accepts the five statuses
     * below, VIEW_SKYPEOUT accepts only SKYPEPHONE, and VIEW_ALL_WITHOUT_SKYPEOUT accepts every
     * status except SKYPEPHONE.
     */
    private boolean ShouldShow(ContactsFilterType i_filter, SkypeStatus i_status)
    {
        boolean retVal = false;
        if (i_filter == ContactsFilterType.VIEW_ALL)
        {
            retVal = true;
        }
        else if (i_filter == ContactsFilterType.VIEW_ONLINE)
        {
            switch(i_status)
            {
	            case  ONLINE        : 
	            case  NOT_AVAILABLE :
	            case  DO_NOT_DISTURB: 
	            case  SKYPEME       :
	            case  AWAY          :     
	            	retVal = true;
	                break;	            		            	
	            	
				default:
					retVal = false;
					break;	            			             
			}
        }
        else if (i_filter == ContactsFilterType.VIEW_SKYPEOUT)
        {
            retVal = (SkypeStatus.SKYPEPHONE == i_status);
        }
        else if (i_filter == ContactsFilterType.VIEW_ALL_WITHOUT_SKYPEOUT)
        {
            retVal = (SkypeStatus.SKYPEPHONE != i_status);
        }

        return retVal;
    }
    
    
    /**
     * Returns the internal list itself, so callers see the sorted order and any change they make
     * alters this BuddyList.
     */
    public List<Buddy> getMembers()
	{
		return list;
	}

	/**
	 * Copies into the internal list without sorting, so the order is that of members until the
	 * next addBuddy.
	 */
	public void setMembers(List<Buddy> members)
	{
		this.list.clear();
		this.list.addAll(members);
	}
    
    public void ClearList()
	{
        this.list.clear();
	}

	/**
	 * Clears this list and then adds each buddy of i_list; only this list is locked while i_list
	 * is read.
	 */
	public void PopulateList(BuddyList i_list)
	{
        synchronized(this)
		{
            this.ClearList();

			for (int i = 0; i < i_list.size(); i++)
			{
				Buddy currBuddy = i_list.get(i);
				this.addBuddy(currBuddy);
			}
		}
	}
	
	/**
	 * Marks every buddy cached and downgrades its status: PENDING is kept, SKYPEPHONE and
	 * OFFLINEPHONE become OFFLINEPHONE, and anything else becomes OFFLINE. The list is not sorted
	 * again after these changes.
	 */
	public void MarkListCached()
    {
        for (int i = 0; i < this.list.size(); i++)
        {
            Buddy currBuddy = this.list.get(i);
            currBuddy.MarkCached();

            if (SkypeStatus.PENDING != currBuddy.getStatus())
            {
                if (currBuddy.getStatus() == SkypeStatus.SKYPEPHONE ||
                    currBuddy.getStatus() == SkypeStatus.OFFLINEPHONE)
                {
                    currBuddy.setStatus(SkypeStatus.OFFLINEPHONE);
                }
                else
                {
                    currBuddy.setStatus(SkypeStatus.OFFLINE);
                }
            }
        }
    }
    
    public void MarkListUncached()
    {
        for (int i = 0; i < this.list.size(); i++)
        {
            Buddy currBuddy = this.list.get(i);
            currBuddy.setCached(false);
        }
    }

    
    /**
     * The stored name is lower-cased before the comparison, but i_buddyName is used as given; the
     * scan stops at the first null entry and returns false for any buddy after it.
     */
    public boolean FindBuddy(String i_buddyName)
    {
        boolean retVal = false;
        if(i_buddyName != null)
        {
            for(int i = 0; i < this.list.size(); i++)
            {
                Buddy l_currBuddy = this.list.get(i);

                if(l_currBuddy != null)
                {
                    String currBuddy = l_currBuddy.getName().toLowerCase();

                    if(TokenizingUtils.safeCompareTo(currBuddy, i_buddyName) == 0)
                    {
                        retVal = true;
                        break;
                    }
                }
                else
                {
                    break;
                }
            }
        }

        return retVal;
    }
    
    /**
     * True on the first buddy whose status is the given enum value; like FindBuddy, the scan stops
     * at the first null entry.
     */
    public boolean FindBuddyByStatus(SkypeStatus i_status)
    {
        boolean retVal = false;

        for(int i = 0; i < this.list.size(); i++)
        {
            Buddy l_currBuddy = this.list.get(i);

            if(l_currBuddy != null)
            {
                if(i_status == l_currBuddy.getStatus())
                {
                    retVal = true;
                    break;
                }
            }
            else
            {
                break;
            }
        }

        return retVal;
    }
    
    /**
     * Returns the first buddy whose Skype name compares equal through safeCompareTo, or null if
     * none does.
     */
    public Buddy GetBuddy(String i_buddyName)
    {
        Buddy retVal = null;

        for (int i = 0; i < list.size(); i++)
        {
            Buddy l_currBuddy = list.get(i);
            if (TokenizingUtils.safeCompareTo(l_currBuddy.getName(), i_buddyName) == 0)
            {
                retVal = l_currBuddy;
                break;
            }
        }

        return retVal;
    }

    /**
     * A null full name returns null without scanning.
     */
    public Buddy GetBuddyWithFullName(String i_buddyFullName)
    {
        Buddy retVal = null;

        if(i_buddyFullName != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                Buddy l_currBuddy = list.get(i);
                if (TokenizingUtils.safeCompareTo(l_currBuddy.getFullName(), i_buddyFullName) == 0)
                {
                    retVal = l_currBuddy;
                    break;
                }
            }
        }

        return retVal;
    }

    public Buddy GetBuddyByStatus(SkypeStatus i_status)
    {
        Buddy retVal = null;

        for (int i = 0; i < list.size(); i++)
        {
            Buddy l_currBuddy = list.get(i);
            if (i_status == l_currBuddy.getStatus())
            {
                retVal = l_currBuddy;
                break;
            }
        }

        return retVal;
    }
}
