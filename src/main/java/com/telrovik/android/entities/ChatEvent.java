/*
 * Records one chat event with its type, sender, optional display name, text and time, plus a new
 * flag. The constructors URL-decode the sender, and also the text for every type but outgoing
 * messages. IsNew is true from creation until SetOld is called.
 */
package com.telrovik.android.entities;

import com.telrovik.android.utils.UrlEncoder;

public class ChatEvent
{
    //members
    private ChatEventType eventType;
    private String from;
    private String fullName;
    private String info;
    private long timestamp;
    private boolean dirty;

    //constructor
    public ChatEvent(ChatEventType  i_type, String i_from, String i_info, long i_time)
    {
        // Defaults are set first and then overwritten below; fullName stays "" when the
        // four-argument constructor is used.
        this.eventType = ChatEventType.UNKOWN;
        this.from = "";
        this.fullName = "";
        this.info = "";
        this.timestamp = 0;
        this.dirty = false;

        this.eventType = i_type;
        this.from = UrlEncoder.Decode(i_from);
        this.timestamp = i_time;

        // outgoing messages are kept as is, all others are decoded
        if (i_type == ChatEventType.OUTGOING_MESSAGE)
        {
            this.info = i_info;
        }
        else
        {
            this.info = UrlEncoder.Decode(i_info);
        }

        this.dirty = true;
    }

    public ChatEvent(ChatEventType  i_type, String i_from, String i_fullName, String i_info, long i_time)
    {
        this(i_type, i_from, i_info, i_time);
        this.fullName = i_fullName;
    }

    //getters
    public ChatEventType  GetType()
    {
        return this.eventType;
    }

    /**
     * Uses the display name when it is non-empty, and otherwise the decoded sender id.
     */
    public String GetSender()
    {
        return ((this.fullName != null) && (this.fullName.length() > 0)) ? this.fullName : this.from;
    }

    public String getInfo()
	{
		return info;
	}

	public long getTime()
    {
        return this.timestamp;
    }

    /**
     * Only outgoing messages count as sent by the local user.
     */
    public boolean isSelf()
    {
        return (this.eventType == ChatEventType.OUTGOING_MESSAGE) ;
    }

    //old/new marks
    public void SetOld()
    {
        this.dirty = false;
    }
    
    public boolean IsNew()
    {
        return this.dirty;
    }
}
