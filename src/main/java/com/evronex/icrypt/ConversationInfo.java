/*
 * Shows the members of one conversation and lets the owner add or remove them, or lets anyone
 * leave it. onCreate loads the conversation by the "conversation_id" extra, looks up a Contact for
 * each participant name into the members map, and then copies that map into the ListData adapter.
 * Every membership change edits the local Conversation record and the members map first, then
 * rebuilds or trims the adapter, and then queues a matching server call on CommunicationManager.
 * The add-contact context menu and the per-row trash icons are only wired up when the conversation
 * says the current user is its owner.
 */
package com.evronex.icrypt;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evronex.common.CommunicationManager;
import com.evronex.common.DBManager;
import com.evronex.models.Contact;
import com.evronex.models.Conversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ConversationInfo extends iCryptActivity
{
	/**
	 * Keyed by user name, so adding a name that is already present replaces its Contact instead of
	 * adding a second entry. This is the source that assignConversationMembersToList copies into
	 * the adapter.
	 */
	private Map<String, Contact> members = new TreeMap<String, Contact>();
	private boolean isOwner;
	private Button leaveConversation;
	private ImageButton addContact;
	private ImageView back;
	private ListData data = new ListData();
	private String conversationId;
	private int conversationRecordId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.conversation_info);
	    
	    // Assumes the launching intent has extras holding a conversation that Conversation.get can
	    // find, since its record id and owner flag are read straight away.
	    conversationId = getIntent().getExtras().getString("conversation_id");
	    Conversation c = Conversation.get(conversationId);
	    conversationRecordId = c.getRecordId();
	    isOwner = c.getIsOwner();
	    
	    for (String username : c.getParticipants())
	    {
	    	members.put(username, DBManager.INSTANCE().getContactDataByName(username));
	    }
	    
	    back = (ImageView)findViewById(R.id.conversation_back_arrow);
	    back.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
	    });
	    
	    addContact = (ImageButton)findViewById(R.id.btn_add_contact);
	    // Non-owners get no context menu and a hidden button, so the add flow below can only start
	    // for owners.
	    if (isOwner)
	    {
	    	registerForContextMenu(addContact);
	    	addContact.setOnClickListener(new View.OnClickListener()
	    	{
				@Override
				public void onClick(View v)
				{
					addContact.showContextMenu();					
				}
	    	});
	    }
	    else
	    {
	    	addContact.setVisibility(View.INVISIBLE);
	    }
	    
	    leaveConversation = (Button)findViewById(R.id.buttonLeaveConversation);
	    leaveConversation.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				// Fetched again at click time rather than reusing the one from onCreate; a null
				// result skips the local delete but still sends the leave call to the server.
				Conversation c = Conversation.get(conversationId);
				if (c != null)
				{
					c.delete();
				}
				
				CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("LeaveConversation")
				{
					@Override
					public boolean call(CommunicationManager.Client client)
					{
						client.leaveConversation(conversationId, this);
						return true;
					}
				});
				// Finishing right after queueing means the screen closes without waiting for the
				// server's reply.
				ConversationInfo.this.finish();		
			}
	    });
	    

	    ListView list = (ListView)findViewById(R.id.list);
	    list.setAdapter(data);
	    assignConversationMembersToList();
	}
	
	/**
	 * Rebuilds the adapter from the members map in full; done() then sorts by Contact's natural
	 * order and refreshes the list, so row order does not depend on map order.
	 */
	private void assignConversationMembersToList()
	{
		data.clear();
		
		for (Contact c : members.values())
		{
			data.add(c);
		}
		
		data.done();
	}
	
	/**
	 * Filled each time the context menu opens; the menu item ids are indexes into this list.
	 */
	private List<Contact> addContactNames;
	
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // Starts from every stored contact keyed by user name, then drops current members, so the
        // menu only offers people not yet in the conversation.
        Map<String, Contact> allContacts = new HashMap<String, Contact>();
        for (Contact c : DBManager.INSTANCE().getContactsData())
        {
        	allContacts.put(c.getUserName(), c);
        }
        
        for (String name : members.keySet())
        {
        	allContacts.remove(name);
        }
        
        addContactNames = new ArrayList<Contact>();
        for (Contact c : allContacts.values())
        {
        	addContactNames.add(c);
        }
        
        // Sorting fixes the index order before ids are assigned. For example, with contacts A, B
        // and C and member B, the list is [A, C], the items get ids 0 and 1, and picking id 1 adds
        // C.
        Collections.sort(addContactNames);

        menu.setHeaderTitle("Select contact to add");
        for (int i = 0; i != addContactNames.size(); i++)
        {
        	menu.add(0, i, 0, addContactNames.get(i).getDisplayName());
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	// The item id is the position given in onCreateContextMenu, so this lookup relies on
    	// addContactNames not having changed since the menu was built.
    	final Contact add = addContactNames.get(item.getItemId());
    	
		// Updates the stored conversation before the UI and the server call, so the local record
		// shows the new member even before the server replies.
		Conversation.updateConversationAndMembers(conversationId, false, add.getUserName());		

		members.put(add.getUserName(), add);
		assignConversationMembersToList();    	
    	CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("AddUserToConversation")
		{
			@Override
			public boolean call(CommunicationManager.Client client)
			{
				// Sends the contact id here, while removal further down sends the user name.
				client.addToConversation(conversationId, new String[]{add.getContactId()}, this);
				return true;
			}
    	});
    	
    	return true;
    }

	/**
	 * Adapter backed by its own list; callers change it with add, remove and clear and must call
	 * done() afterwards to sort it and redraw the list.
	 */
	private class ListData extends BaseAdapter
	{
		private List<Contact> list = new ArrayList<Contact>();
		
		public void add(Contact c)
		{
			list.add(c);
		}

		public void remove(Contact c)
		{
			list.remove(c);
		}

		public void clear()
		{
			list.clear();
		}
		
		public void done()
		{
			Collections.sort(list);
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return list.size();
		}
	
		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}
	
		@Override
		public long getItemId(int position)
		{
			// Row ids are just positions, so they are not stable across the re-sorting that done()
			// performs.
			return (position);
		}
	
		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			// Reuses a recycled row when one is given; every field below is set again, so no
			// leftover state from another contact stays visible.
			if(v == null)
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		v = vi.inflate(R.layout.conversation_info_item, null); 
			}
	    	
	    	Contact c = (Contact)getItem(position);
	        v.setTag(c);
	        TextView name = (TextView)v.findViewById(R.id.user_name);      
	        name.setText(c.getDisplayName());
	
	        ImageView avatar = (ImageView)v.findViewById(R.id.contact_image_view);
	        avatar.setImageBitmap(c.getAvatar());
	
	        ImageView blocked = (ImageView)v.findViewById(R.id.no);
	        blocked.setVisibility(c.getBlocked() ? View.VISIBLE : View.INVISIBLE);
	
	        // Final copy so the trash listener below removes the contact bound in this call, even
	        // on a recycled row.
	        final Contact contact = c;	       

	        ImageView trashcan = (ImageView)v.findViewById(R.id.remove_contact);
	        
	        if (isOwner)
	        {
	        	trashcan.setVisibility(View.VISIBLE);
	        	// A new listener is attached on every bind, replacing the one from the row's
	        	// previous contact.
	        	trashcan.setOnClickListener(new View.OnClickListener()
	        	{
	        		@Override
	        		public void onClick(View v)
	        		{
	        			Conversation c = Conversation.get(conversationId);
	        			if (c != null)
	        			{
		        			c.removeParticipant(contact.getUserName());
	        			}

	        			// Removes from the members map as well as the adapter so a later rebuild
	        			// or context menu does not bring the contact back.
	        			members.remove(contact.getUserName());        			
	        			
	        			runOnUiThread(new Runnable()
            			{
	        				@Override
							public void run()
	        				{
	        					data.remove(contact);
	        					data.done();
	        				}
	        			});
	        			
	        			CommunicationManager.INSTANCE().addCall(new CommunicationManager.CallData("RemoveFromConversation")
	        			{
							@Override
							public boolean call(CommunicationManager.Client client)
							{
								client.removeFromConversation(conversationId, new String[]{contact.getUserName()}, this);
								return true;
							}		        				
	        			});	        			
	        		}
	        	});	        	
	        }
	        else
	        {
	        	trashcan.setVisibility(View.INVISIBLE);
	        }        
	        
	        // Online members get full-opacity avatars and colored names; offline ones are grayed
	        // and drawn at half alpha.
	        if (DBManager.INSTANCE().isContactOnline(c.getUserName()))
	        {
	        	name.setTextColor(Color.parseColor("#3399DB"));
	            avatar.setAlpha(1.0f);
	        }
	        else
	        {
	        	name.setTextColor(Color.parseColor("#636262"));
	            avatar.setAlpha(0.5f);
	        }
	
			return v;
		}
    }
}
