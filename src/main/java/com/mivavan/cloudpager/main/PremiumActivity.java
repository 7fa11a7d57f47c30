/*
 * Shows the premium upgrade screen: a fixed list of premium features, plus two ways to unlock
 * premium, an in-app purchase through BillingHelper and a redeem code checked by CPaperApi.
 * onCreate builds the list, picks the title from CloudPagerApp.isUpgraded, and starts connecting
 * the billing helper. onUpgrade starts a purchase with request code 9001, and onActivityResult
 * hands the matching result back to the helper. A successful purchase, an already-owned item, or
 * an accepted code relaunches SettingsActivity; an accepted code also first stores its expiry days
 * in preferences. The helper is released in onDestroy only if it is still connected.
 */
package com.mivavan.cloudpager.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.BillingHelper;
import com.android.volley.VolleyError;
import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseActivity;
import com.mivavan.cloudpager.base.BaseReponseInfo;
import com.mivavan.cloudpager.utils.ConnectionHelper;
import com.mivavan.cloudpager.utils.FragmentUtil;
import com.mivavan.cloudpager.utils.Logging;
import com.mivavan.cloudpaperapiclient.CPaperApi;
import com.mivavan.cloudpaperapiclient.event.ResponseListener;
import com.mivavan.util.PrefUtils;

import org.json.JSONObject;

import java.util.ArrayList;

public class PremiumActivity extends BaseActivity {

    private ListView mLv;
    private BillingHelper mHelper;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes the screen, and the event still reaches the superclass so
        // its default handling runs.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onUpgrade(View view) {
        // A purchase is only tried while the helper is connected; otherwise a toast reports the
        // Play Store connection error and nothing else happens.
        if (mHelper.isConnected()) {
            // The request code 9001 must match the one checked in onActivityResult, or the
            // purchase result is ignored. Return codes other than 7 lead to no action here.
            final int i = mHelper.buy("premium", this, 9001);
            if (i == 7) {
                // item already owned: restore
                SettingsActivity.relaunch(getApplicationContext(), null, true);
            }

        } else {
            Toast.makeText(this, R.string.err_play_store_connection, Toast.LENGTH_LONG).show();
        }
    }

    public void onRedeem(View view) {
        // The dialog has empty hint and default text, with cancel and continue buttons; all
        // results go to the listener below.
        FragmentUtil.getDialogWithEditText(this, getString(R.string.redeem_code),
                "", "",
                getString(android.R.string.cancel), getString(R.string.continue_), new FragmentUtil.OnDialogEditextListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, Editable text) {
                        // Only the continue button with non-empty text sends a request, so
                        // cancelling or submitting a blank code does nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE && !TextUtils.isEmpty(text)) {
                            CPaperApi.getInstance(PremiumActivity.this)
                                    .validate_redeem_code(
                                            text.toString(),
                                            new ResponseListener() {

                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    Logging.print("validate_redeem_code failed " + error);
                                                    // Network or server failures show the error's
                                                    // message; the stored expiry is left unchanged.
                                                    showError(error.getMessage());
                                                }

                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    // The JSON is parsed into PremiumInfo. A non-zero
                                                    // responeCode means the code was rejected and the
                                                    // server's message is shown; zero means accepted.
                                                    PremiumInfo info = ConnectionHelper.convertJsonToPremiumInfo(response.toString());
                                                    if (info.responeCode != 0) showError(info.message);
                                                    else {
                                                        Toast.makeText(PremiumActivity.this, getString(R.string.done), Toast.LENGTH_LONG).show();
                                                        // The expiry days are saved before SettingsActivity
                                                        // is relaunched.
                                                        saveRedeemResult(true, info.expDays);
                                                        SettingsActivity.relaunch(getApplicationContext(), null, true);
                                                    }
                                                }
                                            }
                                    );

                        }
                    }
                }).show();
    }

    /**
     * With valid true, expday is written under the redeem-expire key; with false, that key is
     * removed. In this class it is only called with true.
     */
    final void saveRedeemResult(boolean valid, int expday) {
        if (valid) PrefUtils.setInt(this, R.string.pre_key_redeeme_expire, expday);
        else PrefUtils.clearPref(this, R.string.pre_key_redeeme_expire);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK for request 9001 is processed, so a cancelled purchase leaves the
        // screen as it is. The relaunch happens only when the helper accepts the returned data.
        if (requestCode == 9001 && resultCode == RESULT_OK) {
            if (mHelper.processPurchaseResult(data)) {
                SettingsActivity.relaunch(getApplicationContext(), null, true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_go_pro);

        mLv = (ListView) findViewById(R.id.lv);
        final InFoAdapter adapter = new InFoAdapter(this);
        mLv.setAdapter(adapter);

        ((TextView) findViewById(R.id.tv_title)).setText(CloudPagerApp.isUpgraded(this) ? R.string.premium_title_upgraded : R.string.premium_title);

        // The helper is created and connected here; onUpgrade checks isConnected again before each
        // purchase.
        mHelper = new BillingHelper(this);
        mHelper.connect();
    }

    @Override
    protected void onDestroy() {
        // Release is skipped when the helper never connected.
        if (mHelper.isConnected()) mHelper.release();
        super.onDestroy();
    }

    /**
     * Supplies the six fixed feature rows, each a title and a description read from string
     * resources when the adapter is built.
     */
    class InFoAdapter extends BaseAdapter {

        private ArrayList<Info> infos;
        private Context context;

        InFoAdapter(Context context) {
            this.context = context;
            infos = new ArrayList<Info>();

            infos.add(new Info(getString(R.string.self_destroy), getString(R.string.self_destroy_desc)));
            infos.add(new Info(getString(R.string.p_monitor_folder), getString(R.string.file_observer_sum)));
            infos.add(new Info(getString(R.string.p_fake_app_icon), getString(R.string.fake_icon_desc)));
            infos.add(new Info(getString(R.string.p_fallback_failure), getString(R.string.fallback_failure_desc)));
            infos.add(new Info(getString(R.string.theme), getString(R.string.theme_desc)));
            infos.add(new Info(getString(R.string.others), getString(R.string.p_others_desc_)));
        }

        @Override
        public int getCount() {
            return infos.size();
        }

        @Override
        public Object getItem(int position) {
            return infos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are; only a missing row is inflated, and it is
            // inflated without a parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_info, null);
            }

            Info info = infos.get(position);
            TextView title = (TextView) convertView.findViewById(R.id.tv_title);
            TextView desc = (TextView) convertView.findViewById(R.id.tv_desc);

            title.setText(info.title);
            desc.setText(info.description);
            // The description view is hidden when its text is empty, so the row shows only its
            // title.
            desc.setVisibility(TextUtils.isEmpty(info.description) ? View.GONE : View.VISIBLE);

            return convertView;
        }
    }

    class Info {
        String title;
        String description;

        Info(String title, String desc) {
            this.title = title;
            this.description = desc;
        }
    }

    /**
     * Holds the redeem-code response: expDays is added to the responeCode and message fields that
     * onResponse reads.
     */
    public static class PremiumInfo extends BaseReponseInfo {
        public int expDays;
    }
}
