/*
 * Downloads the Discover tags ("tags") and upserts each one into the tags table.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import android.content.ContentValues;

import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.sync.SyncContext;
import com.google.gson.JsonObject;

/** Stores the Discover tags that changed on the hub; a tag's id is the hub's. */
public class DownSyncTagsCallable extends HubSyncCallable
{
	public DownSyncTagsCallable(final SyncContext syncContext)
	{
		super(syncContext);
	}

	@Override
	public Void call() throws Exception
	{
		download("tags");
		return null;
	}

	@Override
	void store(final JsonObject item)
	{
		final ContentValues values = toValues(item, "type", "name_en", "name_de", "name_fr", "name_es", "name_it", "imageId", "mapId", "deleted");
		// The local _id is set to the hub id and the row is looked up by _id, so a tag has the
		// same id on every device and later items update that row; hubId repeats the same value.
		values.put("_id", getLong(item, "id"));
		values.put("hubId", getLong(item, "id"));
		upsert(HubContract.Tags.getContentUri(), findId(HubContract.Tags.getContentUri(), "_id=?", getLong(item, "id")), values);
	}
}
