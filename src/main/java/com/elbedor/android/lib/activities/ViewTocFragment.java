/*
 * Builds a table of contents from wiki HTML passed in the payload and shows it as an indented
 * list. onCreate calls generateToc, which adds a TocHeadline for each entry found in the HTML.
 * createDetails then turns each headline into a TocDetail indented by its level. A click either
 * sends the anchor straight to the hosting activity in tablet mode, or returns it as an activity
 * result and finishes.
 */
package com.elbedor.android.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.NotificationHelper;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.maps.MapProvider;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ViewTocFragment extends AbstractListSettingsFragment
{
	public static final String EXTRAS_HTML = "html";
	private List<TocHeadline> tocs;

	@Override
	public void createDetails() {
		Iterator<TocHeadline> it = tocs.iterator();
		while (it.hasNext()) {
			final TocHeadline toch = it.next();
			// The indent is level*15, so a level-2 headline is indented by 30.
			final TocDetail detail = new TocDetail(0,0,null,toch.title,toch.level*15,toch.url);
			settings.add(detail);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final String html = getPayload().getString(EXTRAS_HTML);
		generateToc(html);
	}
	
	private String getWikiUrl() {
		return getPayload().getString("wikientry_uri");
	}
	
	/**
	 * Each call replaces the list, so empty HTML or no matches leave it empty and show an error.
	 */
	private void generateToc(String html) {
		tocs = new Vector<ViewTocFragment.TocHeadline>();
		if (StringHelper.isEmpty(html)) {
			Logger.e("ViewTocFragment.generateToc", "html was empty or null, wikiUrl:"+getWikiUrl());
			NotificationHelper.showError(R.string.error_no_toc, getActivity());
		} else {
			// Group 1 is the href, group 2 the section number made of digits and dots, and group 3
			// the title text. DOTALL lets an entry span several lines, and the lazy quantifiers
			// keep each match inside one entry.
			Pattern pat = Pattern.compile("<a href=\"(.*?)\".*?class=\"tocnumber\">([\\d\\.]+).*?class=\"toctext\">(.*?)</span",Pattern.DOTALL);
			if (pat == null) {
				Logger.e("ViewTocFragment.generateToc", "pattern null, wikiUrl:"+getWikiUrl());
				NotificationHelper.showError(R.string.error_no_toc, getActivity());
			} else {
				Matcher matcher = pat.matcher(html);
				while (matcher.find()) {
					TocHeadline headline = new TocHeadline (matcher.group(2), matcher.group(3), matcher.group(1));
					tocs.add(headline);
				}
				if (tocs.size() == 0) {
					Logger.e("ViewTocFragment.generateToc", "empty toc:"+getWikiUrl());
					NotificationHelper.showError(R.string.error_no_toc, getActivity());
				} else {
					Logger.d("ViewWikiFragment.TocProcessor.process","processed "+tocs.size()+" headlines");
				}
			}
		}
	}

	public class TocHeadline {
		public int level;
		public String title;
		public String url;
		
		/**
		 * The level is the number of dots plus one, so "2.1" gives 2 and "3" gives 1. The url
		 * keeps what follows the first "#" after "%23" is decoded: "page%23History" becomes
		 * "History". Without a "#" the whole url is kept, and an empty url becomes "".
		 */
		public TocHeadline(String level, String title, String url) {
			this.level = StringUtils.countMatches(level,".")+1;
			this.title = title;
			Logger.v("ViewTocFragment.TocHeadline","level:"+level+", title:"+title+", url:"+url);
			if (StringHelper.isNotEmpty(url)) {
				url = url.replace("%23", "#");
				if (url.contains("#")) {
					this.url = url.substring(url.indexOf("#")+1);
				} else {
					Logger.e("ViewTocFragment.TocHeadline","invalid url in headline, no dash");
					this.url = url;
				}
			} else {
				Logger.e("ViewTocFragment.TocHeadline","invalid url in headline, empty");
				this.url = "";
			}
		}
	}
	
	@Override
	public void handleItemClick(Detail detail, Boolean checked) {
		final TocDetail toc = (TocDetail) detail;
		if (MapProvider.getInstance().isTabletMode() && getActivity() instanceof CityMaps2GoActivity) {
			CityMaps2GoActivity cityAct = (CityMaps2GoActivity) getActivity();
			cityAct.startWikiFragmentWithAnchor(toc.anchor);
		} else {
			final Bundle bundle = getPayload();
			bundle.putString("anchor",toc.anchor);
			final Intent data = new Intent();
			data.putExtras(bundle);
			getActivity().setResult(Activity.RESULT_OK,data);
			getActivity().finish();
		}
	}
	
	/**
	 * Carries the anchor to jump to; the five-argument constructor leaves the anchor null.
	 */
	private class TocDetail extends AbstractListSettingsFragment.Detail {
		public String anchor;

		public TocDetail(int iconRes, int labelRes, String downloadName,
				String labelStr, int i) {
			super(iconRes, labelRes, downloadName, labelStr, i, null);
		}
		
		public TocDetail(int iconRes, int labelRes, String downloadName,
				String labelStr, int level, String anchor) {
			super(iconRes, labelRes, downloadName, labelStr, level, null);
			this.anchor = anchor;
		}
	}
}
