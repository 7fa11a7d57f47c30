/*
 * Builds AlertDialogs with an optional title, message and two buttons. One variant adds an
 * EditText whose text is passed back on a button press. The class also switches fragments inside a
 * container. add first has hide commit a separate transaction that hides every fragment in the
 * given list. Then, in its own transaction, add shows the fragment already registered under the
 * new one's class name, or adds the new one under that tag. Both commits allow state loss.
 */
package com.mivavan.cloudpager.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.List;

public class FragmentUtil {
    /**
     * Button callback that also receives the live Editable of the dialog's text field, so read it
     * during the call.
     */
    public interface OnDialogEditextListener {
        public void onClick(DialogInterface dialog, int which, Editable text);
    }

    public static void add(List<Fragment> fragments, FragmentManager fragmentManager,
            int resContainer, Fragment fragment) {

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        if (fragment != null) {
            // The tag is the class's simple name, so a second fragment of the same class is not
            // added here; the existing one is shown and the passed instance is ignored.
            String tag = fragment.getClass().getSimpleName();
            Fragment oldFragment = fragmentManager.findFragmentByTag(tag);

            // hide commits before this transaction, so a target that is in the list gets hidden
            // and is then shown again here.
            hide(fragments, fragmentManager);
            if (oldFragment != null) {
                fragmentTransaction.show(oldFragment);
            } else {
                try {
                    fragmentTransaction.add(resContainer, fragment, tag);
                } catch (Exception e) {
                    Logging.print(e);
                }
            }
            // A null fragment skips everything, including the hide. If add throws, the commit
            // still runs, carrying only the animations.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public static AlertDialog getDialog(Context activity, String title, String message,
            String negativeTitle, String positiveTitle,
            final DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Each part is set on the created dialog only when its text is non-empty, so an empty
        // button title leaves that button out.
        final AlertDialog dialog = builder.create();

        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
            dialog.setMessage(message);
        }

        if (!TextUtils.isEmpty(positiveTitle)) {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveTitle,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // Dismisses before forwarding. which is BUTTON_POSITIVE here and
                            // BUTTON_NEGATIVE below, so one listener can tell the buttons apart.
                            d.dismiss();
                            if (listener != null) {
                                listener.onClick(d, which);
                            }
                        }
                    });
        }

        if (!TextUtils.isEmpty(negativeTitle)) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeTitle,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.dismiss();
                            if (listener != null) {
                                listener.onClick(d, which);
                            }
                        }
                    });
        }

        // Cancelling with back dismisses the dialog without calling the listener, since no cancel
        // listener is set.
        dialog.setCancelable(true);
        return dialog;
    }

    public static AlertDialog getDialogWithEditText(Context activity, String title, String message,
            String value, String negativeTitle, String positiveTitle,
            final OnDialogEditextListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final AlertDialog dialog = builder.create();
        final EditText editText = new EditText(activity);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setText(value);
        // Once the field gains focus, the window asks for the soft keyboard to stay visible.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.setView(editText);

        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
            dialog.setMessage(message);
        }

        if (!TextUtils.isEmpty(positiveTitle)) {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveTitle,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.dismiss();
                            if (listener != null) {
                                // Passes the field's current Editable, not the starting value.
                                listener.onClick(d, which, editText.getEditableText());
                            }
                        }
                    });
        }

        if (!TextUtils.isEmpty(negativeTitle)) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeTitle,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.dismiss();
                            if (listener != null) {
                                listener.onClick(d, which, editText.getEditableText());
                            }
                        }
                    });
        }

        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Hides all non-null fragments in one transaction. Any Throwable is logged, so add still
     * proceeds.
     */
    private static void hide(List<Fragment> fragments, FragmentManager fragmentManager) {
        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        fragmentTransaction.hide(fragment);
                    }
                }
            }

            fragmentTransaction.commitAllowingStateLoss();
        } catch (Throwable e) {
            Logging.print(e);
        }
    }
}
