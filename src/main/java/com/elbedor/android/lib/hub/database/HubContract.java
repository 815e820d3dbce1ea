package com.elbedor.android.lib.hub.database;

import android.content.ContentUris;
import android.net.Uri;

import com.elbedor.android.lib.CityMaps2GoApplication;
import com.elbedor.android.lib.common.helpers.DeviceHelper;

/**
 * The hub's local store: the signed-in user, places and the user's saves of them, lists and the
 * places in them, Discover messages and tags, and user properties. Each table has a URI for its
 * rows and one per row (…/table/&lt;_id&gt;); the joins that the entities read have their own.
 * Every synced table has the columns createDate, modifyDate, syncDate (ms) and deleted.
 */
public final class HubContract {

	private HubContract() {
	}

	/** The package's own authority; db.HubDescriptor's provider has "&lt;package&gt;.hub". */
	public static String getContentAuthority() {
		return CityMaps2GoApplication.get().getAppPackageName() + ".hubdata";
	}

	/**
	 * The path is appended as given and may hold several segments, e.g. "places/userplaces". It
	 * has to be a table of HubContentProvider or one of its JOINS keys.
	 */
	static Uri uri(String path) {
		return Uri.parse("content://" + getContentAuthority() + "/" + path);
	}

	public static class Users {
		public static Uri getContentUri() {
			return uri("users");
		}
	}

	public static class Lists {
		public static Uri getContentUri() {
			return uri("lists");
		}
	}

	public static class ListPlaces {
		public static Uri getContentUri() {
			return uri("listplaces");
		}

		/** listplaces joined with their lists and places. */
		public static Uri buildJoinedUri() {
			return uri("listplaces/joined");
		}
	}

	public static class UserPlaces {
		public static Uri getContentUri() {
			return uri("userplaces");
		}
	}

	public static class Places {
		public static Uri getContentUri() {
			return uri("places");
		}

		/** On buildUserPlacesUri: the places the user saved. */
		public static final String SELECTION_SAVED = "userplaces._id IS NOT NULL AND userplaces.deleted=0";

		/** places with the user's save and attributes of each (left joins: every place is there). */
		public static Uri buildUserPlacesUri() {
			return uri("places/userplaces");
		}

		/** A place with whether it is saved; read by poi.entities.Place. */
		public static class ProjectionWithUserPlaces {
			/**
			 * The last column, saved, is 0 both when there is no userplaces row and when the row
			 * is flagged deleted.
			 */
			public static final String[] projection = { "places._id", "places.uniqueId", "places.hubId", "places.type",
					"places.name", "places.name_en", "places.name_de", "places.name_fr", "places.name_es", "places.name_it",
					"places.latitude", "places.longitude", "places.locationDescription", "places.locationDescriptionGlobal",
					"places.offlineCategoryId", "places.onlineCategoryIds", "places.messageId", "places.createDate",
					"places.modifyDate", "places.syncDate", "places.deleted",
					"userplaces._id IS NOT NULL AND userplaces.deleted = 0 AS saved" };
		}

		/** ProjectionWithUserPlaces followed by the columns of UserPlaceAttributes.Projection. */
		public static class ProjectionWithUserPlacesUserPlaceAttributes {
			/**
			 * The attribute columns come after saved, so they start at index 22, the length of
			 * ProjectionWithUserPlaces.projection.
			 */
			public static final String[] projection = concat(ProjectionWithUserPlaces.projection,
					"userplaceattributes._id", "userplaceattributes.note", "userplaceattributes.createDate",
					"userplaceattributes.modifyDate", "userplaceattributes.syncDate");
		}
	}

	/** A place's note; the row's _id is the place's. No deleted column. */
	public static class UserPlaceAttributes {
		public static Uri getContentUri() {
			return uri("userplaceattributes");
		}

		public static Uri buildUri(long id) {
			return ContentUris.withAppendedId(getContentUri(), id);
		}

		public static long getId(Uri uri) {
			return ContentUris.parseId(uri);
		}

		public static class Projection {
			public static final String[] projection = { "_id", "note", "createDate", "modifyDate", "syncDate" };
		}
	}

	public static class Messages {
		public static Uri getContentUri() {
			return uri("messages");
		}

		/** messages with the user's state of each (left join). */
		public static Uri buildUserMessagesUri() {
			return uri("messages/usermessages");
		}
	}

	/** Whether and when the user saw a message, liked it, and what brought it; _id is the message's. */
	public static class UserMessages {
		public static Uri getContentUri() {
			return uri("usermessages");
		}
	}

	public static class Tags {
		public static Uri getContentUri() {
			return uri("tags");
		}

		/** tags with the user's selection of each (left join on the selections not deleted). */
		public static Uri buildUserTagsUri() {
			return uri("tags/usertags");
		}

		/** The tag's name in the user's language, else in English: for ORDER BY. */
		public static String getLocalizedNameClause() {
			// Built from the device language, e.g. "COALESCE(tags.name_de, tags.name_en)". Only
			// en, de, fr, es and it have a column in tags.
			return "COALESCE(tags.name_" + DeviceHelper.getCurrentLanguage().getLang() + ", tags.name_en)";
		}
	}

	/** The tags the user selected (tagId). */
	public static class UserTags {
		public static Uri getContentUri() {
			return uri("usertags");
		}
	}

	public static class UserProperties {
		public static Uri getContentUri() {
			return uri("userproperties");
		}
	}

	/**
	 * The head comes first, then the tail, in a new array: 22 and 5 columns give 27.
	 */
	private static String[] concat(String[] head, String... tail) {
		String[] result = new String[head.length + tail.length];
		System.arraycopy(head, 0, result, 0, head.length);
		System.arraycopy(tail, 0, result, head.length, tail.length);
		return result;
	}
}
