package com.mivavan.cloudpager.base;

/**
 * Result of a call: responeCode 0 is success, any other code carries an error message.
 */
public class BaseReponseInfo {
	public int responeCode;
	public String message;

	public BaseReponseInfo() {
	}

	public BaseReponseInfo(int responeCode, String message) {
		this.responeCode = responeCode;
		this.message = message;
	}
}
