/*
 * Serializable value for one calendar entry: id, title, date, all-day flag, read-only flag and an
 * inline CSS style. Only readonly and css can change after construction. Because equals and
 * hashCode include both, changing them alters the hash of an entry already stored in a hash-based
 * collection.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.io.Serializable;
import java.util.Objects;

public class CalendarEntryEvent implements Serializable {

	private final String id;
	private final boolean allDayEvent;
	private boolean readonly;
	private final String title;
	private final DayMonthYear date;
	/**
	 * Default inline style used until setCss replaces it.
	 */
	private String css = "color:white; background-color:#3572b0; ";

	public CalendarEntryEvent(String id, boolean readonly, String title, DayMonthYear date, boolean allDayEvent)
	{
		this.id = id;
		this.readonly = readonly;
		this.title = title;
		this.date = date;
		this.allDayEvent = allDayEvent;
	}

	public boolean isAllDayEvent() {
		return allDayEvent;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public DayMonthYear getDate() {
		return date;
	}

	@HtmlSafe
	public String getTitle() {
		return title;
	}

	public String getId() {
		return id;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public String getCss() {
		return css;
	}

	/**
	 * Returns the same value as getCss, but the annotation lets templates output it unescaped
	 * while getCss output is escaped.
	 */
	@HtmlSafe
	public String getCssHtml() {
		return css;
	}

	public void setCss(String css) {
		this.css = css;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		CalendarEntryEvent that = (CalendarEntryEvent) o;
		return allDayEvent == that.allDayEvent &&
			readonly == that.readonly &&
			Objects.equals(id, that.id) &&
			Objects.equals(title, that.title) &&
			Objects.equals(date, that.date) &&
			Objects.equals(css, that.css);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, allDayEvent, readonly, title, date, css);
	}

	@Override
	public String toString() {
		return "CalendarEntryEvent{" +
			"id='" + id + '\'' +
			", allDayEvent=" + allDayEvent +
			", readonly=" + readonly +
			", title='" + title + '\'' +
			", date=" + date +
			", css='" + css + '\'' +
			'}';
	}
}
