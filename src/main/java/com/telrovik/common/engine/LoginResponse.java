/*
 * Carries a login outcome with a message, a URL and caption, an inbound number and name, and a
 * forwarding-number match value, which code in this package sets through the non-public setters.
 * Each string getter turns a null field into an empty string and stores it.
 */
package com.telrovik.common.engine;

public class LoginResponse extends ActionResponse {

	private String m_caption = null;
	private String m_url = null;
	private String m_inNum = null;
	private String m_inName = null;
	private String m_fwdNum = null;
	private String m_fwdNumMatch = null;
	
	/*	Ctor
	 */
	public LoginResponse(byte status) {
		super(status);
	}
	
	void setMessageUrlCaption(String i_message, String i_url, String i_caption) {
		this.message = i_message;
		m_caption = i_caption;
		m_url = i_url;
	}
	
	void SetInNumName(String i_inNum, String i_inName)
	{
		m_inNum = i_inNum;
		m_inName = i_inName;
	}
	
	void setStatus(byte i_status) { status = i_status; }
	
	void SetNumberMatch(String i_fwdNumMatch) { m_fwdNumMatch = i_fwdNumMatch; }  
	
	public String getCaption() { if (m_caption == null) m_caption = "";  return m_caption; }
	public String getUrl() { if (m_url == null) m_url = "";  return m_url; }
	public String GetInNum() { if (m_inNum == null) m_inNum = "";  return m_inNum; }
	public String GetInName() { if (m_inName == null) m_inName = "";  return m_inName; }
	/**
	 * True only when the stored value is exactly "1"; null, empty or any other text gives false.
	 */
	public boolean GetFwdNumberMatch() { if (m_fwdNumMatch == null) m_fwdNumMatch = "";  return m_fwdNumMatch.compareTo("1") == 0; }
	
	protected void eraseUrl() { m_url = null;}
}
