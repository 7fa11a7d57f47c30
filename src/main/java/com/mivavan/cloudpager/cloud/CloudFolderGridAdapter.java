/*
 * Binds cloud items into cells of a GridView parent. Each cell reuses a ViewHolder kept in the
 * view's tag and is reset before it is filled by type. Folders go through loadFolder, image and
 * text files go through loadImage and loadText keyed by uniqueId, and other files get a MIME icon.
 * Photo mode hides titles and the footer background. A click on a cell's more button goes to the
 * shared listener along with the cell's position and item.
 */
package com.mivavan.cloudpager.cloud;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.main.MainFragment;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CommonUtils;
import com.mivavan.cloudpager.utils.DeviceUtil;
import com.mivavan.util.ThemeUtil;

import java.util.List;

public class CloudFolderGridAdapter extends CloudAdapter {
    private CloudStyleObject mStyleObject;
    /**
     * Theme colour for the card footer, read once from the bgCardFooter attribute and applied
     * whenever photo mode is off.
     */
    private int mFooterColor;
    /**
     * False until setPhotoMode is called. It is read on each bind, so cells bound earlier keep the
     * old style until they are bound again.
     */
    private boolean mPhotoMode;

    public CloudFolderGridAdapter(Context context, List items, CloudStyleObject styleObject, MainFragment fragment, CloudModel model
    ) {
        super(context, items, fragment, model);
        mStyleObject = styleObject;

        mFooterColor = ThemeUtil.getColor(context, R.attr.bgCardFooter);
    }


    @Override
    public boolean areAllItemsEnabled() {
        // Reports that not every item is enabled; BaseAdapter's isEnabled, left as is, still
        // answers true for each position.
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final CloudInfo item;


        // Screen size is read on every bind and passed to the loaders to size thumbnails.
        final Point point = DeviceUtil.getScreenSize(mContext);

        View view;

        if (convertView == null) {
            // Runs for new cells only: inflate the layout, look up the child views once and keep
            // them in the tag. The entry animation also runs only here, so recycled cells do not
            // animate again. parent must be a GridView for the cast.
            view = LayoutInflater.from(mContext).inflate(R.layout.row_grid, parent, false);
            holder = new ViewHolder();

            holder.root = (FrameLayout) view;
            holder.footer = view.findViewById(R.id.footer);
            holder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
            holder.imgThumb = (ImageView) view.findViewById(R.id.img_thumb);
            holder.imgIcon = (ImageView) view.findViewById(R.id.img_icon);
            holder.imgMore = (ImageView) view.findViewById(R.id.img_more);
            holder.imgWarning = (ImageView) view.findViewById(R.id.img_warning);
            holder.tvThumb = (TextView) view.findViewById(R.id.tv);
            holder.pbLoading = view.findViewById(R.id.pb_loading);

            view.setTag(holder);

            CommonUtils.gridAnimation((GridView) parent, view, position);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // A null item leaves the cell exactly as it was.
        item = (CloudInfo) getItem(position);
        if (item != null) {
            boolean isChecked = ((GridView) parent).isItemChecked(position);
            if (isChecked) {
            }

            if (mPhotoMode) {
                holder.footer.setBackgroundColor(Color.TRANSPARENT);
                holder.tvTitle.setVisibility(View.INVISIBLE);
            } else {
                holder.footer.setBackgroundColor(mFooterColor);
                holder.tvTitle.setVisibility(View.VISIBLE);
            }

            // The listener is replaced on every bind, so it reports the position and item this
            // cell now shows rather than those of an earlier use of the view.
            holder.imgMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listner != null) {
                        listner.onInnerClick(CloudFolderGridAdapter.this, view, position, item);
                    }
                }
            });

            // Clears leftover text and shows the spinner. A cache hit, a finished load or a file
            // with no preview hides the spinner again.
            holder.tvThumb.setText("");
            holder.pbLoading.setVisibility(View.VISIBLE);

            holder.tvTitle.setText(item.title);

            if (item.isFolder) {
                loadFolder(holder, item, point);
                // Folders never show the warning badge. The folder icon is set after the thumbnail
                // request.
                holder.imgWarning.setVisibility(View.GONE);
                holder.imgIcon.setImageResource(R.drawable.ic_folder);
            } else {
                // A MIME type containing "image" is checked before "text", so it wins if both
                // appear. Resource 0 clears the type icon so that only the thumbnail shows.
                if (item.mimeType.contains("image")) {
                    holder.imgIcon.setImageResource(0);
                    loadImage(holder, item.uniqueId, item.uniqueId, point);
                } else if (item.mimeType.contains("text")) {
                    holder.imgIcon.setImageResource(0);
                    loadText(holder, item.uniqueId, item.uniqueId, point);
                } else {
                    int icon = CONFIG.MIMETYPE.getMimeTypeIcon(mContext, item.mimeType, item.isFolder);
                    holder.imgIcon.setImageResource(icon);
                    // An empty drawable removes a thumbnail left on a recycled view. No loader
                    // runs, so the spinner is hidden here.
                    holder.imgThumb.setImageDrawable(new BitmapDrawable());
                    holder.pbLoading.setVisibility(View.GONE);
                }

                // A zero-byte file shows the warning badge. Any other size hides it, which matters
                // for recycled cells.
                if (item.size == 0) {
                    holder.imgWarning.setVisibility(View.VISIBLE);
                } else {
                    holder.imgWarning.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }

    public void setPhotoMode(boolean phothoMode) {
        // The value is only stored; it applies when cells are next bound.
        mPhotoMode = phothoMode;
    }

    @Override
    public CloudAdapter getThis() {
        return this;
    }


}
