/*
 * Bridges page JavaScript to the editor's Java side: RichEditText registers an instance under the
 * name "Android", and page scripts call its annotated methods to report clicks, content, media
 * lists, editability and toolbar state. Most of these methods turn their string arguments into
 * Java values and forward them to the editor's current JsCallback, passing an error instead of
 * throwing when parsing fails.
 */
package com.mivavan.richeditor;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsObject {
	private RichEditText mEditor;

	public JsObject(RichEditText editor) {
		super();
		this.mEditor = editor;
	}

	/**
	 * Called from JavaScript on a WebView background thread, so the callback also runs off the UI
	 * thread.
	 */
	@JavascriptInterface
	public void clickOnMedia(String url, String mimeType, String hash) {
		MediaData media = new MediaData(url, mimeType, hash);
		mEditor.getJsCallback().onMediaClick(media, null);
	}

	/**
	 * Expects an object whose "medias" array holds entries with string "url", "mimetype" and
	 * "hash" keys; a missing key or malformed text throws JSONException, and an empty array yields
	 * an empty list.
	 */
	public ArrayList convertJsonToMedia(String medias) throws JSONException {
		ArrayList result = new ArrayList();
		JSONArray mediaArr = new JSONObject(medias).getJSONArray("medias");
		int count = mediaArr.length();
		for (int i = 0; i < count; i++) {
			JSONObject media = mediaArr.getJSONObject(i);
			MediaData ml = new MediaData(media.getString("url"),media.getString("mimetype"),media.getString("hash"));
			result.add(ml);
		}
		return result;
	}

	@JavascriptInterface
	public void finishEditing(String html, String text, String medias) {
		try {
			ArrayList medialist = convertJsonToMedia(medias);
			mEditor.getJsCallback().onFinishEditing(html, text, medialist, null);
		} catch (Throwable e) {
			mEditor.getJsCallback().onFinishEditing(html, text,
					new ArrayList(), e);
		}
	}

	@JavascriptInterface
	public void getAllMedias(String msg, String medias) {
		try {
			final ArrayList medialist = convertJsonToMedia(medias);
			mEditor.getJsCallback().onGetMedia(medialist, null);
		} catch (Throwable e) {
			mEditor.getJsCallback().onGetMedia(new ArrayList(), e);
		}
	}

	@JavascriptInterface
	public void getHtml(String html) {
		mEditor.getJsCallback().onGetHtml(html, null);
	}

	@JavascriptInterface
	public void isContentEditable(String isEditable) {
		try {
			final boolean editable = Boolean.parseBoolean(isEditable);
			mEditor.getJsCallback().onIsContentEditable(editable, null);
		} catch (Throwable e) {

			mEditor.getJsCallback().onIsContentEditable(false, e);
		}
	}

	@JavascriptInterface
	public void paste() {
		mEditor.paste();
	}

	@JavascriptInterface
	public void updateToolbar(boolean[] states) {
		mEditor.getJsCallback().onUpdateToolbar(states);
	}

}
