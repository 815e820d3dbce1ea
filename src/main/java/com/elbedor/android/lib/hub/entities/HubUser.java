package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.elbedor.android.lib.hub.database.HubContract;
import com.google.gson.annotations.Expose;

import java.util.Date;

/** A hub user: the signed-in user (HubContract's users), or one the hub names, e.g. beside an image. */
public class HubUser {

	public enum AuthenticationStatus {
		ANONYMOUS, REGISTERED_AUTHENTICATION_PENDING, REGISTERED_AUTHENTICATED
	}

	@Expose
	String name;
	@Expose
	String email;
	@Expose
	AuthenticationStatus authenticationStatus;
	@Expose
	String picUrlPreview;
	@Expose
	boolean emailUser;
	@Expose
	boolean facebookUser;

	/** The signed-in user, null before the hub's profile was synced. */
	public static HubUser getSelf(ContentResolver cr) {
		// Only the first undeleted row is read.
		Cursor c = cr.query(HubContract.Users.getContentUri(),
				new String[] { "name", "email", "authenticationStatus", "picUrlPreview", "emailUser", "facebookUser" },
				"deleted=0", null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			HubUser user = new HubUser();
			user.name = c.getString(0);
			user.email = c.getString(1);
			// A stored name outside AuthenticationStatus throws IllegalArgumentException.
			user.authenticationStatus = c.isNull(2) ? null : AuthenticationStatus.valueOf(c.getString(2));
			user.picUrlPreview = c.getString(3);
			// Booleans are stored as 1 and 0, as toContentValues writes them.
			user.emailUser = c.getInt(4) == 1;
			user.facebookUser = c.getInt(5) == 1;
			return user;
		} finally {
			c.close();
		}
	}

	/** Changes a column (name, email) of the signed-in user; the next sync sends it to the hub. */
	public static void updateSelf(ContentResolver cr, String column, String value) {
		ContentValues cv = new ContentValues();
		// column is used as the column name as given, so it must be a users column.
		cv.put(column, value);
		cv.put("modifyDate", new Date().getTime());
		// Changes every undeleted row. Before the profile is synced there is no row, and nothing
		// is written.
		cr.update(HubContract.Users.getContentUri(), cv, "deleted=0", null);
	}

	/** The columns of the users row of this user. */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("email", email);
		// A null status stays null, which getSelf reads back as null.
		cv.put("authenticationStatus", authenticationStatus != null ? authenticationStatus.name() : null);
		cv.put("picUrlPreview", picUrlPreview);
		cv.put("emailUser", emailUser ? 1 : 0);
		cv.put("facebookUser", facebookUser ? 1 : 0);
		return cv;
	}

	public AuthenticationStatus getAuthenticationStatus() {
		return authenticationStatus;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getPicUrlPreview() {
		return picUrlPreview;
	}

	/** Signed up with e-mail and password. */
	public boolean isEmailUser() {
		return emailUser;
	}

	public boolean isFacebookUser() {
		return facebookUser;
	}
}
