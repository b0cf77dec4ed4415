package com.telrovik.common.engine;

public class CallResponse extends ActionResponse {
	
	// Call parameters
	private String numberToDial = "";
	private String dtmf = "";
	private String dialName = "";
	
	/**
	 * Ctor
	 * @param status
	 */
	public CallResponse(byte status) {
		super(status);
	}
	
	/**
	 * Set the call-parameters that will later be used to make the call
	 * @param message
	 * @param numberToDial
	 * @param dtmf
	 * @param dialName
	 */
	public void setCallParams(String message, String numberToDial, String dtmf, String dialName) {
		this.setMessage(message);
		this.numberToDial = numberToDial;
		this.dtmf = dtmf;
		this.dialName = dialName;
	}
	
	/**
	 * Return the number to dial
	 * @return
	 */
	public String getNumber() {
		return numberToDial;
	}

	/**
	 * Return the DTMF string which will be dialed after the call is established
	 * @return
	 */
	public String getDtmf() {
		return dtmf;
	}
	
	/**
	 * Return the dial name
	 * @return
	 */
	public String getName() {
		return dialName;
	}
}
