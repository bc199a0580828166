/*
 * Holds the data for one row of the status list, in one of two forms. One is a title, subtitle and
 * summary text entry. The other is a pair of parallel label and value lists. Each row also carries
 * a fixed type number, and the fields of the form not chosen stay null.
 */
package com.lanrario.callmanager.status;

import java.util.List;

public class StatusItem {

	protected StatusItem(String title, String subtitle, String summary, int type) {
		this.title = title;
		this.subtitle = subtitle;
		this.summary = summary;
		this.type = type;
	}

	protected StatusItem(List<String> labels, List<String> values, int type) {
		this.labels = labels;
		this.values = values;
		this.type = type;
	}

	private String title;
	private String subtitle;
	private String summary;
	/**
	 * Starts true, and nothing in this class changes it.
	 */
	private boolean visible = true;
	/**
	 * Set once by the subclass constructor, for example 1 for ConnectionStatusItem and 4 for
	 * DeviceInfoItem.
	 */
	private final int type;
	private List<String> labels;
	private List<String> values;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getSummary() {
		return summary;
	}

	public boolean isVisible() {
		return visible;
	}

	public int getType() {
		return type;
	}

	public List<String> getLabels() {
		return labels;
	}

	public List<String> getValues() {
		return values;
	}

}
