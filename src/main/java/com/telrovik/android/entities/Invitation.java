/*
 * Holds one incoming authorization request: its id, the buddy's name and display name, and the
 * request text. The display name and text are decoded with UrlEncoder.UTF8Decode, and a blank
 * display name falls back to the buddy name. The dirty flag is set once
 * InvitationList.getInvitation hands the request out.
 */
package com.telrovik.android.entities;

import com.telrovik.android.utils.UrlEncoder;

public class Invitation
{

    private String id;
    private String buddyName;
    private String buddyFullName;
    private String message;
    private boolean dirty;

    

    public Invitation(String i_authId, String i_buddyName, String i_buddyFullName, String i_authTxt)
    {
        id = i_authId;
        buddyName = i_buddyName;
        buddyFullName = UrlEncoder.UTF8Decode(i_buddyFullName).trim();
        message = UrlEncoder.UTF8Decode(i_authTxt);
        dirty = false;
        
        if (buddyFullName == null || buddyFullName.length() == 0 || buddyFullName == " ")
        {
        	buddyFullName = buddyName;
        }
    }

    public String getId()
    {
        return id;
    }

    public String getBuddyName()
    {
        return buddyName;
    }

    public String GetBuddyFullName()
    {
        return buddyFullName;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void setDirty()
    {
        dirty = true;
    }

    @Override
    public String toString()
    {
        return "Request(" + buddyName + " dirty=" + dirty + ")";
    }
}
