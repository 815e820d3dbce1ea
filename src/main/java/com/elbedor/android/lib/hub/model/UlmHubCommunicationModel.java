/*
 * Holds the static credentials appended to hub requests: an access token and an installation UUID,
 * plus a device string. initKeys loads the token and UUID from the AccessKey table, or generates
 * them and saves them there. getTokenString encodes all three values into a query string and
 * getServerString gives the base URL; initKeys has to run before getTokenString, since a null
 * value makes it return null.
 */
package com.elbedor.android.lib.hub.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elbedor.android.lib.hub.controller.ULMHubPersistController;

import java.net.URLEncoder;
import java.security.SecureRandom;

import org.mapsforge.android.maps.Logger;

public class UlmHubCommunicationModel {
    private static UlmHubCommunicationModel model;
    private static String accessToken;
    private static String installationUUID;
    private static String deviceInformation;
    private static String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.:,;-+*$";
    private static final SecureRandom RANDOM = new SecureRandom();

    private UlmHubCommunicationModel() {
    }

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls get the same
     * object.
     */
    synchronized public static UlmHubCommunicationModel getInstance() {
        if (model == null)
            model = new UlmHubCommunicationModel();

        return model;
    }


    public static String getTokenString() {
        String back = null;
        try {
            // URLEncoder throws on a null value; the catch then leaves back as null, so callers
            // get null rather than a partial query string.
            back = "?access_token=" + URLEncoder.encode(accessToken, "UTF-8") + "&installation_uuid=" + URLEncoder.encode(installationUUID, "UTF-8") + "&device=" + URLEncoder.encode(deviceInformation, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return back;
    }

    public static String getServerString() {

        return "https://api.hub.example/rest/";

    }

    public void initKeys() {
        boolean persistKeys = false;

        SQLiteDatabase db = ULMHubPersistController.getInstance().getDB();

        // Only the first row is read, so the table is treated as holding at most one key pair.
        Cursor r = db.rawQuery("select accessToken,installationUUID from AccessKey limit 1", null);

        if (r.moveToNext()) {
            if (r.isNull(r.getColumnIndex("accessToken"))) {
                accessToken = genRandStringLength(20);
                persistKeys = true;
            } else
                accessToken = r.getString(r.getColumnIndex("accessToken"));

            // An installation UUID already held in memory wins over the stored one, and a stored
            // null leads to a fresh UUID that is then saved.
            if (installationUUID == null)
                installationUUID = r.getString(r.getColumnIndex("installationUUID"));
            if (installationUUID == null) {
                installationUUID = genRandStringLength(20);
                persistKeys = true;
            }
        } else {
            // With no stored row, a new token is always generated and the keys are saved.
            accessToken = genRandStringLength(20);

            if (installationUUID == null)
                installationUUID = genRandStringLength(20);

            Logger.debug("new access keys generated, UUID: " + installationUUID);
            persistKeys = true;
        }

        // Closes the cursor before persistKeys writes to the same database.
        r.close();

        // Writes to the database only when a new token or UUID was generated.
        if (persistKeys)
            ULMHubPersistController.getInstance().persistKeys(accessToken, installationUUID);
    }

    String genRandStringLength(int len) {
        String buf = "";

        // Each pass appends the decimal text of one random double from SecureRandom, len passes in
        // all.
        for (int i = 0; i < len; ++i)
            buf += RANDOM.nextDouble() % len;

        return buf;
    }

}
