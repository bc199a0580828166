/*
 * Status row for the current network connection: a type-1 item whose title, subtitle, summary and
 * online flag are all replaced together by update.
 */
package com.lanrario.callmanager.status;

public class ConnectionStatusItem extends StatusItem {

	private boolean online;

	protected ConnectionStatusItem(String title, String subtitle,
			String summary, boolean online) {
		super(title, subtitle, summary, 1);
		this.online = online;
	}

	public void update(String title, String subtitle, String summary,
			boolean online) {
		this.setTitle(title);
		this.setSubtitle(subtitle);
		this.setSummary(summary);
		this.online = online;
	}

	public boolean isOnline() {
		return online;
	}

}
