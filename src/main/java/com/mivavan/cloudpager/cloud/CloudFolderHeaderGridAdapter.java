/*
 * Binds cloud items into a grid that groups them under sticky headers. Cells are bound as in the
 * plain grid adapter: each is reset, then filled as folder, image, text or MIME icon by type, and
 * the more button forwards to the shared listener. Header text comes from getHeaderString, which
 * gives either the title's first letter or the modification month and year, depending on the style
 * object's type. getHeaderId uppercases that value, so items with matching letters share one id.
 * No photo mode applies here.
 */
package com.mivavan.cloudpager.cloud;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.main.MainFragment;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CommonUtils;
import com.mivavan.cloudpager.utils.DeviceUtil;
import com.mivavan.lib.grid.StickyGridHeadersSimpleAdapter;

import java.util.List;
import java.util.Locale;

public class CloudFolderHeaderGridAdapter extends CloudAdapter implements StickyGridHeadersSimpleAdapter {
    /**
     * Its type decides how headers are derived; see getHeaderString.
     */
    private CloudStyleObject mStyleObject;

    public CloudFolderHeaderGridAdapter(Context context, List items,
                                        CloudStyleObject styleObject, MainFragment fragment,
                                        CloudModel model) {
        super(context, items, fragment, model);
        mStyleObject = styleObject;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Reports that not every item is enabled; isEnabled is left as BaseAdapter's.
        return false;
    }

    //adapter--------------------------------------------------------------------------------------

    @Override
    public int getCount() {
        // One cell per list entry, the same as the base class.
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final CloudInfo item;


        // Read on every bind and passed to the loaders to size thumbnails.
        final Point point = DeviceUtil.getScreenSize(mContext);

        View view;

        if (convertView == null) {
            // The holder is built once per new cell. root and footer stay unset because this
            // adapter never uses them. The animation runs only for new cells, and parent must be a
            // GridView.
            view = LayoutInflater.from(mContext).inflate(R.layout.row_grid, parent, false);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
            holder.imgIcon = (ImageView) view.findViewById(R.id.img_icon);
            holder.imgThumb = (ImageView) view.findViewById(R.id.img_thumb);
            holder.imgMore = (ImageView) view.findViewById(R.id.img_more);
            holder.tvThumb = (TextView) view.findViewById(R.id.tv);
            holder.imgWarning = (ImageView) view.findViewById(R.id.img_warning);
            holder.pbLoading = view.findViewById(R.id.pb_loading);

            view.setTag(holder);
            CommonUtils.gridAnimation((GridView) parent, view, position);

        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // A null item leaves the cell as it was.
        item = (CloudInfo) getItem(position);

        if (item != null) {
            // The listener is rebound each time so the click reports this bind's position and
            // item.
            holder.imgMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listner != null) {
                        listner.onInnerClick(CloudFolderHeaderGridAdapter.this, view, position, item);
                    }
                }
            });

            // Resets a recycled view before loading. The loaders hide the spinner once the
            // thumbnail is available; a file with no preview hides it at once.
            holder.tvThumb.setText("");
            // Every bind shows the spinner again; without this, a recycled cell could keep a
            // hidden spinner while its new thumbnail loads.
            holder.pbLoading.setVisibility(View.VISIBLE);

            holder.tvTitle.setText(item.title);

            if (item.isFolder) {
                loadFolder(holder, item, point);
                holder.imgWarning.setVisibility(View.GONE);
                holder.imgIcon.setImageResource(R.drawable.ic_folder);
            } else {
                // "image" is tested before "text". Clearing the icon to resource 0 leaves only the
                // thumbnail visible.
                if (item.mimeType.contains("image")) {
                    holder.imgIcon.setImageResource(0);
                    loadImage(holder, item.uniqueId, item.uniqueId, point);
                } else if (item.mimeType.contains("text")) {
                    holder.imgIcon.setImageResource(0);
                    loadText(holder, item.uniqueId, item.uniqueId, point);
                } else {
                    int icon = CONFIG.MIMETYPE.getMimeTypeIcon(mContext, item.mimeType, item.isFolder);
                    holder.imgIcon.setImageResource(icon);
                    holder.imgThumb.setImageDrawable(new BitmapDrawable());
                    holder.pbLoading.setVisibility(View.GONE);
                }

                // The warning badge marks zero-byte files and must be hidden explicitly on
                // recycled cells.
                if (item.size == 0) {
                    holder.imgWarning.setVisibility(View.VISIBLE);
                } else {
                    holder.imgWarning.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }


    //HeaderGrid-----------------------------------------------------------------------------------

    @Override
    public String getHeaderId(int position) {
        // An empty list gives an empty id. Otherwise the id is the header string in the default
        // locale's upper case: titles "apple" and "Avocado" both give "A" and so share an id.
        return mItems.size() == 0 ? "" :
               getHeaderString((CloudInfo) getItem(position)).toUpperCase(Locale.getDefault());
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            // Header rows are inflated once and reuse their HeaderViewHolder from the tag.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_header, parent, false);
            holder = new HeaderViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.tv_title);
            convertView.setTag(holder);

        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        CloudInfo item =
                (CloudInfo) getItem(position);
        if (item != null) {
            // The shown text is not uppercased, so an item titled "apple" shows "a" although its
            // id is "A". A null item keeps the previous text.
            String header = getHeaderString(item);
            holder.textView.setText(header);
        }

        return convertView;
    }

    private String getHeaderString(CloudInfo item) {
        // Types 0 and 1 use the title's first character. Types 2 and 3 format modifiedTime, which
        // is taken in milliseconds, as month and year with no day. Any other type falls back to
        // the item's toString.
        switch (mStyleObject.type) {
            case 0:
            case 1:
                return item.title.substring(0, 1);
            case 2:
            case 3:
                return DateUtils.formatDateTime(mContext, item.modifiedTime,
                                                DateUtils.FORMAT_NO_MONTH_DAY |
                                                DateUtils.FORMAT_SHOW_YEAR);
        }
        return item.toString();
    }

    @Override
    public CloudAdapter getThis() {
        return this;
    }


}
