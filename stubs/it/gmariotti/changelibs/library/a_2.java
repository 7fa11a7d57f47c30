// Stand-in for the change-log library's dialog: lists the app's changes from res/values/changelog.xml.
package it.gmariotti.changelibs.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;

import com.mivavan.cloudpager.R;

/**
 * Shows the changelog_changes strings as bulleted lines, one per line, under the changelog title.
 */
public class a_2 extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] changes = getResources().getStringArray(R.array.changelog_changes);
		for (int i = 0; i < changes.length; i++) {
			changes[i] = "\u2022 " + changes[i];
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.changelog_title)
				.setMessage(TextUtils.join("\n", changes))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
