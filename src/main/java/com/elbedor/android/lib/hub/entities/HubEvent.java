package com.elbedor.android.lib.hub.entities;

import com.google.gson.annotations.Expose;

import java.util.Map;

/** A tracking event as the event upload sends it (a row of EventsContract.Events). */
public class HubEvent {

	@Expose
	String name;
	@Expose
	long time;
	@Expose
	Map<String, String> attributes;

	public HubEvent(String name, long time, Map<String, String> attributes) {
		this.name = name;
		this.time = time;
		this.attributes = attributes;
	}
}
