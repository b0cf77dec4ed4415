/*
 * Queues authorization requests in arrival order and hands each out once. AddRequest skips
 * requests with an empty or already queued id; getInvitation returns the oldest request not yet
 * handed out and marks it dirty, and a dirty entry stays until RemoveRequest drops it by id. The
 * Vector is the lock for every method except ClearList.
 */
package com.telrovik.android.entities;

import com.telrovik.android.utils.TokenizingUtils;

import java.util.Vector;

public class InvitationList
{

    private Vector m_requests = new Vector();

    public InvitationList()
    {
    }

    public boolean HasAuthorizationRequests()
    {
        synchronized (m_requests)
        {
            for (int i = 0; i < m_requests.size(); i++)
            {
                Invitation currEntry = (Invitation) m_requests.elementAt(i);
                if (!currEntry.isDirty())
                {
                    return true;
                }
            }
            return false;
        }
    }

    public Invitation getInvitation()
    {
        synchronized (m_requests)
        {
            // HasAuthorizationRequests takes the same lock again, which Java allows for the thread
            // already holding it.
            if (HasAuthorizationRequests())
            {
                for (int i = 0; i < m_requests.size(); i++)
                {
                    Invitation currEntry = (Invitation) m_requests.elementAt(i);
                    if (!currEntry.isDirty())
                    {
                        currEntry.setDirty();
                        return currEntry;
                    }
                }
                return null;
            }
            return null;
        }
    }

    public void AddRequest(String i_authId, String i_buddyName, String i_buddyFullName, String i_authText)
    {
        if (i_authId == null || i_authId.length() == 0)
        {
            return;
        }
        synchronized (m_requests)
        {

            for (int i = 0; i < m_requests.size(); i++)
            {
                Invitation currEntry = (Invitation) m_requests.elementAt(i);
                // A repeated id is dropped, so the first request's name and text are kept.
                if (TokenizingUtils.safeCompareTo(currEntry.getId(), i_authId) == 0)
                {
                    return;
                }
            }

            m_requests.addElement(new Invitation(i_authId, i_buddyName, i_buddyFullName, i_authText));
        }
    }

    public void RemoveRequest(Invitation i_entryToRemove)
    {
        synchronized (m_requests)
        {

            for (int i = 0; i < m_requests.size(); i++)
            {
                Invitation currEntry = (Invitation) m_requests.elementAt(i);
                // Matched by id, not identity, so a separately built Invitation with the same id
                // removes the queued one.
                if (TokenizingUtils.safeCompareTo(currEntry.getId(), i_entryToRemove.getId()) == 0)
                {
                    m_requests.removeElementAt(i);
                    break;
                }
            }
        }
    }

    public void ClearList()
    {
        m_requests.removeAllElements();
    }
}
