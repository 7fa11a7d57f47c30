/*
 * Runs the app's settings screen, where the activity hosts one preference fragment and loads theme
 * colours and launcher icons into arrays that the dialog list adapters read. While resumed, both
 * the activity and the fragment listen to the default shared preferences. The activity rolls back
 * upgrade-only choices for users who are not upgraded and opens PremiumActivity; the fragment
 * refreshes summaries and starts work for single keys. Clicks on the PIN, clean-data, export and
 * folder entries start other activities for a result, and onActivityResult then relaunches
 * MainActivity, shows an export confirmation or stores the chosen folder.
 */
package com.mivavan.cloudpager.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseActivity;
import com.mivavan.cloudpager.cloud.CloudInterface;
import com.mivavan.cloudpager.filechooser.FolderChooserActivity;
import com.mivavan.cloudpager.model.AccountInfo;
import com.mivavan.cloudpager.model.GoogleDriveModel;
import com.mivavan.cloudpager.service.ObserverService;
import com.mivavan.cloudpager.service.TaskIntentService;
import com.mivavan.cloudpager.signin.LauncherUtil;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.Intents;
import com.mivavan.util.PrefUtils;

/**
 * Registered as a listener on the default shared preferences only between onResume and onPause, so
 * changes made while paused are not seen here.
 */
public class SettingsActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
		
	/**
	 * The single fragment created in onCreate; the change listener calls its reset methods, and a
	 * restored LaunchDialogFragment falls back to it.
	 */
	private SettingFragment mFragment;

    /**
     * Replaces whatever is in R.id.content, so calling it twice leaves one fragment;
     * commitAllowingStateLoss avoids the exception a plain commit throws once state has been
     * saved.
     */
    private void addFragment(int title, Fragment content){
        setTitle(title);
        getFragmentManager().beginTransaction()
                .replace(R.id.content, content)
                .commitAllowingStateLoss();
    }
	
	/**
	 * CLEAR_TOP with NEW_TASK brings MainActivity to the top and removes activities above it in
	 * the task, including this one; NEW_TASK also allows a non-activity context.
	 */
	public static void relaunch(Context context, Bundle extras, boolean preCheck){
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Language and theme changes pass true, while the PIN-change and clean-data results pass
        // false.
        intent.putExtra("SKIP_SECURITY_CHECK", preCheck);
		// Null extras add nothing, which is how onActivityResult calls it.
		if(extras != null){
			intent.putExtras(extras);
		}
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

        mThemeId = CONFIG.APP.getTheme(this);

        ActionBar bar = getSupportActionBar();
        if(bar != null){
            bar.setHomeButtonEnabled(true);
            // Before Lollipop the arrow is shown as the bar icon with the up affordance off; from
            // Lollipop it replaces the up indicator. Either way the tap arrives as
            // android.R.id.home.
            if (Build.VERSION.SDK_INT< Build.VERSION_CODES.LOLLIPOP) {
                bar.setDisplayHomeAsUpEnabled(false);
                bar.setIcon(R.drawable.icon_arrowback);
            } else {
                bar.setDisplayHomeAsUpEnabled(true);
                bar.setHomeAsUpIndicator(R.drawable.icon_arrowback);
            }
        }


        // A TypedArray must be recycled after use, which both loops below do.
        TypedArray ta = getResources().obtainTypedArray(R.array.theme_colors);
        // one extra entry for the random theme
        mCount = ta.length() + 1;
        mColors = new int[mCount-1];
        // Read once per onCreate, so ColorAdapter's check mark reflects the value at creation; a
        // stored -1 means the random theme.
        mSelectedTheme = PrefUtils.getInt(this, R.string.key_theme, 0);
        for (int i = 0; i < mCount-1; i++) {
            mColors[i] = ta.getColor(i, 0);
        }
        ta.recycle();

        // Icons are indexed by label position, so the drawable array must have at least as many
        // entries as the label array or getDrawable fails.
        mLaunchLabels = getResources().getStringArray(R.array.app_icon_names);
        TypedArray launchIconArray = getResources().obtainTypedArray(R.array.app_icon_drawables);
        int labelCount = mLaunchLabels.length;
        mLaunchIcons = new Drawable[labelCount];
        for (int i = 0; i < labelCount; i++) {
            mLaunchIcons[i] = launchIconArray.getDrawable(i);
        }
        launchIconArray.recycle();

        // Built before addFragment so the change listener and dialogs can reach it as soon as the
        // activity resumes.
        mFragment = new SettingFragment();
        addFragment(R.string.settings, mFragment);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes on home and still passes the item to super, which decides the returned value.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
		return super.onOptionsItemSelected(item);
	}

     @Override
     protected void onPause() {
         super.onPause();
         // Unregistering here matches the registration in onResume, so the listener never fires
         // while the activity is not in the foreground.
         PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
     }

     @Override
	protected void onResume() {
	    super.onResume();
         PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

     private int[] mColors;
     int mCount;
     private int mSelectedTheme;
     Drawable[] mLaunchIcons;
     String[] mLaunchLabels;
     private int mThemeId;

     @Override
     public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
         // The literal key "language" is compared directly, unlike the other keys, which come from
         // string resources.
         if("language".equals(key)){
         	relaunch(this, getIntent().getExtras(), true);
         }else if(getString(R.string.pre_file_observer_enable).equals(key)){

	         boolean observerEnable = prefs.getBoolean(key, false);

             // Upgraded users start or stop ObserverService to match the checkbox; other users can
             // only turn it off, which needs no action here.
             if(CloudPagerApp.isUpgraded(this)){
                 if(observerEnable){
                     ObserverService.start(this);
                 }else{
                     ObserverService.stop(this);
                 }
             }else {
                 if(observerEnable){
                     // Writing false fires this listener again with the same key, but that pass
                     // sees false and does nothing, so the rollback ends after one round.
                     PrefUtils.setBoolean(this, R.string.pre_file_observer_enable, false);
	                 mFragment.resetMonitorPref();
                     showUpgradeToast();
                 }
             }
         }else if(getString(R.string.key_theme).equals(key)){
             relaunch(this, getIntent().getExtras(), true);

         }else if(getString(R.string.pre_key_failure_fallback).equals(key)){
             if(!CloudPagerApp.isUpgraded(this)){
                 // Any non-zero choice is rolled back for users who are not upgraded. Clearing the
                 // key fires this listener again, and getStr2Int then returns the default 0, so no
                 // second rollback happens.
                 if(PrefUtils.getStr2Int(this, R.string.pre_key_failure_fallback, 0) != 0){
                     PrefUtils.clearPref(this, R.string.pre_key_failure_fallback);
	                 mFragment.resetfallbackPref();
                     showUpgradeToast();
                 }
             }
         }else if(getString(R.string.pre_self_destroy).equals(key)){
             if(!CloudPagerApp.isUpgraded(this)){
                 // Same rollback as the failure fallback: a non-zero value is cleared, the list is
                 // reset to its first entry and PremiumActivity opens.
                 if (PrefUtils.getStr2Int(this, R.string.pre_self_destroy, 0) != 0){
                     PrefUtils.clearPref(this, R.string.pre_self_destroy);
	                 mFragment.resetSeftDestroyPref();
                     showUpgradeToast();
                 }

             }
         }

     }

     /**
      * Despite the name, no toast is shown; it opens PremiumActivity with an empty bundle.
      */
     protected void showUpgradeToast() {
         Intents.startActivity(this, PremiumActivity.class, new Bundle(), false);
     }

     /**
      * Caches the two child views of an item_launch row and stores itself as the row's tag so
      * recycled rows skip findViewById.
      */
     class LaunchHolder{
         ImageView icon;
         TextView title;

         public LaunchHolder(View root){
             title = (TextView) root.findViewById(R.id.title);
             icon = (ImageView) root.findViewById(R.id.icon);

             root.setTag(this);
         }
     }

     /**
      * Lists one row per launcher label, reading the outer activity's mLaunchLabels and
      * mLaunchIcons, so it works only as an inner instance of SettingsActivity.
      */
     class LaunchAdapter extends ArrayAdapter{

         public LaunchAdapter(Context context) {
             super(context, 0);
             mLayoutInflater = LayoutInflater.from(context);
         }

         @Override
         public int getCount() {
             // The count comes from the labels rather than the adapter's own (empty) backing list,
             // which is why super gets no data.
             return mLaunchLabels.length;
         }

         private LayoutInflater mLayoutInflater;

         @Override
         public View getView(int position, View cv, ViewGroup parent) {
             LaunchHolder holder;
             if(cv == null){
                 // A new row gets a LaunchHolder; a recycled row already carries one in its tag
                 // from the first inflation.
                 cv = mLayoutInflater.inflate(R.layout.item_launch, null);
                 holder = new LaunchHolder(cv);
             }else{
                 holder = (LaunchHolder) cv.getTag();
             }
             holder.icon.setImageDrawable(mLaunchIcons[position]);
             holder.title.setText(mLaunchLabels[position]);
             return cv;
         }
     }

     /**
      * Same tag-caching pattern as LaunchHolder, for item_theme rows with a check mark view.
      */
     class ViewHolder{
         ImageView selected;
         TextView title;

         public ViewHolder(View root){
             title = (TextView) root.findViewById(R.id.title);
             selected = (ImageView) root.findViewById(R.id.selected);

             root.setTag(this);
         }
     }

     /**
      * Shows mCount rows: every colour from theme_colors plus a last row for the random theme.
      */
     class ColorAdapter extends ArrayAdapter{
         private LayoutInflater mLayoutInflater;

         public ColorAdapter(Context context) {
             super(context, 0);
             mLayoutInflater = LayoutInflater.from(context);
         }

         @Override
         public int getCount() {
             return mCount;
         }

         @Override
         public View getView(int position, View cv, ViewGroup parent) {
             ViewHolder holder = null;
             if(cv == null){
                 cv = mLayoutInflater.inflate(R.layout.item_theme, null);
                 holder = new ViewHolder(cv);
             }else{
                 holder = (ViewHolder) cv.getTag();
             }

             // The last position is the random theme, marked when the saved theme is -1; other
             // rows are marked when the saved index equals their position.
             if(position == mCount - 1){
                 holder.title.setBackgroundResource(R.drawable.bg_random_theme);
                 holder.selected.setVisibility(mSelectedTheme == -1 ? View.VISIBLE : View.INVISIBLE);
             }else{
                 holder.title.setBackgroundColor(mColors[position]);
                 holder.selected.setVisibility(mSelectedTheme == position ? View.VISIBLE : View.INVISIBLE);
             }

             return cv;
         }
     }

     /**
      * Request codes sent by SettingFragment's startActivityForResult calls and matched in its
      * onActivityResult.
      */
     public static final int REQEST_SET_LOCKER = 11;
     public static final int REQUEST_RESTART = 100;
     public static final int REQEST_EXPORT_DATA = 101;
     public static final int REQEST_CHOOSE_FOLDER = 102;


    /**
     * Lets the user pick one of the launcher icons listed by LaunchAdapter and updates the icon
     * preference to match.
     */
    public static class LaunchDialogFragment extends DialogFragment{

        private LaunchAdapter mLaunchAdapter;
        SettingFragment mFragment;

        public LaunchDialogFragment() {
        }

        /**
         * The fragment passed in is lost when the framework recreates the dialog, since it then
         * uses the empty constructor.
         */
        public LaunchDialogFragment(SettingFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // restored by the framework with no arguments: the activity's settings fragment is the shown one
            if (mFragment == null) mFragment = ((SettingsActivity) getActivity()).mFragment;
            // Built as an inner instance of the hosting SettingsActivity so it can read that
            // activity's icon and label arrays.
            mLaunchAdapter = ((SettingsActivity) getActivity()).new LaunchAdapter(getActivity());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.app_icon)
                    .setAdapter(mLaunchAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only upgraded users change the launcher; 'which' is the row index,
                            // used both for LauncherUtil and as the index into the icon and label
                            // arrays.
                            if(CloudPagerApp.isUpgraded(getActivity())){
                                LauncherUtil.setLauncher(getActivity(), which);
                                mFragment.resetIconPref(which);
                            }else {
                                ((SettingsActivity) getActivity()).showUpgradeToast();
                            }
                        }
                    });

            return builder.create();
        }

    }

     /**
      * Lists the colours and the random entry; a choice is only written to key_theme, and the
      * activity's listener then relaunches MainActivity.
      */
     public static class ColorDialogFragment extends DialogFragment{

         @Override
         public Dialog onCreateDialog(Bundle savedInstanceState) {
             AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
             builder.setTitle(R.string.theme)
                     .setAdapter(((SettingsActivity) getActivity()).new ColorAdapter(getActivity()), new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             // Users who are not upgraded may only pick index 0, the first colour;
                             // any other row opens PremiumActivity and nothing is saved.
                             if(!CloudPagerApp.isUpgraded(getActivity())
                                     && which != 0){
                                 ((SettingsActivity) getActivity()).showUpgradeToast();
                             } else{
                                 // Example: with mCount 9, rows 0 to 7 store their index and row 8
                                 // stores -1 for the random theme.
                                 if (which < ((SettingsActivity) getActivity()).mCount - 1) {
                                     PrefUtils.setInt(getActivity(), R.string.key_theme, which);
                                 } else {
                                     PrefUtils.setInt(getActivity(), R.string.key_theme, -1);
                                 }
                             }
                         }
                     });
             return builder.create();
         }
     }

    /**
     * Shows the settings from pref_settings and handles clicks on its entries; the activity calls
     * its reset methods to roll back upgrade-only values.
     */
    public static class SettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
		public SettingFragment() {
		}
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Codes not listed here pass straight to super with no action.
            switch (requestCode){
                case REQEST_SET_LOCKER:
                    // After a PIN change or clean-data run, a successful result relaunches
                    // MainActivity without the security-check skip.
                    if(resultCode == RESULT_OK){
                        relaunch(getActivity(), null, false);
                    }
                    break;
                case REQUEST_RESTART:
                    if(resultCode == RESULT_OK){
                        relaunch(getActivity(), null, false);
                    }
                    break;

                case REQEST_EXPORT_DATA:
                    if(resultCode == RESULT_OK){
                        ExportConfirmDialog dialog = new ExportConfirmDialog();
                        // The confirm dialog is a support fragment, so it is added through the
                        // activity's support manager; allowing state loss keeps the commit from
                        // throwing if this result arrives after state was saved.
                        FragmentManager fm = ((SettingsActivity) getActivity()).getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(dialog , "dialog");
                        ft.commitAllowingStateLoss();
                    }
                    break;
                case REQEST_CHOOSE_FOLDER:
                    if(resultCode == RESULT_OK){
                        // A null Uri changes nothing; otherwise only the Uri's path is stored,
                        // shown as the summary and passed to ObserverService.
                        Uri folerUri = data.getData();
                        if(folerUri != null){
                            PrefUtils.setString(getActivity(), R.string.pre_observered_folder_path, folerUri.getPath());
                        	findPreference(getString(R.string.pre_observered_folder_path)).setSummary(folerUri.getPath());
                            ObserverService.change(getActivity(), folerUri.getPath());
                        }
                    }
                    break;
            }

			super.onActivityResult(requestCode, resultCode, data);
		}




		private Preference mIconPref;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Preferences must be inflated before any findPreference call below, or they all
			// return null.
			addPreferencesFromResource(R.xml.pref_settings);

            Preference themePref = findPreference(getString(R.string.key_theme));

			findPreference(getString(R.string.pre_key_change_pin)).setOnPreferenceClickListener(this);
			findPreference(getString(R.string.key_export_data)).setOnPreferenceClickListener(this);
			findPreference(getString(R.string.key_clean_data)).setOnPreferenceClickListener(this);
            themePref.setOnPreferenceClickListener(this);
			findPreference(getString(R.string.pre_observered_folder_path)).setOnPreferenceClickListener(this);
            findPreference(getString(R.string.pre_observered_folder_path)).setSummary(
                    PrefUtils.getString(getActivity(), R.string.pre_observered_folder_path, getString(R.string.none)));
			((EditTextPreference) findPreference(getString(R.string.pre_key_pass_hint)))
                    .setSummary(CONFIG.PIN.getHint(getActivity()));
			((EditTextPreference) findPreference(getString(R.string.pre_key_cache_size))).setSummary(CONFIG.CACHE.getCacheSize(getActivity()));

            // The data exchange entry is kept only when the current cloud type is 0; otherwise it
            // is removed from the group with key "key_app_group".
            if(CONFIG.CLOUD.getCurrentCloudType(getActivity()) != 0){
                Preference dataExchange = findPreference(getString(R.string.pre_data_exchange));
                PreferenceGroup appPreGroup = (PreferenceGroup)findPreference("key_app_group");
                appPreGroup.removePreference(dataExchange);
            }

            mIconPref = findPreference(getString(R.string.pre_key_app_icon));
            mIconPref.setOnPreferenceClickListener(this);
            // Shows the icon and label of the launcher currently active, using the arrays the
            // activity filled in its onCreate before this fragment was added.
            resetIconPref(LauncherUtil.getLaunchId(getActivity()));
		}

	    @Override
	    public void onPause() {
		    // Paired with the registration in onResume; this listener and the activity's are
		    // separate and both fire while resumed.
		    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		    super.onPause();
	    }
		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();
			if(getString(R.string.pre_key_change_pin).equals(key)){
				Intent intent = new Intent(getActivity(), PINActivity.class);
				intent.putExtra("extra_mode", PINActivity.MODE.CHANGE_PIN.name());
				intent.putExtra("EXTRA_USER_ID", CONFIG.CLOUD.getCurrentUserId(getActivity()));
				startActivityForResult(intent, REQEST_SET_LOCKER);
			}else if(getString(R.string.key_clean_data).equals(key)){
				startActivityForResult(new Intent(getActivity(), ManageSpaceActivity.class), REQUEST_RESTART);
			}else if(getString(R.string.key_export_data).equals(key)){

                Intent intent = new Intent(getActivity(), PINActivity.class);
                intent.putExtra("extra_mode", PINActivity.MODE.VERIFICATION.name());
                intent.putExtra("EXTRA_USER_ID", CONFIG.CLOUD.getCurrentUserId(getActivity()));
				startActivityForResult(intent, REQEST_EXPORT_DATA);
			}else if(key.equals(getString(R.string.key_theme))){
                ColorDialogFragment dialog = new ColorDialogFragment();
                dialog.show(((SettingsActivity) getActivity()).getSupportFragmentManager(), "theme");

            }else if(getString(R.string.pre_observered_folder_path).equals(key)){

                Intent chooser = new Intent(getActivity(), FolderChooserActivity.class);
                startActivityForResult(chooser, REQEST_CHOOSE_FOLDER);
            }else if(getString(R.string.pre_key_app_icon).equals(key)) {

                new LaunchDialogFragment(this).show(((SettingsActivity) getActivity()).getSupportFragmentManager(), "launch");
            }

			// Returning false lets the preference's default click handling run as well.
			return false;
		}
		@Override
		public void onResume() {
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			super.onResume();
		}
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // The summary is updated first, so it shows the new hint even when changeHint throws
            // and the error toast appears.
            if(getString(R.string.pre_key_pass_hint).equals(key)){
                ((EditTextPreference) findPreference(key)).setSummary(prefs.getString(key, ""));
				try {
                    CONFIG.ACCOUNT.changeHint(getActivity(), prefs.getString(key, ""));
				} catch (Throwable e) {
					Toast.makeText(getActivity(), R.string.failed_to_set_hint_you_can_change_it_later_in_settings, Toast.LENGTH_LONG).show();
				}
                 
            }else if(getString(R.string.pre_key_cache_size).equals(key)) {
                // An empty value falls back to "50"; setText persists that value, so the stored
                // size becomes "50" as well as the summary.
                String size = prefs.getString(key, "50");
                if(TextUtils.isEmpty(size)){
                    size = "50";
                }
                ((EditTextPreference) findPreference(key)).setText(size);
                ((EditTextPreference) findPreference(key)).setSummary(size);

            }else if(getString(R.string.pre_data_exchange).equals(key)) {

                // The Drive connection and policy change run on a new thread, not on the main
                // thread, which shows the result. A failed connection shows nothing.
                final Activity activity = getActivity();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the new thread, using the activity captured before the thread
                        // started together with the AES key from CONFIG.
                        final GoogleDriveModel gDiver = new GoogleDriveModel((CloudPagerApp) activity.getApplication(),
                                CONFIG.AESKeyIns.getAESKey(), activity);
                        gDiver.connnect(null, new CloudInterface.CloudConnectionCallbacks() {
                            @Override
                            public void onCloudConnected(AccountInfo info) {
                                // The upload policy call runs on the connection callback's thread;
                                // only the toast is posted to the UI thread.
                                final boolean done = gDiver.setFileUploadPolicy();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, done ?
                                                R.string.successfully : R.string.failed_to_change_data_policy, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            @Override
                            public void onCloudConnectionFailed(String message) {
                            }
                        });
                    }
                }).start();
            }
		}

        /**
         * The id indexes the activity's icon and label arrays; any failure, such as an id outside
         * them, leaves the preference unchanged.
         */
        protected void resetIconPref(int id) {
            try{

                mIconPref.setIcon(((SettingsActivity) getActivity()).mLaunchIcons[id]);
                mIconPref.setSummary(((SettingsActivity) getActivity()).mLaunchLabels[id]);
            }catch (Throwable throwable) {
                // Ignore
            }
        }

        /**
         * The observer checkbox sits inside the "monitor_screen" sub-screen, so it is looked up
         * there; failures are ignored.
         */
        protected void resetMonitorPref() {
            try{
                PreferenceScreen monitorPref = (PreferenceScreen) findPreference("monitor_screen");
                CheckBoxPreference observerCOb = (CheckBoxPreference) monitorPref.findPreference(
                        getString(R.string.pre_file_observer_enable));
                observerCOb.setChecked(false);
            }catch (Throwable throwable) {
                // Ignore
            }
        }

        /**
         * Selects entry 0 and sets its label as the summary so the list matches the cleared
         * preference.
         */
        protected void resetSeftDestroyPref() {
            try {
                ListPreference selfDestroyPref =
                        (ListPreference) findPreference(getString(R.string.pre_self_destroy));
                selfDestroyPref.setValueIndex(0);
                selfDestroyPref.setSummary(getResources()
                        .getStringArray(R.array.self_destroy_entries)[0]);

            }catch (Throwable throwable) {
                // Ignore
            }
        }

        /**
         * Same reset as resetSeftDestroyPref, for the failure fallback list and its entries array.
         */
        protected void resetfallbackPref() {
            try {
                ListPreference fallbackacPref =
                        (ListPreference) findPreference(getString(R.string.pre_key_failure_fallback));
                fallbackacPref.setValueIndex(0);
                fallbackacPref.setSummary(getResources()
                        .getStringArray(R.array.failure_fallback_entries)[0]);
            }catch (Throwable throwable) {
                // Ignore
            }
        }

    }

    /**
     * Shown after PIN verification succeeds for export; continuing starts the export task, and
     * cancelling only closes the dialog.
     */
    public static class ExportConfirmDialog extends DialogFragment{
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.export_data)
                    .setMessage(R.string.export_data_message)
                    .setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The export itself runs in TaskIntentService under this action
                            // string; the dialog closes without waiting for it.
                            TaskIntentService.start(getActivity(), "com.mivavan.cloudpager.ACTION_EXPORT_DATA");
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
    }
}
