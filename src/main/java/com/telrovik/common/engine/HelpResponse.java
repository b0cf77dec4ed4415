package com.telrovik.common.engine;

public class HelpResponse extends ActionResponse {
	
	private String url;

	/**
	 * Ctor
	 * @param status
	 */
	public HelpResponse(byte status) {
		super(status);
	}
	
	/**
	 * Set the help url
	 * @param url
	 */
	public void SetUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Return the help url
	 * @return url
	 */
	public String getUrl() {
		return this.url == null ? "" : this.url;
	}
}
