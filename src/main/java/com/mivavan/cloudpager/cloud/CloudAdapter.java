/*
 * Base for the grid adapters that show cloud items. It holds the item list, the model that fetches
 * thumbnails, a weak link to the hosting fragment and the listener for a cell's inner button.
 * Subclasses inflate and bind cells, then call loadFolder, loadImage or loadText. Those methods
 * fill the shared ViewHolder from the in-memory cache or hand the request to the model. When a
 * model load finishes, its callback hides the cell's spinner and refreshes the fragment's visible
 * adapter when that adapter differs from this one, which is why each subclass supplies getThis.
 */
package com.mivavan.cloudpager.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.main.MainFragment;
import com.mivavan.cloudpager.model.CloudModel;
import com.mivavan.cloudpager.utils.CONFIG;
import com.mivavan.cloudpager.utils.CommonUtils;
import com.mivavan.cloudpager.utils.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class CloudAdapter extends BaseAdapter {
    /**
     * Raw list whose entries the subclasses cast to CloudInfo, so it must hold only CloudInfo
     * objects.
     */
    protected List mItems;
    protected Context mContext;
    /**
     * Null when no fragment was passed, and then finished loads refresh nothing. Because the
     * fragment is held weakly, a pending thumbnail callback does not keep it reachable.
     */
    protected WeakReference weakReference;
    protected CloudModel mCloudModel;
    /**
     * May stay null; the subclasses check it before forwarding a click.
     */
    protected CloudInterface.OnInnerClickListner listner;


    public CloudAdapter(Context context, List items, MainFragment fragment, CloudModel model) {
        this.mContext = context;
        this.mItems = items;
        if (fragment != null)
            weakReference = new WeakReference(fragment);

        mCloudModel = model;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an empty list or for any position outside 0..size-1, so callers must
        // check the result. With getCount 3, only positions 0 to 2 return an item.
        if (mItems.size() == 0 || position < 0 || position > mItems.size() - 1)
            return null;
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the items
        // themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    protected void loadFolder(ViewHolder holder, CloudInfo item, Point point) {
        if (holder == null)
            return;

        // A folder whose first child is an image or text file previews that child, keyed by the
        // child's download string. Any other folder asks the model for a thumbnail by its own
        // uniqueId, from the memory cache at once, so the spinner is hidden here.
        if (item.isFristChildImage()) {
            loadImage(holder, item.firstChildrendDownload, item.firstChildrendDownload,
                      point);
        } else if (item.isFristChildText())
            loadText(holder, item.firstChildrendDownload, item.firstChildrendDownload, point);
        else {
            mCloudModel.loadFolderThumbnail(mContext, holder.imgThumb, holder.tvThumb, item.uniqueId);
            holder.pbLoading.setVisibility(View.GONE);
        }
    }

    protected void loadImage(final ViewHolder holder, final String url, String key, Point point) {
        if (holder == null)
            return;

        // The key picks the cache entry. Callers pass the item's uniqueId, or a folder's
        // first-child download string, as both key and url.
        Bitmap bitmap = ImageUtils.getInstanceCache(mContext).getBitmapFromMemCache(key);
        if (bitmap != null) {
            holder.imgThumb.setImageBitmap(bitmap);
            holder.pbLoading.setVisibility(View.GONE);
        } else {
            // The requested size is half of one column's share of the screen width, in integer
            // division. A 1080-pixel width with 3 columns gives 1080 / 3 = 360, then 360 / 2 =
            // 180.
            int size = point.x / CONFIG.SCREEN.getNumsColumns(mContext) / 2;
            mCloudModel.loadThumbnail(mContext, holder.imgThumb, size, url, new ImageUtils.OnFinishLoading() {
                @Override
                public void onFinishLoading() {
                    holder.pbLoading.setVisibility(View.GONE);

                    if (weakReference != null) {
                        MainFragment fragment = (MainFragment) weakReference.get();
                        if (fragment != null) {
                            // After a load finishes, the adapter the fragment currently shows is
                            // told to redraw, unless it is this adapter. Any exception from that
                            // refresh is dropped so the callback itself does not fail.
                            CloudAdapter adapter = fragment.getcurVisibleAdapter();
                            if (adapter != null && !adapter.equals(getThis()))
                                try {
                                    adapter.notifyDataSetChanged();
                                } catch (Exception ignored) {
                                }
                        }
                    }
                }
            });
        }
    }

    protected void loadText(final ViewHolder holder, final String url, String key, Point point) {
        if (holder == null)
            return;

        // Clears a bitmap left from a recycled cell, because text previews show in tvThumb rather
        // than in the image view.
        holder.imgThumb.setImageResource(R.drawable.ic_transparent);
        String text = ImageUtils.getInstanceCache(mContext).getStringFromMemCache(key);

        if (text != null) {
            // A cached string is passed through CommonUtils.getHtmlFromText before it is shown.
            holder.tvThumb.setText(CommonUtils.getHtmlFromText(text));
            holder.pbLoading.setVisibility(View.GONE);
        } else {
            // On a miss the model gets tvThumb and the same size rule as loadImage.
            int size = point.x / CONFIG.SCREEN.getNumsColumns(mContext) / 2;
            mCloudModel.loadThumbnailText(mContext, holder.tvThumb, size, url, new ImageUtils.OnFinishLoading() {
                @Override
                public void onFinishLoading() {
                    holder.pbLoading.setVisibility(View.GONE);

                    if (weakReference != null) {
                        MainFragment fragment = (MainFragment) weakReference.get();
                        if (fragment != null) {
                            CloudAdapter adapter = fragment.getcurVisibleAdapter();
                            if (adapter != null && !adapter.equals(getThis()))
                                try {
                                    adapter.notifyDataSetChanged();
                                } catch (Exception ignored) {
                                }
                        }
                    }
                }
            });
        }

    }

    /**
     * Each subclass returns itself. The load callbacks compare this value with the fragment's
     * visible adapter so they do not refresh their own adapter.
     */
    public abstract CloudAdapter getThis();

    public void setOnInnerClickListner(CloudInterface.OnInnerClickListner listner) {
        this.listner = listner;
    }

    /**
     * View references for one grid cell, kept as the cell view's tag. The header grid adapter
     * leaves root and footer unset.
     */
    public static class ViewHolder {
        public FrameLayout root;
        public TextView tvTitle;
        public ImageView imgIcon;
        public ImageView imgThumb;
        public ImageView imgWarning;
        public ImageView imgMore;
        public TextView tvDesc;
        public TextView tvThumb;
        public View footer;
        public View pbLoading;
    }

    /**
     * Holds the title view of one sticky header row.
     */
    public static class HeaderViewHolder {
        public TextView textView;
    }
}
