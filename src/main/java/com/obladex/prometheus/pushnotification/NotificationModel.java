/*
 * Mutable holder for one push notification: an integer category and sub-type, the message text, an
 * avatar URL, a handle and a user id. NotificationParser fills it and ParseBroadcastReceiver reads
 * it to choose how the notification is shown.
 */
package com.obladex.prometheus.pushnotification;

public class NotificationModel
{
	
	public NotificationModel(int category, int type, String message,
			String avatar, String handle, String uid) {
		this.category = category;
		this.type = type;
		this.message = message;
		this.avatar = avatar;
		this.handle = handle;
		// uid goes through its setter, which only assigns, so it is stored the same way as the
		// other fields.
		setUid(uid);
	}
	
	private String uid;
	private int category;
	private int type;
	private String message;
	private String avatar;
	private String handle;
	public String getAvatar() {
		return avatar;
	}
	public int getCategory() {
		return category;
	}
	
	public String getHandle()
	{
		return handle;
	}
	
	public String getMessage() {
		return message;
	}
	public int getType() {
		return type;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	
	public void setHandle(String handle)
	{
		this.handle = handle;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	public void setType(int type) {
		this.type = type;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
