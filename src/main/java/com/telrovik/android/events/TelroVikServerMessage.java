package com.telrovik.android.events;

/**
 * One result or event reported by the proxy to the screens: the notification type (see
 * NotificationTypes), whether it succeeded, the response code and message, and optionally the id
 * of the item it concerns and additional data.
 */
public class TelroVikServerMessage {

	private int notificationType;
	private boolean success;
	private int responseCode;
	private String message;
	private String itemId;
	private String additionalData;

	public TelroVikServerMessage() {
	}

	public TelroVikServerMessage(int notificationType, boolean success, int responseCode, String message) {
		this.notificationType = notificationType;
		this.success = success;
		this.responseCode = responseCode;
		this.message = message;
	}

	public int getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(int notificationType) {
		this.notificationType = notificationType;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getAdditionalData() {
		return additionalData;
	}

	public void setAdditionalData(String additionalData) {
		this.additionalData = additionalData;
	}

	@Override
	public String toString() {
		return "TelroVikServerMessage(type=" + notificationType + ", success=" + success
				+ ", code=" + responseCode + ", message=" + message + ", id=" + itemId + ")";
	}
}
