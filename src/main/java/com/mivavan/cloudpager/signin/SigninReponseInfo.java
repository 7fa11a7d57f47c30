/*
 * Sign-in reply fields that ConnectionHelper fills from the response's data object.
 */
package com.mivavan.cloudpager.signin;

import com.mivavan.cloudpager.base.BaseReponseInfo;

public class SigninReponseInfo extends BaseReponseInfo {
	public boolean isResignin;
	public String accoundId;
	public String token;
	
}
