/*
 * Shows the image files of one cloud folder as full-screen, swipeable pages, opened through start
 * with the id of the photo to show first and the id of its parent folder. onCreate builds the
 * cloud model and starts a folder loader. onLoadFinished keeps only the image entries in
 * brotherCloudInfos, finds the launched photo's position and hands the list to a pager adapter
 * whose pages each hold a zoomable PhotoView. Share, delete, rotate and print act on the visible
 * page, and network work runs in AsyncTasks behind a progress dialog. Taps and a Handler task run
 * after 3000 ms show and hide the action bar and system bars.
 */
package com.mivavan.cloudpager.viewer;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.mivavan.about.transformer.DepthPageTransformer;
import com.mivavan.cloudpager.CloudPagerApp;
import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.base.BaseActivity;
import com.mivavan.cloudpager.cloud.CloudFolderLoader;
import com.mivavan.cloudpager.cloud.CloudInfo;
import com.mivavan.cloudpager.model.CloudFactory;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CommonUtils;
import com.mivavan.cloudpager.utils.FileUtil;
import com.mivavan.cloudpager.utils.FragmentUtil;
import com.mivavan.cloudpager.utils.Logging;
import com.mivavan.cloudpager.utils.PrintUtils;
import com.mivavan.cloudpager.utils.ShareUtils;
import com.mivavan.lib.customview.CPViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The same instance receives both the folder loader callbacks and the pager's page-change events,
 * so it drives loading, paging and titles together. The raw LoaderCallbacks type is why
 * onLoadFinished also has an Object overload.
 */
public class PhotoViewerActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {
	protected ViewPager mViewPager;
	protected DropboxPagerAdapter mAdapter;
	/**
	 * Image entries of the folder in loader order. The adapter, the title updates and every menu
	 * action index into this list, and it is cleared and refilled on each load.
	 */
	protected List brotherCloudInfos;
	/**
	 * Position of the shown page in brotherCloudInfos. It is set from the launched id on load,
	 * clamped to the list end, and moved by onPageSelected.
	 */
	protected int mCurrentIndex = 0;
	/**
	 * Unique id of the photo passed to start, matched against each loaded entry to choose the
	 * first page.
	 */
	private String id;
	Loader mLoader;
	private View mDecorView;
	private byte[] mAESKey;
	CloudModel mCloudModel;
	private String parentId;
	protected Handler mHandler = new Handler();
	ActionBar mAb = null;
	/**
	 * Posted with a 3000 ms delay after create, after each menu action and when a tap shows the
	 * bar. removeCallbacks before each repost leaves only one run pending. Errors while hiding are
	 * logged, not thrown.
	 */
	Runnable mAutoHideActionTask = new Runnable() {

		@Override
		public void run() {
			if (mAb != null) {
				try {
					mAb.hide();
					turnMagicModeOff();
				} catch (Throwable throwable) {
					Logging.print(throwable);
				}
			}
		}
	};

	private void print() {
		// Downloads the current page's file, decodes it to a Bitmap and sends it to PrintUtils
		// with the title minus its extension. A null download or an undecodable image returns
		// false, which onPostExecute shows as the common error.
		new AsyncTask<Void, Void, Boolean>() {

			private ProgressDialog progressDialog;

			@Override
			protected Boolean doInBackground(Void... voids) {
				try {
					boolean result = true;
					// Uses the pager's current item, which onPageSelected also copies into
					// mCurrentIndex.
					CloudInfo cloudInfo = (CloudInfo) brotherCloudInfos.get(mViewPager.getCurrentItem());

					if (cloudInfo == null) {
						return false;
					} else if (mCloudModel != null) {
						byte[] bytes = mCloudModel.download(cloudInfo.uniqueId);

						if (bytes == null) {
							return false;
						}

						Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

						if (bitmap == null) {
							return false;
						} else {
							PrintUtils.doPhotoPrint(PhotoViewerActivity.this, FileUtil.getNameWithoutExt(cloudInfo.title), bitmap);
						}
					}

					return result;
				} catch (Throwable throwable) {
					// Any exception, including an index outside brotherCloudInfos, ends as false
					// and so as the error message.
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (!result) {
					showError(getString(R.string.common_error));
				}
				super.onPostExecute(result);
			}

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(PhotoViewerActivity.this);
				progressDialog.setMessage(getString(R.string.please_wait_));
				progressDialog.show();
				super.onPreExecute();
			}
		}.execute();
	}

	private void rotatePhotoView(float degree) {
		try {
			int currrentIndex = mViewPager.getCurrentItem();
			// Pages are tagged with their Integer position in instantiateItem, so the tag lookup
			// finds the visible page's PhotoView. If nothing matches, the call on null throws and
			// the exception is only logged.
			PhotoView photoView = (PhotoView) mViewPager.findViewWithTag(currrentIndex);
			// Rotation is relative, so two left turns from 0 give -180 degrees. It changes the
			// view only, not the stored file.
			photoView.setRotationBy(degree);
		} catch (Throwable tb) {
			Logging.print(tb);
		}
	}

	private void share() {
		// Sharing needs a fresh download, so without a network only the error is shown and no task
		// starts.
		if (!CommonUtils.isConnnectedNetwork(getApplicationContext())) {
			showError(getString(R.string.not_connected_internet));
		} else {
			new AsyncTask<Void, Void, Void>() {

				ProgressDialog progressDialog;
				boolean failed;

				@Override
				protected Void doInBackground(Void[] params) {
					FileOutputStream fo = null;
					try {
						CloudInfo cloudInfo = (CloudInfo) brotherCloudInfos.get(mCurrentIndex);
						byte[] bytes = mCloudModel.download(cloudInfo.uniqueId);
						// new File(title).getName() keeps only the last path part, so a title such
						// as "a/b.jpg" is written as "b.jpg" in the temp directory.
						File tempImage = new File(FileUtil.getTempDirectory(getApplicationContext()), new File(cloudInfo.title).getName());
						File canonicalImage = tempImage.getCanonicalFile();

						// Compares the canonical parent of the file with the canonical temp
						// directory. If resolving the name leaves that directory, the task returns
						// without writing and without setting failed, so no error is shown.
						if (canonicalImage.getParentFile() == null || tempImage.getParentFile() == null
								|| !canonicalImage.getParentFile().equals(tempImage.getParentFile().getCanonicalFile())) {
							return null;
						}

						// Removes an older copy of the same name so the new bytes replace it.
						if (tempImage.exists()) {
							tempImage.delete();
						}

						fo = new FileOutputStream(tempImage);
						fo.write(bytes);
						CONFIG.CACHE.setAutoTempDelete(getApplicationContext());
						startActivity(ShareUtils.getSingleShareIntent(getApplicationContext(), "image/*", Uri.fromFile(tempImage)));
					} catch (Throwable e) {
						// Any failure, from download to starting the share intent, is reported
						// once on the UI thread in onPostExecute.
						failed = true;
					} finally {
						if (fo != null) {
							try {
								fo.close();
							} catch (IOException e) {
							}
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (failed) {
						showError(getString(R.string.common_error));
					}
					super.onPostExecute(result);
				}

				@Override
				protected void onPreExecute() {
					progressDialog = new ProgressDialog(PhotoViewerActivity.this);
					progressDialog.setMessage(getString(R.string.please_wait_));
					progressDialog.show();
				}
			}.execute();
		}
	}

	/**
	 * The bundle keys must match those read in onCreate. Without extras, onCreate builds no model
	 * and starts no loader.
	 */
	public static void start(Context context, String id, String parentId, String url, String title) {
		Bundle bundle = new Bundle();
		bundle.putString("UNIQUE_ID", id);
		bundle.putString("PARENT_UNIQUE_ID", parentId);
		bundle.putString("title", title);
		bundle.putString("URL", url);
		Intent intent = new Intent(context, PhotoViewerActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	@Override
	protected void initActionBar() {
		mAb = getSupportActionBar();

		if (mAb != null) {
			// ARGB colour with alpha 0x88, giving a half-transparent black bar over the photo.
			ColorDrawable transparentDrawable = new ColorDrawable(Color.parseColor("#88000000"));
			mAb.setBackgroundDrawable(transparentDrawable);
			mAb.setHomeButtonEnabled(false);
			mAb.setDisplayHomeAsUpEnabled(true);
			mAb.setHomeAsUpIndicator(R.drawable.icon_arrowback);
			// The bar starts hidden and the system bars go immersive, so the photo opens full
			// screen.
			mAb.hide();
			turnMagicModeOn();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set. The fullscreen flag hides the
		// status bar apart from the system UI flags set later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDecorView = getWindow().getDecorView();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Bundle savedBundle = getIntent().getExtras();

		if (savedBundle != null) {
			// The cloud model is built before initLoader, because onCreateLoader returns no loader
			// while mCloudModel is null.
			mAESKey = CONFIG.AESKeyIns.getAESKey();
			mCloudModel = CloudFactory.getInstance().newCloud((CloudPagerApp) getApplication(), this, mAESKey);
			String title = savedBundle.getString("title");
			id = savedBundle.getString("UNIQUE_ID");
			parentId = savedBundle.getString("PARENT_UNIQUE_ID");
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_photo_viewer);
			getSupportActionBar().setTitle(title);
			mViewPager = (CPViewPager) findViewById(R.id.pager);

			brotherCloudInfos = new ArrayList();

			mHandler.postDelayed(mAutoHideActionTask, 3000);
			// Loader id 0. Results arrive in onLoadFinished on the UI thread.
			getSupportLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		Loader loader = null;

		if (mCloudModel != null) {
			// parentId is passed for all three folder arguments, so the loader lists the folder
			// holding the launched photo. The loader is kept in mLoader so onDelete can trigger a
			// reload.
			loader = new CloudFolderLoader((CloudPagerApp) getApplication(), getApplicationContext(), parentId, parentId, parentId);
			mLoader = loader;
		} else {
			loader = null;
		}

		return loader;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.image_viewer_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	public void onDelete() {
		if (mCloudModel != null) {
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						int currentIndex = mViewPager.getCurrentItem();

						// Guards against the list having shrunk since the dialog was shown. An
						// index past the end reports an error instead of deleting.
						if (currentIndex > (brotherCloudInfos.size() - 1)) {
							return false;
						}

						CloudInfo cloudInfo = (CloudInfo) brotherCloudInfos.get(currentIndex);
						mCloudModel.delete(cloudInfo.parentUniqueId, cloudInfo.uniqueId, cloudInfo.isFolder);
						return true;
					} catch (Throwable throwable) {

					}

					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (!result) {
						showError(getString(R.string.common_error));
					}

					// When the model asks for a refresh, onContentChanged makes the loader reload
					// the folder. The result comes back through onLoadFinished and rebuilds the
					// pager with the shorter list.
					if (mCloudModel.shouldUpdateContent()) {
						mLoader.onContentChanged();
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The raw callback type delivers Object, so this casts and forwards to the List overload.
		onLoadFinished(loader, (List) data);
	}

	public void onLoadFinished(Loader loader, List data) {
		brotherCloudInfos.clear();
		Iterator iterator = data.iterator();

		while (true) {
			if (!iterator.hasNext()) {
				break;
			}
			CloudInfo cloudInfo = (CloudInfo) iterator.next();

			// Only entries whose MIME type contains "image", such as "image/jpeg", become pages.
			if (cloudInfo.mimeType.contains("image")) {
				brotherCloudInfos.add(cloudInfo);
				// indexOf on the filtered list gives the page position, not the position in data.
				if (id.equals(cloudInfo.uniqueId)) {
					mCurrentIndex = brotherCloudInfos.indexOf(cloudInfo);
				}
			}
		}

		// A folder with no images left closes the viewer.
		if (brotherCloudInfos.size() == 0) {
			finish();
		} else {
			// If the launched id is no longer present, mCurrentIndex keeps its earlier value. For
			// example, viewing the last of five images at index 4 and deleting it reloads four
			// images, so 4 is clamped to 3.
			if (mCurrentIndex > (brotherCloudInfos.size() - 1)) {
				mCurrentIndex = (brotherCloudInfos.size() - 1);
			}
			// A new adapter on each load makes the pager recreate every page from the refreshed
			// list.
			mAdapter = new DropboxPagerAdapter();
			mViewPager.setAdapter(mAdapter);
			mViewPager.setOnPageChangeListener(this);
			mViewPager.setPageTransformer(true, new DepthPageTransformer());
			// false jumps straight to the page without a scroll animation.
			mViewPager.setCurrentItem(mCurrentIndex, false);
			mAb.setTitle(((CloudInfo) brotherCloudInfos.get(mCurrentIndex)).title);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Restarting the timer keeps the bar visible for another 3000 ms after any menu action.
		mHandler.removeCallbacks(mAutoHideActionTask);
		mHandler.postDelayed(mAutoHideActionTask, 3000);

		switch (menuItem.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.action_share:
			share();

			break;

		case R.id.action_delete:
			FragmentUtil.getDialog(this, getString(R.string.delete), getString(R.string.do_you_want_to_delete_the_file_s_), getString(android.R.string.cancel), getString(android.R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE)
						onDelete();
				}
			}).show();

			// Returns at once, and deletion starts only when the dialog's positive button is
			// pressed.
			return true;

		case R.id.action_rotate_left:
			rotatePhotoView(-90);

			break;

		case R.id.action_rotate_right:
			rotatePhotoView(90);

			break;

		case R.id.action_print:
			print();

			break;

		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps mCurrentIndex in step with the pager, so share and the adapter's loading window
		// follow the visible page.
		mCurrentIndex = position;
		mAb.setTitle(((CloudInfo) brotherCloudInfos.get(position)).title);
	}

	@Override
	protected void setCustomTheme() {
	}

	public void turnMagicModeOff() {
		// On API 19 and up the layout flags stay set, so the content keeps its full-screen layout
		// while the bars show. Older versions clear all flags.
		if (CloudPagerApp.API19) {
			mDecorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		} else {
			mDecorView.setSystemUiVisibility(0);
		}
	}

	public void turnMagicModeOn() {
		// Three levels apply: sticky immersive on API 19, fullscreen plus hidden navigation on API
		// 16, and hidden navigation only below that.
		if (CloudPagerApp.API19) {
			mDecorView.setSystemUiVisibility(
					// Hide navigation bar
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
							View.SYSTEM_UI_FLAG_FULLSCREEN);
		} else if (CloudPagerApp.API16) {
			mDecorView.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN |
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else {
			mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	/**
	 * Builds each page in code as a FrameLayout holding a progress bar and a PhotoView. The page
	 * object is the FrameLayout itself, which is why isViewFromObject compares by identity and
	 * destroyItem removes it directly.
	 */
	class DropboxPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(ViewGroup viewGroup, int index, Object object) {
			viewGroup.removeView((View) object);
		}

		@Override
		public int getCount() {
			// Reads the shared list, so the count follows brotherCloudInfos.
			return brotherCloudInfos.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return ((CloudInfo) brotherCloudInfos.get(position)).title;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			FrameLayout frameLayout = new FrameLayout(getApplicationContext());
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			frameLayout.setLayoutParams(flp);

			ProgressBar progressBar = new ProgressBar(getApplicationContext());
			FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			progressLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			progressBar.setLayoutParams(progressLp);

			PhotoView photoView = new PhotoView(container.getContext());
			// Integer tag that rotatePhotoView uses to find this page.
			photoView.setTag(position);
			photoView.setMaximumScale(10);
			Logging.print("instantiateItem " + position);
			Logging.print("mCurrentIndex " + mCurrentIndex);

			// Only the current page and its direct neighbours load the full image. On a swipe the
			// pager makes the new neighbour before onPageSelected moves mCurrentIndex, so a page next
			// to the pager's item one swipe away loads too.
			int current = mViewPager.getCurrentItem();
			// Example: with mCurrentIndex 3, pages 2, 3 and 4 load. After a swipe to 4 the pager's
			// item is 4 while mCurrentIndex is still 3, so page 5 passes the last test (|4-3| is 1
			// and |5-4| is 1) and loads too. Pages outside the window keep only the progress bar.
			if ((position == mCurrentIndex) || (position == (mCurrentIndex - 1)) || (position == (mCurrentIndex + 1))
					|| (Math.abs(current - mCurrentIndex) == 1 && Math.abs(position - current) == 1)) {
				mCloudModel.loadFullImage(getApplicationContext(), photoView, ((CloudInfo) brotherCloudInfos.get(position)).uniqueId);
			}

			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					// A tap cancels the pending auto-hide. Hiding re-enters immersive mode, while
					// showing restores the system bars and restarts the 3000 ms timer.
					mHandler.removeCallbacks(mAutoHideActionTask);

					try {
						if (mAb.isShowing()) {
							mAb.hide();
							turnMagicModeOn();
						} else {
							mAb.show();
							turnMagicModeOff();
							mHandler.postDelayed(mAutoHideActionTask, 3000);
						}
					} catch (Throwable ex) {
						Logging.print(ex);
					}
				}
			});

			// The progress bar is added first, so the PhotoView draws over it once the image
			// loads.
			frameLayout.addView(progressBar, progressLp);
			frameLayout.addView(photoView);
			container.addView(frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return frameLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
