/*
 * Lets fragments show errors through their hosting BaseActivity, and does nothing once detached,
 * when getActivity returns null.
 */
package com.mivavan.cloudpager.base;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

	public void showError(String message) {
		BaseActivity activity = getBaseActivity();
		if (activity != null) {
			activity.showError(message);
		}
	}
}
