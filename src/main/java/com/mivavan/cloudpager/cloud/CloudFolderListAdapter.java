/*
 * Binds CloudInfo items to list rows for one folder's contents. Each row's views are looked up
 * once and kept in a ViewHolder stored as the row's tag, so recycled rows skip the lookups.
 * Folders get a folder icon and their modified time. Images go through the inherited loadImage
 * with the screen size, and other files get an icon chosen from their mime type. Files also show
 * their formatted size and a warning when empty. A tap on the more button is passed to the base
 * class's listner along with this adapter, the view, the position and the item.
 */
package com.mivavan.cloudpager.cloud;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.main.MainFragment;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CommonUtils;
import com.mivavan.cloudpager.utils.DeviceUtil;

import java.util.List;

public class CloudFolderListAdapter extends CloudAdapter {

    public CloudFolderListAdapter(Context context, List<CloudInfo> mObjects, MainFragment mMainFragment, CloudModel mModel) {
        super(context, mObjects, mMainFragment,mModel);
    }

    @Override
    public CloudAdapter getThis() {
        return this;
    }
    
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The screen size is read on every bind, but only image rows use it, passing it to
		// loadImage.
		Point point = DeviceUtil.getScreenSize(mContext);
		final CloudInfo info = (CloudInfo) mItems.get(position);

		// A row is inflated only when there is no recycled view to reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_file,
					parent, false);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.imgThumb = (ImageView) convertView.findViewById(R.id.img_thumb);
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
			holder.tvThumb = (TextView) convertView.findViewById(R.id.tv);
			holder.imgWarning = (ImageView) convertView.findViewById(R.id.img_warning);
			holder.imgMore = (ImageView) convertView.findViewById(R.id.img_more);
			holder.pbLoading = convertView.findViewById(R.id.pb_loading);

			convertView.setTag(holder);
			// The list animation runs only for newly inflated rows, not for recycled ones.
			CommonUtils.listAnimation((ListView) parent, convertView, position);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        // The thumbnail text and loading indicator are reset on every bind, whatever the item
        // type; only an image's loader hides the indicator later.
        holder.tvThumb.setText("");
		holder.pbLoading.setVisibility(View.VISIBLE);
		holder.tvTitle.setText(info.title);
		if (info.isFolder) {
			holder.imgIcon.setImageResource(R.drawable.ic_folder);
			// An empty drawable clears any thumbnail left on a recycled row by the item it showed
			// before.
			holder.imgThumb.setImageDrawable(new BitmapDrawable());
			holder.pbLoading.setVisibility(View.GONE);
			holder.imgWarning.setVisibility(View.GONE);
			holder.tvDesc.setText(info.modifiedTimeString);
		} else {

            // This is a substring match, so any type such as "image/png" or "image/jpeg" takes the
            // thumbnail path.
            if (info.mimeType.contains("image")) {
				holder.imgIcon.setImageResource(0);
				loadImage(holder, info.uniqueId, info.uniqueId, point);
			} else {
				holder.imgThumb.setImageDrawable(new BitmapDrawable());
				holder.pbLoading.setVisibility(View.GONE);
                int res = CONFIG.MIMETYPE.getMimeTypeIcon(mContext, info.mimeType, info.isFolder);
				holder.imgIcon.setImageResource(res);
			}

			// The two values are joined by two spaces, giving a description such as the row's time
			// string, two spaces, then "1.2 MB".
			String desc = String.format("%s  %s", info.modifiedTimeString,
					Formatter.formatShortFileSize(mContext, info.size));
			holder.tvDesc.setText(desc);
			
			// Empty files are flagged with a warning icon
			if (info.size == 0) {
				holder.imgWarning.setVisibility(View.VISIBLE);
			} else {
				holder.imgWarning.setVisibility(View.GONE);
			}
		}
		// A new listener is set on every bind so that it captures this bind's position and info
		// rather than those of the row's previous item.
		holder.imgMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When no listener has been set, taps on the more button are ignored.
				if (listner != null) {
					listner.onInnerClick(CloudFolderListAdapter.this, v, position, info);
				}
			}
		});
		
		return convertView;
	}

}
