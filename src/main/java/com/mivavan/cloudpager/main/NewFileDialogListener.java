/*
 * Handles the new-item name dialog. On the positive button with a non-empty name, it creates an
 * empty folder or file in the fragment's current cloud folder on a pool thread. For a non-folder,
 * a name that FileUtil does not type as text is rebuilt with a .txt or .html extension, and a
 * created text file is opened for viewing. Success reloads the list when the model asks for it; a
 * failure shows the exception message.
 */
package com.mivavan.cloudpager.main;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseReponseInfo;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.cloudpager.utils.FragmentUtil;

class NewFileDialogListener implements FragmentUtil.OnDialogEditextListener {
	final MainFragment fragment;
	/**
	 * This decides whether newEmptyFile creates a folder and whether the name is forced to a text
	 * extension.
	 */
	final boolean isFolder;
	/**
	 * This picks ".html" over ".txt" when a non-text name has to be rebuilt.
	 */
	final boolean isRichText;

	NewFileDialogListener(MainFragment fragment, boolean isFolder, boolean isRichText) {
		this.fragment = fragment;
		this.isFolder = isFolder;
		this.isRichText =isRichText;
	}
	@Override
	public void onClick(DialogInterface dialog, int which, final Editable editable) {
		if (which==DialogInterface.BUTTON_POSITIVE) {
			// An empty name gets an error dialog and no task, so the model is never called with
			// "".
			if (TextUtils.isEmpty(editable)) {
				FragmentUtil.getDialog(fragment.getActivity(),
						fragment.getActivity().getString(R.string.error),
						fragment.getActivity().getString(R.string.invalid_name), null,
						fragment.getString(android.R.string.ok), null).show();
			} else {
				if (fragment.mCloudModel != null) {
					(fragment.new  SafeAsyn<Void, Void, BaseReponseInfo>(){

						@Override
						protected BaseReponseInfo doInBackground(Void... params) {
							try {
								// Code 0 with an empty message means success; the catch below uses
								// code 10 with the exception message.
								BaseReponseInfo baseReponseInfo = new BaseReponseInfo(0, "");

								String fileName = editable.toString();

								String mimeType = FileUtil.getMimeType(fileName);
								if(!isFolder)
									if(TextUtils.isEmpty(mimeType) || !mimeType.contains("text")){
										String simpleName = FileUtil.getNameWithoutExt(editable.toString());
										// The extension is swapped on the name without its old
										// extension, so a name FileUtil types as non-text becomes
										// that base plus ".txt", or ".html" when isRichText.
										fileName = String.format("%s"+ (isRichText? ".html" : ".txt"), simpleName);
									}

								// The parent is the uniqueId of the fragment's current cloud
								// folder, so the item is created where the user is browsing.
								CloudInfo cloudInfo = fragment.mCloudModel.newEmptyFile(fragment.getCurrentCloud().uniqueId,
										fileName,
										isFolder, false, null);
								if(!isFolder){
									//Create a new textfile, view content
									if(FileUtil.getMimeType(fileName).contains("text"))
									fragment.onViewFile(cloudInfo);
								}

								return baseReponseInfo;
							}catch (Throwable throwable){
								// Any Throwable, including one from onViewFile, turns into an
								// error response shown by onPostExecute.
								return new BaseReponseInfo(10, throwable.getMessage());
							}
						}

						@Override
						protected void onPostExecute(BaseReponseInfo baseReponseInfo) {
							if(getSafeActivity()!=null){
								if(baseReponseInfo.responeCode!=0){
									fragment.showError(baseReponseInfo.message);
								}else{
									//refresh list
									if(fragment.mCloudModel.shouldUpdateContent())
										fragment.mLoader.onContentChanged();

								}
							}
						}
					}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}
			} //editable not empty
		} //BUTTON_POSITIVE
	}
}
