/*
 * Opens one cloud item in either a plain EditText or a RichEditText web page and saves the edit
 * back through a CloudModel built from the AES key in the launch extras. Loading and saving each
 * run in their own AsyncTask. Load fills the editor and only then adds the save menu, and save
 * calls update and then refreshes the string caches. For rich text, the save item asks the page
 * for its HTML, and the save begins when onGetHtml delivers it.
 */
package com.mivavan.cloudpager.viewer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseActivity;
import com.mivavan.cloudpager.model.CloudFactory;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.utils.ImageUtils;
import com.mivavan.cloudpager.utils.Logging;
import com.mivavan.richeditor.MediaData;
import com.mivavan.richeditor.RichEditText;

import java.util.ArrayList;

/**
 * Shows a text item decrypted and saves the edited text back encrypted. Rich text (text/html) is
 * edited in the page assets/richeditor.html, whose HTML comes back through onGetHtml.
 */
public class TextViewerActivity extends BaseActivity implements RichEditText.JsCallback {
	private CloudModel mCloudModel;
	private String mUniqueId;
	private String mParentId;
	private String mTitle;
	private boolean mIsRichText;
	private boolean mLoaded = false;
	private EditText mEditText;
	private RichEditText mRichEditText;

	/**
	 * The extras keys written here must match the ones onCreate reads.
	 */
	public static void start(Context context, String uniqueId, String parentId, String url, byte[] aesKey, String title, boolean isRichText) {
		Bundle bundle = new Bundle();
		bundle.putString("UNIQUE_ID", uniqueId);
		bundle.putString("PARENT_UNIQUE_ID", parentId);
		bundle.putByteArray("AES_KEY", aesKey);
		bundle.putString("title", title);
		bundle.putBoolean("RICH_TEXT", isRichText);
		Intent intent = new Intent(context, TextViewerActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_viewer);
		Bundle bundle = getIntent().getExtras();
		mUniqueId = bundle.getString("UNIQUE_ID");
		mParentId = bundle.getString("PARENT_UNIQUE_ID");
		mTitle = bundle.getString("title");
		mIsRichText = bundle.getBoolean("RICH_TEXT");
		// The model is built from the key passed in the extras, so every read and write in this
		// screen goes through that key.
		mCloudModel = CloudFactory.getInstance().newCloud((CloudPagerApp) getApplication(), this, bundle.getByteArray("AES_KEY"));
		setTitle(mTitle);

		mEditText = (EditText) findViewById(R.id.text_editor);
		mRichEditText = (RichEditText) findViewById(R.id.rich_editor);

		if (mIsRichText) {
			mEditText.setVisibility(View.GONE);
			findViewById(R.id.rich_editor_panel).setVisibility(View.VISIBLE);
			mRichEditText.setJsCallback(this);
			// the text goes into the page once the page is there
			mRichEditText.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// Each finished page load starts a new load, so the text is set again if the
					// page reloads.
					load();
				}
			});
			mRichEditText.loadUrl("file:///android_asset/richeditor.html");
		} else {
			load();
		}
	}

	private void load() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					// The bytes are turned into a String with the platform default charset.
					return new String(mCloudModel.getRawContentsInTextViewerMode(mUniqueId));
				} catch (Throwable throwable) {
					Logging.print(throwable);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String text) {
				// A null text means the read threw. The editor stays empty and the save menu stays
				// hidden.
				if (text == null) {
					showError(getString(R.string.common_error));
					return;
				}
				if (mIsRichText) {
					mRichEditText.setContent(text);
				} else {
					mEditText.setText(text);
				}
				// saving is offered only once the text is in, so a failed load is never saved over
				mLoaded = true;
				// Rebuilding the menu makes onCreateOptionsMenu run again, now with mLoaded true.
				supportInvalidateOptionsMenu();
			}
		}.execute();
	}

	private void save(final String text) {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// getBytes uses the platform default charset, the same one load uses to
					// decode.
					mCloudModel.update(mTitle, mParentId, mUniqueId, text.getBytes());
					// the list shows its text preview from these caches
					ImageUtils.getInstanceCache(getApplicationContext()).addStringToMemoryCache(mUniqueId, text);
					// The cache refresh runs only after update returns without throwing, so a
					// failed save leaves the cached preview as it was.
					ImageUtils.getInstanceCache(getApplicationContext()).clearDiskCache(getApplicationContext(), mUniqueId);
					ImageUtils.getInstanceCache(getApplicationContext()).addStringToDiskCache(mUniqueId, text);
					return true;
				} catch (Throwable throwable) {
					Logging.print(throwable);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					Toast.makeText(getApplicationContext(), getString(R.string.successfully), Toast.LENGTH_LONG).show();
				} else {
					showError(getString(R.string.common_error));
				}
			}
		}.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Until the first load succeeds, the menu holds nothing from text_viewer_menu.
		if (mLoaded) {
			getMenuInflater().inflate(R.menu.text_viewer_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save_text) {
			if (mIsRichText) {
				// getContent returns nothing here. The HTML arrives later in onGetHtml, which
				// starts the save.
				mRichEditText.getContent();
			} else {
				save(mEditText.getText().toString());
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Set on each toolbar button in the layout; the button's tag is the command.
	 */
	public void onToolbarClick(View view) {
		// The tag's string is passed to the page unchanged as the toolbar command.
		mRichEditText.execToolbarCmd(view.getTag().toString());
	}

	@Override
	public void onGetHtml(final String html, Throwable error) {
		// called from the page's thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// save starts an AsyncTask, which has to be started from the UI thread.
				save(html);
			}
		});
	}

	/**
	 * These remaining JsCallback methods are required by the interface and do nothing in this
	 * screen.
	 */
	@Override
	public void onUpdateToolbar(boolean[] actions) {
	}

	@Override
	public void onFinishEditing(String html, String text, ArrayList medias, Throwable error) {
	}

	@Override
	public void onGetMedia(ArrayList medias, Throwable error) {
	}

	@Override
	public void onIsContentEditable(boolean editable, Throwable error) {
	}

	@Override
	public void onMediaClick(MediaData entry, Throwable error) {
	}

}
