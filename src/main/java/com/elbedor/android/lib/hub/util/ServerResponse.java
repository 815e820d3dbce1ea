/*
 * Holds the outcome of one HTTP call: either the response headers and body text, or a
 * no-connection flag with the message of the exception that stopped the call.
 */
package com.elbedor.android.lib.hub.util;

import java.util.ArrayList;

import org.apache.http.Header;

public class ServerResponse {
    private String body;
    private ArrayList<String> header;
    private boolean noConnection;
    private String noConnectionMsg;

    /**
     * Used when the request failed, so header and body stay null; the throwable must be non-null
     * because its message is read at once.
     */
    public ServerResponse(boolean noConnection, Throwable noConnectionMsg) {
        this.noConnection = noConnection;
        this.noConnectionMsg = noConnectionMsg.getMessage();
    }

    /**
     * Each header is stored as its toString() text, for example "Content-Type: text/plain"; a null
     * array leaves the list null rather than empty.
     */
    public ServerResponse(Header[] headerArray, String body) {
        if (headerArray != null) {
            this.header = new ArrayList<String>();
            Header[] headers = headerArray;
            int header_len = headers.length;
            for (int i = 0; i < header_len; ++i) {
                Header header = headers[i];
                this.header.add(header.toString());
            }
        } else {
            this.header = null;
        }
        this.body = body;
    }

    public boolean hasNoConnection() {
        return noConnection;
    }

    public String getNoConnectionMsg() {
        return noConnectionMsg;
    }

    public String getBody() {
        return this.body;
    }

    public ArrayList<String> getHeaderArrayList() {
        return this.header;
    }

    /**
     * Joins the stored header strings, putting "##" after each one, so "A: 1" and "B: 2" give "A:
     * 1##B: 2##"; returns null when the list is null or empty.
     */
    public String getHeader() {
        String s = null;
        if (this.header == null) {
            return s;
        }
        for (String head : this.header) {
            s = (s == null ? "" : s) + head + "##";
        }
        return s;
    }

}
