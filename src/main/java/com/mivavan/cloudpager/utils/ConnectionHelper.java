/*
 * Converts between server or stored JSON and the app's model objects. The three response parsers
 * share one shape: read the top-level code, step into data, then read optional fields. If the body
 * is malformed or lacks code or data, they return early with code 10 and the parser's error
 * message. The account methods write and read the key and PIN fields of an AccountInfo; byte input
 * is Base64-decoded before parsing.
 */
package com.mivavan.cloudpager.utils;

import android.text.TextUtils;

import com.mivavan.cloudpager.base.BaseReponseInfo;
import com.mivavan.cloudpager.main.PremiumActivity;
import com.mivavan.cloudpager.model.AccountInfo;
import com.mivavan.cloudpager.signin.SigninReponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionHelper {

	public static SigninReponseInfo convertJsonToSigninReponseInfo(String json) {
		SigninReponseInfo info = new SigninReponseInfo();
		JSONObject obj = null;
		try {
			obj = new JSONObject(json);
			info.responeCode = obj.getInt("code");
			obj = obj.getJSONObject("data");
		} catch (JSONException e) {
			info.message = e.getMessage();
			info.responeCode = 10;
			Logging.print(e);
			return info;
		}
		// These three reads share one try, so a missing resignin also skips the token and account
		// id.
		try {
			info.isResignin = obj.getBoolean("resignin");
			info.token = obj.getString("access_token");
			info.accoundId = obj.getString("account_id");
		} catch (JSONException e) {
			Logging.print(e);
		}

		try {
			// A missing message leaves the field as it was; the error is only logged.
			info.message = obj.getString("message");
		} catch (Exception e) {
			Logging.print(e);
		}

		return info;
	}

	public static PremiumActivity.PremiumInfo convertJsonToPremiumInfo(String json) {
		PremiumActivity.PremiumInfo info = new PremiumActivity.PremiumInfo();
		JSONObject obj = null;
		try {
			obj = new JSONObject(json);
			info.responeCode = obj.getInt("code");
			obj = obj.getJSONObject("data");// get data
		} catch (JSONException e) {
			info.message = e.getMessage();
			info.responeCode = 10;
			Logging.print(e);
			return info;
		}

		try {
			// A missing validity keeps expDays at its initial value and the parse continues.
			info.expDays = obj.getInt("validity");
		} catch (JSONException e) {
			Logging.print(e);
		}

		try {
			info.message = obj.getString("message");
		} catch (Exception e) {
			Logging.print(e);
		}

		return info;
	}

	public static BaseReponseInfo convertJsonToReponseInfo(String json) {
		// Only code and message are filled in; the sign-in specific fields stay unset.
		SigninReponseInfo info = new SigninReponseInfo();
		JSONObject obj = null;
		try {
			obj = new JSONObject(json);
			info.responeCode = obj.getInt("code");
			obj = obj.getJSONObject("data");
		} catch (JSONException e) {
			info.message = e.getMessage();
			info.responeCode = 10;
			Logging.print(e);
			return info;
		}

		try {
			info.message = obj.getString("message");
		} catch (Exception e) {
			Logging.print(e);
		}

		return info;
	}

	public static String convertAccountToJson(AccountInfo info)
			throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("user_id", info.userId);
		obj.put("aes_key", info.AESKey);
		obj.put("rsa_private_key_spec", info.RSAPrivateKeySpec);
		obj.put("rsa_public_key_spec", info.RSAPublicKeySpec);
		obj.put("salt_rsa", info.saltKeyPrivateRSA);
		obj.put("salt_pin", info.saltPIN);
		obj.put("hash_pin", info.hashedPIN);
		// hint is written only when non-empty, so the key may be absent when the JSON is read
		// back.
		if (!TextUtils.isEmpty(info.hint))
			obj.put("hint", info.hint);
		return obj.toString();
	};

	public static AccountInfo convertByteArrayToAccountInfo(byte[] data)
			throws JSONException {
		String json = CryptUtil.BASE64Helper.decodeToString(data);
		return convertJsonToAccount(json);
	};

	public static AccountInfo convertJsonToAccount(String json)
			throws JSONException {
		AccountInfo info = new AccountInfo();
		JSONObject obj = new JSONObject(json);
		// user_id and hint are optional on read. Every key and PIN field is required, and a
		// missing one throws JSONException to the caller.
		try {
			info.userId = obj.getString("user_id");
		} catch (Exception e) {
		}
		info.AESKey = obj.getString("aes_key");
		info.hashedPIN = obj.getString("hash_pin");
		info.RSAPrivateKeySpec = obj.getString("rsa_private_key_spec");
		info.RSAPublicKeySpec = obj.getString("rsa_public_key_spec");
		info.saltKeyPrivateRSA = obj.getString("salt_rsa");
		info.saltPIN = obj.getString("salt_pin");
		try {
			info.hint = obj.getString("hint");
		} catch (Exception e) {
		}

		return info;
	}
}
