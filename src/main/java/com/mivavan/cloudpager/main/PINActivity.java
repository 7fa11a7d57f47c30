/*
 * Collects a secret as a drawn pattern, an on-screen keypad or the soft keyboard, and runs one of
 * four flows picked by the "extra_mode" string extra: verify the account PIN, create a new one,
 * re-enter it to confirm, or check the old PIN before a change. Every input path ends in
 * onButtonOK, which runs onInput on the thread pool for verification and change checks and
 * directly for the others. onInput moves between modes through onModeChange and setMode, which
 * only retitle the screen. A passed verification loads the account AES key into CONFIG.AESKeyIns,
 * may start services and returns the raw PIN in the result intent. Failed verifications raise a
 * stored counter that enforcePINFailurePolicy turns into a growing wait and, past a configured
 * threshold, cloud sign-out.
 */
package com.mivavan.cloudpager.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseActivity;
import com.mivavan.cloudpager.cloud.helper.DropBoxHelper;
import com.mivavan.cloudpager.db.DBHelper;
import com.mivavan.cloudpager.filechooser.FileChooserActivity;
import com.mivavan.cloudpager.model.AccountInfo;
import com.mivavan.cloudpager.service.ObserverService;
import com.mivavan.cloudpager.service.TaskIntentService;
import com.mivavan.cloudpager.service.WorkingService;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CryptUtil;
import com.mivavan.cloudpager.utils.FragmentUtil;
import com.mivavan.cloudpager.utils.Logging;
import com.mivavan.lib.pattern.LockPatternView;
import com.mivavan.util.PrefUtils;
import com.mivavan.util.ThemeUtil;
import com.freshdesk.mobihelp.b_2;

import java.util.List;

/**
 * Handles clicks on its own digit, delete, OK and screen-switch buttons; the delete button also
 * takes long clicks to clear the field.
 */
public class PINActivity extends BaseActivity implements View.OnClickListener,
        View.OnLongClickListener {

    /**
     * VERIFICATION and CHANGE_PIN check input against the stored PIN, CREATION takes a new one of
     * at least four characters, and REENTER compares against that first entry; a passed CHANGE_PIN
     * check moves on to CREATION.
     */
    public enum MODE {
        VERIFICATION, CREATION, REENTER, CHANGE_PIN
    }

    /**
     * Current flow; setMode and onModeChange both overwrite it, and it decides whether onButtonOK
     * goes to a background thread.
     */
    MODE mode;

    /**
     * Shared text field for the keypad (1) and keyboard (2) screens; pattern input goes straight
     * to onButtonOK without it.
     */
    EditText mEditPin;
    // screen type: 0 = pattern, 1 = keypad, 2 = keyboard
    int currentType;
    LockPatternView vPattern;
    /**
     * Account id from the "EXTRA_USER_ID" extra, used for the PIN check, the account lookup and
     * the hint lookup.
     */
    String mUserId;
    private View vPIN, vInputPinView;
    private TextView mTitleView;
    private TextView mAlert;
    /**
     * Drawable resolved from the theme attribute picked by cloud type; setMode shows it beside the
     * title only in VERIFICATION.
     */
    private int mIconResId;
    private ImageButton mNumPadView;

    /**
     * Set only when a CHANGE_PIN check passes; a non-empty value later tells REENTER to call
     * changePIN and the hint dialog to change the account hint too.
     */
    private String mOldPIN;
    /**
     * First entry taken in CREATION and compared in REENTER; emptied when the two entries differ.
     */
    private String mPin;

    final LockPatternView.OnPatternListener mLockPatternViewListener = new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternCellAdded(List ids) {
        }

        @Override
        public void onPatternCleared() {
            // Drops any pending delayed reset and restores the title for the current mode.
            Logging.print("onPatternCleared ");
            vPattern.removeCallbacks(mLockPatternViewReloader);
            setMode(mode);
        }

        @Override
        public void onPatternDetected(List ids) {
            Logging.print("onPatternDetected ");
            // Because && binds tighter than ||, creation and re-entry pass a pattern of any length
            // on, while verification and change checks reject one under four characters here,
            // before any stored check, so it does not count as a failure.
            String pattern = CONFIG.PIN.patternToString(ids);
            if (mode != MODE.VERIFICATION && mode != MODE.CHANGE_PIN
                    || pattern.length() >= 4) {
                onButtonOK(pattern);
            } else {
                updateUIOnPINFailed("");
            }
        }

        @Override
        public void onPatternStart() {
            Logging.print("onPatternStart ");
            // A new drawing cancels the pending one-second reset posted after a pass or fail, so
            // it cannot wipe the drawing in progress, and the Wrong display goes back to Correct.
            vPattern.removeCallbacks(mLockPatternViewReloader);
            vPattern.setDisplayMode(LockPatternView.DisplayMode.Correct);
            setMode(mode);
        }
    };

    /**
     * Posted 1000 ms after a pass or fail on the pattern screen; it clears the drawing and calls
     * onPatternCleared by hand so the title is restored.
     */
    final Runnable mLockPatternViewReloader = new Runnable() {
        public void run() {
            vPattern.clearPattern();
            mLockPatternViewListener.onPatternCleared();
        }
    };

    /**
     * While true, onButtonOK ignores all input. It is recomputed only in enforcePINFailurePolicy,
     * which runs on resume and after a failed check, so it stays true until the activity resumes
     * again.
     */
    private boolean mLock = false;

    final void enforcePINFailurePolicy() {
        // Outside VERIFICATION there is no lock at all.
        if (mode != MODE.VERIFICATION) {
            mLock = false;
        } else {
            final int failureCount = CONFIG.APP.getPINFailureCount(this);
            final int selfDestroyThreshhold = CONFIG.APP.getSelfDestroy(getApplicationContext());
            // prevent other attemps
            if (failureCount >= 3) {
                // Example: four failures with the last attempt at time T give a wait of 2^1 * 30 *
                // 60000 = 3,600,000 ms; at T + 50 min, 600 s remain and the alert shows the
                // elapsed-time form "10:00".
                long lockedTime = CONFIG.APP.getPINEnterTime(this);
                // Wait grows from 30 minutes at three failures and doubles with each further one:
                // 3 gives 30 min, 4 gives 60 min, 5 gives 120 min. It is counted from the time of
                // the last verification attempt.
                long remainingMillis = lockedTime + ((long) (Math.pow(2, failureCount - 3) * 30 * 60000)) - System.currentTimeMillis();
                // Integer division truncates, so less than a second left counts as zero and
                // unlocks.
                long remainingSeconds = (remainingMillis / 1000);
                if (remainingSeconds <= 0) {
                    mLock = false;
                    // Returning here also skips the self-destroy check below, so with three or
                    // more failures that check runs only while the wait is still running.
                    return;
                }
                mLock = true;
                mAlert.setText(getString(R.string.pin_waiting, DateUtils.formatElapsedTime(remainingSeconds)));
                mEditPin.setEnabled(true);
            } else {
                mLock = false;
            }
            // A threshold of 0 or less turns this off. Otherwise, reaching it signs out of Drive,
            // Box and OneDrive and unlinks Dropbox. Errors are only logged, so the PIN screen stays
            // usable.
            if (selfDestroyThreshhold > 0 && failureCount >= selfDestroyThreshhold) {
                try {
                    CONFIG.DRIVE.signout(getApplicationContext(), null);
                    DropBoxHelper.unlink2DB(getApplicationContext());
                    CONFIG.BOX.signout(getApplicationContext(), getApp());
                    CONFIG.ONEDRIVE.signout(getApplicationContext(), getApp());
                } catch (Throwable e) {
                    Logging.print(e);
                    e.printStackTrace();
                }
            }
        }
    }

    private void hideKeyboard() {
        // Disables and unfocuses the field before hiding the soft input; the same hide request is
        // posted again after 200 ms.
        mEditPin.setEnabled(false);
        mEditPin.setFocusable(false);
        mEditPin.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditPin.getWindowToken(), 0);

        mEditPin.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditPin.getWindowToken(), 0);
            }
        }, 200);
    }

    private void init() {
        mEditPin = (EditText) findViewById(R.id.unlock_edit_pin);
        mAlert = (TextView) findViewById(R.id.unlock_alert);
        mTitleView = (TextView) findViewById(R.id.unlock_title);
        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.unlock_button_delete).setOnClickListener(this);
        findViewById(R.id.unlock_button_delete).setOnLongClickListener(this);
        findViewById(R.id.unlock_button0).setOnClickListener(this);
        findViewById(R.id.unlock_button1).setOnClickListener(this);
        findViewById(R.id.unlock_button2).setOnClickListener(this);
        findViewById(R.id.unlock_button3).setOnClickListener(this);
        findViewById(R.id.unlock_button4).setOnClickListener(this);
        findViewById(R.id.unlock_button5).setOnClickListener(this);
        findViewById(R.id.unlock_button6).setOnClickListener(this);
        findViewById(R.id.unlock_button7).setOnClickListener(this);
        findViewById(R.id.unlock_button8).setOnClickListener(this);
        findViewById(R.id.unlock_button9).setOnClickListener(this);
        vPattern = (LockPatternView) findViewById(R.id.v_pattern);
        vPIN = findViewById(R.id.unlock_keyboard);
        vInputPinView = findViewById(R.id.v_input_pin);
        mNumPadView = (ImageButton) findViewById(R.id.button_numpad);
        mNumPadView.setOnClickListener(this);

        // The Done action on the soft keyboard submits the text just like the OK button.
        mEditPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onButtonOK(mEditPin.getText().toString());
                    return true;
                }
                return false;
            }
        });
        // changeLockScreen sets currentType again from the same stored screen type, then calls
        // setMode, which at this point has no icon yet.
        currentType = CONFIG.PIN.getScreenType(this);

        changeLockScreen(CONFIG.PIN.getScreenType(this));

        // The pattern listener is attached after the screen is laid out.
        vPattern.setOnPatternListener(mLockPatternViewListener);
    }

    private void moveToEndText() {
        // Keeps the cursor after the digit just appended and, through onValueChanged, clears any
        // alert.
        mEditPin.setSelection(mEditPin.getText().length());
        onValueChanged(mEditPin.getText().toString());
    }

    final void onButtonOK(final String data) {
        // Locked state and empty input are ignored, so no attempt is recorded and no counter
        // changes.
        if (mLock || TextUtils.isEmpty(data)) {
            return;
        }

        if (this.mode == MODE.VERIFICATION || this.mode == MODE.CHANGE_PIN) {
            // Runs onInput on the thread pool while a non-cancelable progress dialog covers the
            // screen.
            new AsyncTask<String, Void, Boolean>() {
                ProgressDialog progressDialog;

                @Override
                protected Boolean doInBackground(String... params) {
                    return onInput(params[0]);
                }

                @Override
                protected void onPreExecute() {
                    progressDialog = new ProgressDialog(PINActivity.this);
                    progressDialog.setMessage(getString(R.string.verifing_your_pin_));
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    progressDialog.dismiss();
                    if (!result) {
                        // Pattern screens get try_again, text screens wrong_pin; a saved hint is
                        // appended in the form "<alert> ( <hint label> : <hint> )".
                        String alert = getString(currentType == 0 ? R.string.try_again : R.string.wrong_pin);
                        String hint = DBHelper.getInstance(getApplicationContext()).getAccountHint(getApplicationContext(), mUserId);
                        if (!TextUtils.isEmpty(hint)) {
                            alert = String.format("%s ( %s : %s )", alert, getString(R.string.hint), hint);
                        }
                        // The policy runs after onInput has raised the failure count, so mLock
                        // reflects this attempt; the failure message set next replaces any wait
                        // text it wrote.
                        enforcePINFailurePolicy();
                        updateUIOnPINFailed(alert);
                        // If the pre_key_failure_fallback preference parses to 1, a single failure
                        // closes this screen with RESULT_CANCELED and opens FileChooserActivity;
                        // the default 0 keeps the screen open.
                        int number = PrefUtils.getStr2Int(getApplicationContext(), R.string.pre_key_failure_fallback, 0);
                        if (number == 1) {
                            setResult(RESULT_CANCELED);
                            finish();
                            startActivity(new Intent(getApplicationContext(), FileChooserActivity.class));
                        }
                    } else {
                        // In VERIFICATION onInput has already set the result and finished; in
                        // CHANGE_PIN the field is cleared and the flow moves to CREATION for the
                        // new PIN.
                        if (mode == MODE.CHANGE_PIN) {
                            updateUIOnPINPassed();
                            onModeChange(MODE.CREATION);
                        }
                        super.onPostExecute(result);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        } else {
            onInput(data);
        }
    }

    private void showKeyboard() {
        // Enables and focuses the field, then asks for the soft input 200 ms later.
        mEditPin.setEnabled(true);
        mEditPin.setFocusable(true);
        mEditPin.setFocusableInTouchMode(true);
        mEditPin.requestFocus();
        mEditPin.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEditPin, 0);
            }
        }, 200);
    }

    /**
     * Shown after a new PIN is confirmed; a non-empty hint is saved with CONFIG.PIN.setHint and,
     * during a change, also on the account, where failure only shows a toast. Any dismissal,
     * cancel included, finishes the activity with the RESULT_OK already set.
     */
    private void showSetHintDialog() {
        AlertDialog dialog = FragmentUtil.getDialogWithEditText(this, getString(R.string.passpharse_hint),
                getString(R.string.passpharse_hint), "", getString(android.R.string.cancel), getString(android.R.string.ok),
                new FragmentUtil.OnDialogEditextListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, Editable newValue) {
                        if (which == AlertDialog.BUTTON_POSITIVE) {
                            if (!TextUtils.isEmpty(newValue)) {
                                CONFIG.PIN.setHint(getApplicationContext(), newValue.toString());
                                if (!TextUtils.isEmpty(mOldPIN)) {
                                    try {
                                        CONFIG.ACCOUNT.changeHint(getApplicationContext(), newValue.toString());
                                    } catch (Throwable throwable) {
                                        Toast.makeText(getApplicationContext(), R.string.failed_to_set_hint_you_can_change_it_later_in_settings, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                });
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    // cycles pattern (0) -> keypad (1) -> keyboard (2) -> pattern
    private void switchScreen() {
        // The default of 2 covers case 1, so 1 goes to 2; any value outside 0 to 2 also goes to 2.
        int type = 2;
        switch (currentType) {
            case 0:
                type = 1;
                break;
            case 2:
                type = 0;
                break;
        }
        changeLockScreen(type);
    }

    final void updateUIOnPINFailed(String message) {
        // Pattern screens show Wrong for one second before the reloader clears them; text screens
        // just empty the field.
        if (currentType == 0) {
            vPattern.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            vPattern.postDelayed(mLockPatternViewReloader, 1000);
        } else {
            mEditPin.setText("");
        }
        mAlert.setText(message);
    }

    final void updateUIOnPINPassed() {
        // Same reset as on failure but with the Correct display and an empty alert.
        if (currentType == 0) {
            vPattern.setDisplayMode(LockPatternView.DisplayMode.Correct);
            vPattern.postDelayed(mLockPatternViewReloader, 1000);
        } else {
            mEditPin.setText("");
        }
        mAlert.setText("");

    }

    public void changeLockScreen(int type) {
        this.currentType = type;
        // Only type 2 shows the soft keyboard; types 0 and 1 hide it, and 1 shows the on-screen
        // keypad instead.
        switch (currentType) {
            case 0:
                hideKeyboard();
                vPattern.setVisibility(View.VISIBLE);
                vPIN.setVisibility(View.GONE);
                vInputPinView.setVisibility(View.GONE);
                mNumPadView.setImageResource(R.drawable.ic_numpad_light);
                mTitleView.setText(R.string.draw_unlock_pattern);
                mAlert.setText("");
                break;
            case 1:
                hideKeyboard();
                vPattern.setVisibility(View.GONE);
                vPIN.setVisibility(View.VISIBLE);
                vInputPinView.setVisibility(View.VISIBLE);
                mNumPadView.setImageResource(R.drawable.ic_keypad);
                mTitleView.setText(R.string.enter_pin);
                mAlert.setText("");
                break;
            case 2:
                vPattern.setVisibility(View.GONE);
                vPIN.setVisibility(View.GONE);
                vInputPinView.setVisibility(View.VISIBLE);
                mNumPadView.setImageResource(R.drawable.ic_patternlock);
                mTitleView.setText(R.string.enter_pin);
                mAlert.setText("");
                showKeyboard();
                break;
        }
        // Called last because the mode title depends on currentType and replaces the generic title
        // set above.
        setMode(mode);
    }

    @Override
    protected boolean checkSecurity() {
        // Always reports false to the base class.
        return false;
    }

    @Override
    public void onBackPressed() {
        // Canceled result, so the caller gets no PIN back.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // A separate if, not part of the chain below, so the remaining checks still run for this
        // id.
        if (id == R.id.button_support) {
            b_2.a(this);
        }
        if (id == R.id.button_numpad) {
            // Clears partial input so it does not carry over to the next screen type.
            mEditPin.setText("");
            switchScreen();
        } else if (id == R.id.unlock_button0) {
            mEditPin.getText().append('0');
            moveToEndText();
        } else if (id == R.id.unlock_button1) {
            mEditPin.getText().append('1');
            moveToEndText();
        } else if (id == R.id.unlock_button2) {
            mEditPin.getText().append('2');
            moveToEndText();
        } else if (id == R.id.unlock_button3) {
            mEditPin.getText().append('3');
            moveToEndText();
        } else if (id == R.id.unlock_button4) {
            mEditPin.getText().append('4');
            moveToEndText();
        } else if (id == R.id.unlock_button5) {
            mEditPin.getText().append('5');
            moveToEndText();
        } else if (id == R.id.unlock_button6) {
            mEditPin.getText().append('6');
            moveToEndText();
        } else if (id == R.id.unlock_button7) {
            mEditPin.getText().append('7');
            moveToEndText();
        } else if (id == R.id.unlock_button8) {
            mEditPin.getText().append('8');
            moveToEndText();
        } else if (id == R.id.unlock_button9) {
            mEditPin.getText().append('9');
            moveToEndText();
        } else if (id == R.id.unlock_button_delete) {
            final String text = mEditPin.getText().toString();
            if (!TextUtils.isEmpty(text) && text.length() > 0) {
                // Removes the last character only when there is one.
                mEditPin.setText(text.substring(0, text.length() - 1));
                moveToEndText();
            }
        } else if (id == R.id.button_ok) {
            onButtonOK(mEditPin.getText().toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_pin);
        try {
            // valueOf throws on a missing or unknown extra (null gives NullPointerException, an
            // unknown name IllegalArgumentException); the activity then finishes before any views
            // are bound.
            mode = MODE.valueOf(getIntent().getStringExtra("extra_mode"));
        } catch (Throwable e) {
            finish();
            return;
        }
        init();
        // Small screens hide the title view.
        if (getResources().getBoolean(R.bool.is_small)) {
            findViewById(R.id.title).setVisibility(View.GONE);
        }
        mUserId = getIntent().getStringExtra("EXTRA_USER_ID");

        // Without the extra the type is 2, which gets the local icon; 0, 1, 3 and 5 get the Drive,
        // Dropbox, Box and OneDrive icons.
        int cloudType = getIntent().getIntExtra("EXTRA_CLOUD_TYPE", 2);
        int resId;
        switch (cloudType) {
            case 0:
                resId = R.attr.icGDrive;
                break;
            case 1:
                resId = R.attr.icDropbox;
                break;
            case 3:
                resId = R.attr.icBox;
                break;
            case 5:
                resId = R.attr.icOneDrive;
                break;
            default:
                resId = R.attr.icLocal;
                break;
        }
        mIconResId = ThemeUtil.getResId(this, resId);

        // The intent action decides which service starts after a passed verification; the
        // comparison ignores case, and with no action both flags stay false.
        final String action = getIntent().getAction();
        if (!TextUtils.isEmpty(action)) {
            shouldStartObserverService = "com.mivavan.cloudpager.ObserverService.ACTION_GET_AESKEY"
                    .equalsIgnoreCase(action);
            shouldStartWorkingService = "com.mivavan.cloudpager.WorkingService.ACTION_GET_AESKEY".equalsIgnoreCase(action);
        }
        // Called again now that mIconResId is set, so the verification title gets its icon.
        setMode(mode);
    }

    private boolean shouldStartObserverService = false, shouldStartWorkingService = false;

    /**
     * Returns whether the input was accepted. It runs on a background thread for VERIFICATION and
     * CHANGE_PIN and on the UI thread for the others, where onButtonOK ignores the result.
     */
    public boolean onInput(String data) {
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        if (MODE.VERIFICATION == this.mode) { // verification PIN

            // Stored before the check on every attempt, so the wait in enforcePINFailurePolicy
            // counts from the latest attempt.
            CONFIG.APP.setPINEnterTime(this);

            if (CONFIG.ACCOUNT.isCorrectPIN(getApplicationContext(), data, mUserId)) {
                final AccountInfo accountInfo = DBHelper.getInstance(getApplicationContext()).getAccount(getApplicationContext(), mUserId);
                try {
                    // Decrypts the account keys with the entered PIN, Base64-decodes the AES key
                    // and stores it globally; any error in this block is only logged and the
                    // verification still succeeds.
                    CONFIG.AESKeyIns.setAESKey(CryptUtil.BASE64Helper
                            .decode(CONFIG.ACCOUNT
                                    .decryptAccountKeys(data, accountInfo).AESKey));
                    if (shouldStartObserverService) {
                        ObserverService.start(this);
                    }
                    if (shouldStartWorkingService) {
                        WorkingService.save(this);
                    }
                    if (CONFIG.CLOUD.shoudResumeSync(this)) {
                        // The same key is passed as both arguments.
                        TaskIntentService.local2Cloud(this,
                                CONFIG.AESKeyIns.getAESKey(), CONFIG.AESKeyIns.getAESKey());
                    }
                } catch (Throwable e) {
                    Logging.print(e);
                }
                // Remembers the screen type used so the next visit opens on it, then clears the
                // failure count.
                CONFIG.PIN.setScreenType(getApplicationContext(), currentType);
                CONFIG.APP.resetPINFailureCount(this);
                setResult(Activity.RESULT_OK, new Intent().putExtra("RAW_PIN", data));

                finish();
                return true;
            } else {
                // This stored count drives the wait and self-destroy rules in
                // enforcePINFailurePolicy.
                CONFIG.APP.increatePINFailureCount(this);
                return false;
            }
        } else if (this.mode == MODE.CHANGE_PIN) {
            if (CONFIG.ACCOUNT.isCorrectPIN(getApplicationContext(), data, mUserId)) {
                // Only records the old PIN; the switch to CREATION happens in onPostExecute.
                mOldPIN = data;
                return true;
            } else {
                return false;
            }
        } else if (this.mode == MODE.CREATION) {
            // Example: "123" stays in CREATION with pin_is_too_short on the keypad, or
            // connect_4dots on the pattern screen.
            if (data.length() >= 4) {
                updateUIOnPINPassed();
                this.mPin = data;
                onModeChange(MODE.REENTER);
                return true;
            } else {
                String msg = getString(currentType == 0 ?
                        R.string.connect_4dots : R.string.pin_is_too_short);
                updateUIOnPINFailed(msg);
                return false;
            }
        } else if (this.mode == MODE.REENTER) {
            if (data.equals(mPin)) {
                updateUIOnPINPassed();
                // mOldPIN is only set by the CHANGE_PIN flow. A plain creation skips changePIN and
                // only reports the new PIN back through the result. A failed change closes the
                // screen with no result, so the old PIN stays.
                if (!TextUtils.isEmpty(mOldPIN)) {
                    try {
                        CONFIG.ACCOUNT.changePIN(getApplicationContext(), mOldPIN, data);
                    } catch (Throwable throwable) {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.common_error), Toast.LENGTH_LONG).show();
                        finish();
                        return true;
                    }
                }
                Toast.makeText(getApplicationContext(), R.string.created_pin_successfully, Toast.LENGTH_LONG).show();
                CONFIG.PIN.setScreenType(getApplicationContext(), currentType);
                setResult(Activity.RESULT_OK, new Intent().putExtra("RAW_PIN", data));
                showSetHintDialog();
            } else {
                String msg = currentType == 0 ?
                        getString(R.string.try_again) : getString(R.string.passcodes_did_not_mismatch);
                updateUIOnPINFailed(msg);
                // A mismatch drops the first entry and starts creation over, so both entries must
                // be made again.
                mPin = "";
                onModeChange(MODE.CREATION);
                return true;
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        final int id = v.getId();

        if (id == R.id.unlock_button_delete) {
            mEditPin.setText("");
        }
        // Returns false, so the framework still delivers the click on release, and the delete
        // handler then finds an empty field and does nothing.
        return false;
    }

    public void onModeChange(MODE newMode) {
        this.mode = newMode;
        setMode(newMode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the lock each time the screen comes to the front, so an expired wait is
        // released here.
        enforcePINFailurePolicy();
    }

    public void onValueChanged(String s) {
        // Any keypad edit clears the alert, a wait message included, though mLock stays as it was.
        setAlertMessage("");
    }

    public void setAlertMessage(String message) {
        mAlert.setText(message);
    }

    public void setMode(MODE mode) {
        this.mode = mode;

        // Only retitles the screen; VERIFICATION also sets the cloud icon, and CHANGE_PIN has no
        // case, so its title is left as it was.
        switch (mode) {
            case VERIFICATION:
                mTitleView.setCompoundDrawablesWithIntrinsicBounds(mIconResId, 0, 0,
                        0);
                mTitleView
                        .setText(currentType == 0 ? R.string.draw_unlock_pattern
                                : R.string.enter_pin);
                break;
            case CREATION:

                mTitleView
                        .setText(currentType == 0 ? R.string.release_finger_when_done
                                : R.string.create_pin);
                break;
            case REENTER:
                mTitleView
                        .setText(currentType == 0 ? R.string.redraw_pattern_to_confirm
                                : R.string.confirm_pin);

                break;
        }
    }
}
