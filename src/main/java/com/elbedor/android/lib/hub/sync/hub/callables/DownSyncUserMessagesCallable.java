package com.elbedor.android.lib.hub.sync.hub.callables;

import android.content.ContentValues;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.google.gson.JsonObject;

/** Stores the Discover messages the hub delivered to the user, with the user's state of each; a message's id is the hub's. */
public class DownSyncUserMessagesCallable extends HubSyncCallable
{
	public DownSyncUserMessagesCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		download("usermessages");
		return null;
	}

	@Override
	void store(final JsonObject item)
	{
		// The item's id keys both rows; for example, id 5 gives UserMessages _id 5 and Messages
		// _id 5 with hubId 5.
		final Long id = getLong(item, "id");
		// the user's state first: a message that Discover shows has it, and Discover writes it (seen) when it had none
		final ContentValues state = toValues(item, "seenOn", "liked", "deliveryTrigger", "deleted");
		state.put("_id", id);
		upsert(HubContract.UserMessages.getContentUri(), findId(HubContract.UserMessages.getContentUri(), "_id=?", id), state);
		// The message's own fields come from the nested "message" object.
		final ContentValues message = toValues(item.getAsJsonObject("message"), "type", "title", "subTitle", "title_en", "url",
				"bgImageUrl", "uniqueIds", "tagIds");
		message.put("_id", id);
		message.put("hubId", id);
		upsert(HubContract.Messages.getContentUri(), findId(HubContract.Messages.getContentUri(), "_id=?", id), message);
	}
}
