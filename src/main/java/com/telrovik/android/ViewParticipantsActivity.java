/*
 * Lists the participants of one chat room, chosen by the "roomId" intent extra. onCreate only
 * styles the list view, and the lookup happens in onResume, so the room and its members are read
 * from the data model again each time the screen comes back. refreshListView then either creates a
 * BuddyListAdapter or hands the new member list to the existing one.
 */
package com.telrovik.android;

import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telrovik.android.entities.Buddy;
import com.telrovik.android.entities.BuddyList;
import com.telrovik.android.entities.ChatRoom;
import com.telrovik.android.ui.views.buddies.BuddyListAdapter;

import java.util.List;

public class ViewParticipantsActivity extends TelroVikActivity
{
	private ListView list;
	private ChatRoom chatRoom;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		this.setContentView(R.layout.view_participants_screen);

		this.list = (ListView)this.findViewById(R.id.participant_list);
	    this.list.setSelector(R.drawable.contacts_background);
	    this.list.setDivider(this.getResources().getDrawable(R.drawable.contact_list_separator));
	    // With height 0 the divider drawable takes no space between rows.
	    this.list.setDividerHeight(0);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		String roomId = this.getIntent().getStringExtra("roomId");
		if(roomId == null)
		{
			// Only logged; the lookup below still runs with a null id.
			error("ViewParticipants called with roomId null", null);
		}
		
		this.chatRoom = this.getDataModel().findChatRoomById(roomId);
		
		if(this.chatRoom == null)
		{
			error("Failed to find room id " + roomId, null);
			// refreshListView is still called below but does nothing while chatRoom is null, so
			// the list keeps whatever it showed before.
			this.showErrorMessage("Failed to show participant of the selected chat");
		}
		
		this.refreshListView();
	}
	
	private void refreshListView()
    {
        try
        {
        	if(this.chatRoom != null)
        	{
	            BuddyList modifiedList = this.chatRoom.getParticipants();
	            List<Buddy> contacts = modifiedList.getMembers();
	
	            // An empty room hides the list with INVISIBLE, which keeps its space in the
	            // layout.
	            boolean hasContacts = contacts.size() > 0;
	            this.list.setVisibility(hasContacts ? View.VISIBLE : View.INVISIBLE);
	
	            this.debug("Refreshing participants list " + contacts.size());
	
	            ListAdapter current = this.list.getAdapter();
	
	            // On later resumes the existing adapter only gets a new model; the first pass
	            // creates the adapter.
	            if(current instanceof BuddyListAdapter)
	            {
	                BuddyListAdapter adapter = (BuddyListAdapter) current;
	                adapter.setModel(contacts);
	            }
	            else
	            {
	            	BuddyListAdapter adapter = new BuddyListAdapter(this, contacts, false);
	                this.list.setAdapter(adapter);
	            }
	
	        	this.list.requestFocus();
        	}
        }
        catch(Exception e)
        {
            this.error("Failed to refresh participant list", e);
        }
    }
}
