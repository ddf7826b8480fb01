/*
 * Represents one browser tab as a row in a ListItems text list. It holds the tab's position, its
 * LightningView, title, URL and current/lazy flags, all of which the setters can change. getText
 * builds the row's display text from whatever those fields hold at the moment it is called. The
 * uuid is fixed when the object is constructed, so it stays the same however the other fields
 * change.
 */
package acr.browser.lightning.utils;

import acr.browser.lightning.view.LightningView;

import android.content.Context;
import android.text.TextUtils;

import app.download.DbUtils2;
import download.ListItems;

import idm.clone.internet.download.manager.pro.R;

import java.util.UUID;

public class BrowserTabGrabberInfo implements ListItems.TextItem
{
	private final String uuid;
	private boolean current;
	private boolean lazy;
	private int position;
	private LightningView tab;
	private String title;
	private String url;

	public BrowserTabGrabberInfo(int position, LightningView tab, boolean current, boolean lazy, String title, String url)
	{
		// Each instance gets a new random id, so two instances built for the same tab still have
		// different uuids.
		this.uuid = UUID.randomUUID().toString();
		this.position = position;
		this.tab = tab;
		this.current = current;
		this.lazy = lazy;
		this.title = title;
		this.url = url;
	}

	public int getPosition()
	{
		return position;
	}

	public LightningView getTab()
	{
		return tab;
	}
	@Override
	public CharSequence getText(Context context)
	{
		// When title and url count as the same text, the URL line is dropped so it is not shown
		// twice. For position 3, title "News" and a different url, a tab that is not current
		// renders as "3. News" followed by the url on the next line.
		boolean same = DbUtils2.isSameText(title, url);
		if (this.current)
		{
			if (same)
			{
				// The current tab gets a styled label line above its styled "position. title"
				// line.
				return TextUtils.concat(DbUtils2.styleLabel(context.getString(R.string.current_tab)), "\n", DbUtils2.styleTitle(position + ". " + title));
			}
			return TextUtils.concat(DbUtils2.styleLabel(context.getString(R.string.current_tab)), "\n", DbUtils2.styleTitle(position + ". " + title), "\n", url);
		}
		else
		{
			if (same)
			{
				return TextUtils.concat(String.valueOf(position), ". ", title);
			}
			return TextUtils.concat(String.valueOf(position), ". ", title, "\n", url);
		}
	}
	public String getTitle()
	{
		return title;
	}
	public String getUrl()
	{
		return url;
	}
	public String getUuid()
	{
		return uuid;
	}
	public boolean isCurrent()
	{
		return current;
	}
	public boolean isLazy()
	{
		return lazy;
	}
	public void setCurrent(boolean current)
	{
		this.current = current;
	}
	public void setLazy(boolean lazy)
	{
		this.lazy = lazy;
	}
	public void setPosition(int position)
	{
		this.position = position;
	}
	public void setTab(LightningView tab)
	{
		this.tab = tab;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	public void setUrl(String url)
	{
		this.url = url;
	}
	@Override
	public String toString()
	{
		// Unlike getText, this leaves out the position and needs no Context.
		return TextUtils.concat(title, "\n", url).toString();
	}
}
