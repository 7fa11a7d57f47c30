/*
 * Hosts the rich-text editor page in a WebView and drives it by loading "javascript:" URLs that
 * call the page's script functions, such as setContent, onToolbarAction and finishEditing. These
 * calls return nothing; the page answers later through the JsObject bridge, which forwards to the
 * JsCallback set with setJsCallback, so a callback must be set before the page reports back. Every
 * script call goes through the overridden loadUrl, which keeps focus handling consistent while the
 * editor is focused.
 */
package com.mivavan.richeditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;

public class RichEditText extends WebView {
	/**
	 * Toolbar command strings; the formatBlock entries carry their block tag inside the same
	 * string.
	 */
	public static String[] CMDs = { "bold", "italic", "strikethrough",
			"underline", "insertunorderedlist", "insertorderedlist", "outdent",
			"indent", "justifyleft", "justifycenter", "justifyright",
			"justifyfull", "formatBlock <H1>", "formatBlock <H2>",
			"formatBlock <BLOCKQUOTE>" };
	private JsCallback mJsCallback;
	boolean mUseFocusDistraction;
	EditText mFocusDistraction;
	private Context mContext;

	public RichEditText(Context context) {
		super(context);
		init(context);
	}

	public RichEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RichEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init(Context context) {
		this.mContext = context;

		getSettings().setJavaScriptEnabled(true);
		getSettings().setAllowFileAccessFromFileURLs(false);
		getSettings().setAllowContentAccess(true);
		getSettings().setAllowFileAccess(true);
		getSettings().setAllowUniversalAccessFromFileURLs(false);
		getSettings().setDomStorageEnabled(true);

		setScrollbarFadingEnabled(true);
		addJavascriptInterface(new JsObject(this), "Android");
		// Below KitKat a 1x1 transparent EditText child is added so loadUrl can move focus away
		// from the page and back around each script call.
		mUseFocusDistraction = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
		if (mUseFocusDistraction) {
			mFocusDistraction = new EditText(context);
			mFocusDistraction
					.setBackgroundResource(android.R.color.transparent);
			addView(mFocusDistraction);
			mFocusDistraction.getLayoutParams().width = 1;
			mFocusDistraction.getLayoutParams().height = 1;
		}
	}

	@SuppressLint("NewApi")
	private void internalPasteItem(String data) {
		// Backslashes are escaped first so the escapes added for quotes and line breaks are not
		// doubled; for example a'b becomes a\'b inside the single-quoted script argument. Null or
		// empty data loads nothing.
		if (!TextUtils.isEmpty(data))
			loadUrl(String.format("javascript:paste('%s')",
					data.replace("\\", "\\\\").replace("'", "\\'")
						.replace("\r", "\\r").replace("\n", "\\n")));
	}

	public void execToolbarCmd(String cmd, String... extra) {
		loadUrl(String.format("javascript:onToolbarAction('%s')", cmd));
	}

	public void finishEditing() {
		loadUrl("javascript:finishEditing()");
	}

	public void getContent() {
		loadUrl("javascript:getContent()");
	}

	JsCallback getJsCallback() {
		return mJsCallback;
	}

	@SuppressLint("NewApi")
	protected void internalPaste() {
		ClipboardManager clipboard = (ClipboardManager) getContext()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard.hasPrimaryClip()) {

			// Items whose getHtmlText returns null, such as plain-text clips, are skipped by
			// internalPasteItem's empty check.
			for (int i = 0; i < clipboard.getPrimaryClip().getItemCount(); i++) {
				String data = clipboard.getPrimaryClip().getItemAt(i)
						.getHtmlText();
				internalPasteItem(data);
			}
		}
	}

	/**
	 * Script loads are queued onto the UI thread only when the context is an Activity and the view
	 * is focused; otherwise the script loads directly on the calling thread.
	 */
	@Override
	public void loadUrl(final String url) {
		// while focused, load on the UI thread and bounce focus through the distraction field
		if (mContext instanceof Activity && isFocused()) {
			((Activity) mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mUseFocusDistraction)
						mFocusDistraction.requestFocus();
					RichEditText.super.loadUrl(url);
					requestFocus();
				}
			});
		} else
			super.loadUrl(url);
	}

	void paste() {
		// JavaScript interface calls arrive on a background thread, so reading the clipboard is
		// posted to the view's own thread.
		this.post(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
				internalPaste();
			}
		});
	}

	public void setContent(String content) {
		// Same escaping as internalPasteItem; empty or null content loads nothing, so it does not
		// clear the page.
		if (!TextUtils.isEmpty(content))
			loadUrl(String.format("javascript:setContent('%s')",
					content.replace("\\", "\\\\").replace("'", "\\'")
						.replace("\r", "\\r").replace("\n", "\\n")));
	}

	public void setContentEditable(boolean editable) {
		// The boolean is formatted into the quoted argument, so the script receives the string
		// "true" or "false".
		loadUrl(String.format("javascript:setContentEditable('%s')", editable));
	}

	public void setJsCallback(JsCallback callback) {
		mJsCallback = callback;

	}

	public static interface JsCallback {
		public void onFinishEditing(String html, String text,
				ArrayList medias, Throwable error);

		public void onGetHtml(String html, Throwable error);

		public void onGetMedia(ArrayList medias, Throwable error);

		public void onIsContentEditable(boolean editable, Throwable error);

		public void onMediaClick(MediaData entry, Throwable error);

		public void onUpdateToolbar(boolean[] actions);

	}

}
