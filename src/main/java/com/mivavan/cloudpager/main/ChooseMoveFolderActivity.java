/*
 * Lets the user browse a cloud store's folders in a dimmed popup and pick one as the target of a
 * move, then returns that folder's id to the caller. A CloudFolderLoader with loader id 0 fills
 * mFiles for the folder named by the model's current CloudInfo. Tapping a folder pushes the
 * current folder onto mHistoryCloudInfos and restarts the loader, and the home button pops that
 * history before it finishes the activity. mLoader is shared by the import broadcast receiver,
 * onResume and the new-folder task, and each of them forces a reload through it. onMove returns
 * the folder being shown, not a tapped row.
 */
package com.mivavan.cloudpager.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseActivity;
import com.mivavan.cloudpager.cloud.CloudFolderListAdapter;
import com.mivavan.cloudpager.cloud.CloudFolderLoader;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.model.CloudFactory;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.FragmentUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseMoveFolderActivity extends BaseActivity implements LoaderManager.LoaderCallbacks,
        AdapterView.OnItemClickListener {

    /**
     * The adapter and mFiles share one list, so clearing and refilling mFiles and then notifying
     * the adapter updates the rows.
     */
    protected CloudFolderListAdapter mLvAdapter;
    protected List mFiles;


    protected ListView mLvView;
    protected byte[] mAESKey;
    /**
     * Holds the folders visited before the current one, newest last; each entry keeps only
     * uniqueId and title.
     */
    private ArrayList mHistoryCloudInfos;


    /**
     * While the activity is resumed, any import broadcast reloads the shown folder, and a failed
     * import also shows the broadcast's message.
     */
    private BroadcastReceiver mUpdateLocalReceiver = new BroadcastReceiver() {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // equalsIgnoreCase returns false for a null action, so intents without an action are
            // ignored.
            if (CONFIG.BROADCAST.ACTION_IMPORT.equalsIgnoreCase(action)) {
                if (mLoader != null) {
                    mLoader.onContentChanged();
                }

                // A missing success extra defaults to false, so such a broadcast is treated as a
                // failure and its message is shown.
                boolean isSuccess = intent.getBooleanExtra(CONFIG.BROADCAST.EXTRA_IS_SUCCESS, false);
                String message = intent.getStringExtra(CONFIG.BROADCAST.EXTRA_MSG);
                if (!isSuccess) {
                    showError(message);
                }

            }
        }
    };

    /**
     * Sizes the window to its content width and the full height, and dims everything behind it to
     * half brightness.
     */
    private void showAsPopup() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.alpha = 1.0f;
        layoutParams.dimAmount = 0.5f;
        window.setAttributes(layoutParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showAsPopup();
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        setContentView(R.layout.activity_chose_move_folder);
        // The key from CONFIG goes to the factory that builds the cloud model used by the adapter,
        // the loader and the new-folder task.
        mAESKey = CONFIG.AESKeyIns.getAESKey();
        mCloudModel = CloudFactory.getInstance().newCloud(
                (CloudPagerApp) getApplication(), this, mAESKey);

        mLvView = (ListView) findViewById(R.id.list);
        mFiles = new ArrayList();

        // Reuses the folder row layout but hides each row's menu button and greys out files.
        mLvAdapter = new CloudFolderListAdapter(this, mFiles, null, mCloudModel) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                View menuButton = view.findViewById(R.id.img_more);
                if (menuButton != null) {
                    menuButton.setVisibility(View.GONE);
                }
                CloudInfo cloudInfo = (CloudInfo) mFiles.get(position);
                boolean isFolder = cloudInfo.isFolder;
                // only folders can be chosen as a move target
                view.setEnabled(isFolder);
                view.setBackgroundResource(isFolder ? R.drawable.bg_list :
                        R.drawable.background_normal);

                return view;
            }
        };


        mLvView.setAdapter(mLvAdapter);
        mLvView.setOnItemClickListener(this);
        // Created before load(), so onItemClick and invlidateBackPress always find a list.
        mHistoryCloudInfos = new ArrayList<CloudInfo>();
        load();

    }

    /**
     * With no model, each call returns a new empty CloudInfo, so fields set on it are not kept
     * between calls.
     */
    final CloudInfo getCurrentCloud() {
        return mCloudModel != null ? mCloudModel.getCurrentCloud() : new CloudInfo();
    }

    private String getUniqueId() {
        return getCurrentCloud().uniqueId;
    }


    CloudModel mCloudModel;

    /**
     * initLoader reuses an existing loader with id 0, for example after a rotation, while reload()
     * uses restartLoader to replace it.
     */
    protected void load() {
        getSupportLoaderManager().initLoader(0, null, this);
    }

    Loader mLoader;

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Returning null creates no loader, so the list stays empty.
        if (mCloudModel == null) {
            return null;
        }

        // On the first load no folder is chosen yet, so the model's root id becomes the current
        // folder.
        if (TextUtils.isEmpty(getCurrentCloud().uniqueId)) {
            getCurrentCloud().uniqueId = mCloudModel.getRootId(this);
        }

        // The loader is kept in mLoader so that other code can call onContentChanged on it to
        // trigger a reload.
        return mLoader = new CloudFolderLoader((CloudPagerApp) getApplication(), this,
                getCurrentCloud().uniqueId, getCurrentCloud().title, getCurrentCloud().parentUniqueId);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw-typed callback casts the result and forwards it to the List overload below.
        onLoadFinished(loader, (List) data);
    }

    public void onLoadFinished(Loader loader, List data) {
        // A null result keeps the rows already shown.
        if (data != null) {

            mFiles.clear();
            mFiles.addAll(data);
            mLvAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }


    public void onCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Returns the folder being viewed under the extra key "UNIQUE_ID"; at the top level this is
     * the root id set in onCreateLoader.
     */
    public void onMove(View view) {
        Intent data = new Intent();
        data.putExtra("UNIQUE_ID", getUniqueId());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.choose_move_folder_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home first steps back one folder. Only when the history is empty does it finish,
                // and the call then still falls through to super.
                if (invlidateBackPress()) {
                    return true;
                } else {
                    finish();
                }
                break;
            case R.id.action_new_folder:
                showNewFileDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showNewFileDialog() {
        FragmentUtil.OnDialogEditextListener listener = new FragmentUtil.OnDialogEditextListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, Editable editable) {
                // Only the OK button creates a folder; cancelling does nothing.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // An empty or null name shows an error dialog and creates nothing.
                    if (TextUtils.isEmpty(editable)) {
                        FragmentUtil.getDialog(ChooseMoveFolderActivity.this,
                                getString(R.string.error), getString(R.string.invalid_name),
                                null, getString(android.R.string.ok), null).show();
                        return;
                    }

                    final String newName = editable.toString();

                    if (mCloudModel != null) {
                        new AsyncTask<String, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(String... params) {
                                try {
                                    // Creates the new entry inside the folder being shown; any
                                    // Throwable becomes false so that onPostExecute can report it
                                    // on the UI thread.
                                    mCloudModel.newEmptyFile(getCurrentCloud().uniqueId, params[0],
                                            true, false, null);
                                } catch (Throwable ex) {
                                    return false;
                                }
                                return true;
                            }

                            @SuppressWarnings("deprecation")
                            @Override
                            protected void onPostExecute(Boolean success) {
                                if (!success) {
                                    showError(getString(R.string.common_error));
                                }
                                // Reloads only when the model reports that its content needs
                                // refreshing, whether or not the create succeeded.
                                if (mCloudModel.shouldUpdateContent()) {
                                    mLoader.onContentChanged();
                                }
                            }
                        }.execute(new String[]{newName});
                    }
                }
            }
        };
        FragmentUtil.getDialogWithEditText(
                this,
                getString(R.string.new_folder),
                getString(R.string.name),
                "",
                getString(android.R.string.cancel), getString(android.R.string.ok),
                listener
        ).show();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // activity is in the foreground.
        unregisterReceiver(mUpdateLocalReceiver);
        super.onPause();
    }


    @Override
    public void onResume() {
        // Registered on every resume and unregistered in onPause. Each resume also reloads the
        // shown folder.
        IntentFilter filter = new IntentFilter();
        filter.addAction(CONFIG.BROADCAST.ACTION_IMPORT);
        registerReceiver(mUpdateLocalReceiver, filter);
        if (mLoader != null) {
            mLoader.onContentChanged();
        }
        super.onResume();
    }


    /**
     * Pops the last visited folder and makes it current. For example, with history [root, A] while
     * viewing B, it goes back to A and leaves [root]. It returns false when the history is empty,
     * so the caller can finish instead.
     */
    public boolean invlidateBackPress() {
        boolean result = false;
        if (mHistoryCloudInfos != null) {
            int size = mHistoryCloudInfos.size();
            if (size != 0) {
                CloudInfo cloudInfo = (CloudInfo) mHistoryCloudInfos.get(size - 1);
                mHistoryCloudInfos.remove(size - 1);
                getCurrentCloud().uniqueId = cloudInfo.uniqueId;
                getCurrentCloud().title = cloudInfo.title;
                reload();
                result = true;
            }
        }
        return result;
    }

    protected void reload() {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Does not restart the loader itself; callers follow it with reload().
     */
    public void setUniqueId(String title, String uniqueId, String parentId) {
        // remember the current folder so back navigation can return to it
        CloudInfo cloudInfo = new CloudInfo();
        cloudInfo.uniqueId = getCurrentCloud().uniqueId;
        cloudInfo.title = getCurrentCloud().title;
        mHistoryCloudInfos.add(cloudInfo);
        getCurrentCloud().uniqueId = uniqueId;
        getCurrentCloud().title = title;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        CloudInfo cloudInfo = (CloudInfo) mFiles.get(position);
        // Taps on files are ignored, since only folders can be opened.
        if (cloudInfo != null && cloudInfo.isFolder) {
            setUniqueId(cloudInfo.title, cloudInfo.uniqueId, cloudInfo.parentUniqueId);
            reload();
        }
    }
}
