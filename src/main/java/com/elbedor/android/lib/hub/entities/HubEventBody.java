/*
 * Body of an event upload. Only ev can be set here; the other lists stay null, and a default Gson,
 * as used by HubEventRequest, leaves null fields out of the JSON.
 */
package com.elbedor.android.lib.hub.entities;

import com.google.gson.annotations.Expose;

import java.util.List;

public class HubEventBody {
    @Expose
    private String appName;
    @Expose
    private List<Object> m;
    @Expose
    private List<Object> n;
    @Expose
    private List<HubEvent> ev;
    @Expose
    private List<Object> r;
    @Expose
    private List<Object> k;
    @Expose
    private List<Object> apf;
    @Expose
    private List<Object> userusage;

    public List<HubEvent> getEv() {
        return ev;
    }

    public void setEv(List<HubEvent> ev) {
        this.ev = ev;
    }
}
