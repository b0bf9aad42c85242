/*
 * Holds one inbox message as plain fields with getters and setters. StringUtil.html2list builds
 * lists of it from the site's list page, and they are cached in preferences as a Gson JSON array
 * whose keys are the field names, as the cached string in the inbox test shows. Gson reads and
 * writes the fields themselves, so attachments is kept in that JSON though it has no getter.
 */
package im.garth.sdeduoa.bean;

import java.util.HashMap;

/**
 * One message of the inbox. Status true means read. It is stored as JSON through Gson.
 */
public class Item {

	private String id;

	private String title;

	private String sender;

	private String time;

	/**
	 * html2list sets this false for a row that carries the unread badge and true for a row without
	 * it.
	 */
	private boolean status;

	/**
	 * The value of the row's secondSort checkbox on the list page, such as "s1".
	 */
	private String secondSortValue;

	private String content;

	private String[] receivers;

	private String[] unread;

	private HashMap<String, String> attachments;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getSecondSortValue() {
		return secondSortValue;
	}

	public void setSecondSortValue(String secondSortValue) {
		this.secondSortValue = secondSortValue;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String[] getReceivers() {
		return receivers;
	}

	public void setReceivers(String[] receivers) {
		this.receivers = receivers;
	}

	public String[] getUnread() {
		return unread;
	}

	public void setUnread(String[] unread) {
		this.unread = unread;
	}

	public void setAttachments(HashMap<String, String> attachments) {
		this.attachments = attachments;
	}
}
