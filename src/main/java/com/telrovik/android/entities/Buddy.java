/*
 * Holds one contact: Skype name, id, display name, status, and dirty and cached flags, plus the
 * DEFAULT_ORDER comparator that BuddyList uses to stay sorted. Only the four-argument constructor
 * applies the display-name fallback and sets dirty; the other constructors leave the fields at
 * their defaults, with status null and dirty false.
 */
package com.telrovik.android.entities;

import com.telrovik.android.utils.TokenizingUtils;

import java.util.Comparator;

/**
 * Encapsulate buddy information
 */
public class Buddy
{
    private String name; //This is the skype name
    private String id;
    private String fullName;
    private SkypeStatus status;
    /**
     * Set true by the four-argument constructor and changed afterwards only through setDirty.
     */
    private boolean dirty;
    /**
     * Set through MarkCached, which BuddyList.MarkListCached calls for every member, and cleared
     * by MarkListUncached.
     */
    private boolean cached;
    
    /**
     * buddies are ordered first by their sort status (online-like statuses
     * map to ONLINE, invisible and pending map to OFFLINE),
     * then alphabetically by full name
     */
    public static class BuddyComparator implements Comparator<Buddy>
	{
	    @Override
	    public int compare(Buddy o1, Buddy o2)
	    {
	        String buddy1Name = o1.getFullName();
	        SkypeStatus buddy1Status = o1.getStatus();
	        SkypeStatus buddy1SortStatus = getBuddySortStatus(buddy1Status);

	        String buddy2Name = o2.getFullName();
	        SkypeStatus buddy2Status = o2.getStatus();
	        SkypeStatus buddy2SortStatus = getBuddySortStatus(buddy2Status);

	        // Groups are ordered by the declaration order of SkypeStatus values, and within a
	        // group full names are compared with safeCompareTo. Example: an AWAY buddy and an
	        // ONLINE buddy both map to ONLINE and are then ordered by name.
	        return (buddy1SortStatus != buddy2SortStatus) 
	                ? buddy1SortStatus.ordinal() - buddy2SortStatus.ordinal() 
		    	    : TokenizingUtils.safeCompareTo(buddy1Name, buddy2Name); 
	    }
	    
	    private SkypeStatus getBuddySortStatus(SkypeStatus i_status)
	    {
	    	SkypeStatus retVal = null;
	    	
	    	// Switching on a null status throws NullPointerException, so every compared buddy
	    	// needs a status. Statuses not listed, such as ONLINE or OFFLINE, map to themselves.
	    	switch(i_status)
	    	{
			case INVISIBLE	:  
			{
				retVal = SkypeStatus.OFFLINE;
				break;
			}
			
			case DO_NOT_DISTURB :	
			{
				retVal = SkypeStatus.ONLINE;
				break;
			}
			
			case NOT_AVAILABLE :	  
			{
				retVal = SkypeStatus.ONLINE;
				break;
			}
			
			case AWAY :	
			{
				retVal = SkypeStatus.ONLINE;
				break;
			}
			
			case SKYPEME : 	
			{
				retVal = SkypeStatus.ONLINE;
				break;
			}
			
			case PENDING :		
			{
				retVal = SkypeStatus.OFFLINE;
				break;
			}
													
			default 	:		
			{
				retVal = i_status;
				break;
			}
	    	}
	    	
	    	return retVal;
	    }
	} 
    
    /**
     * One shared comparator, with no state, that BuddyList.addBuddy uses after every insertion.
     */
    public static final Comparator<Buddy> DEFAULT_ORDER = new BuddyComparator();

    public Buddy()
    {
    }

    public Buddy(String i_skypeName)
    {
        this.name = i_skypeName;
    }

    public Buddy(String i_buddyName, String i_fullName, String i_buddyId, SkypeStatus i_status)
    {
        this.name = i_buddyName;
        this.id  = i_buddyId;
        this.fullName = i_fullName;
        this.status = i_status;

        // A missing, empty or single-space full name falls back to the Skype name, so in those
        // cases the display name is the Skype name.
        if((this.fullName == null) || (this.fullName.length() == 0) || (" ".equals(this.fullName)))
        {
            this.fullName = this.name;
        }

        this.dirty = true;
        this.cached = false;
    }

    public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	public SkypeStatus getStatus()
	{
		return status;
	}

	public void setStatus(SkypeStatus i_status)
	{
		this.status = i_status;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	public boolean isCached()
	{
		return cached;
	}

	public void setCached(boolean cached)
	{
		this.cached = cached;
	}

	public void MarkCached()
    {
        this.setCached(true);
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
