/*
 * Supplies a navigation drawer list from DrawerItem entries. The first row uses a header layout
 * and every other row uses a plain row layout, and each row shows the item's name with its icon to
 * the left of the title.
 */
package com.mivavan.cloudpager.main;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.cloudpager.R;
import com.mivavan.cloudpager.utils.CommonUtils;

import java.util.ArrayList;

public class DrawerAdapter extends BaseAdapter {

	private Context context;
    /**
     * Stored by reference, not copied.
     */
    private ArrayList items;


    public DrawerAdapter(Context context,ArrayList items) {
		this.context = context;
        this.items=items;
	}

    /**
     * One drawer entry: its label, an icon drawable resource, and a fragment and method name that
     * this adapter does not read.
     */
    public static class DrawerItem {
		public String name;
        public String methodName;
		public int resIcon;
		public Fragment fragment;

		public DrawerItem(String name, int resIcon,Fragment fragment,String methodName) {
			super();
			this.name = name;
			this.resIcon = resIcon;
			this.fragment=fragment;
            this.methodName=methodName;
		}
	}
	
	private static class Holder {
		TextView tvTitle;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Position 0 is type 0, the header, and all other positions are type 1; this must stay
	 * consistent with getViewTypeCount returning 2.
	 */
	@Override
	public int getItemViewType(int position) {
		if(position==0)  return 0;
        return 1;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		DrawerItem item = (DrawerItem) items.get(pos);
		// A new view is inflated on every call, so convertView is not reused and the Holder tag is
		// set but never read back.
		if(getItemViewType(pos) == 0) {
			convertView = LayoutInflater.from(context).inflate(R.layout.row_drawer_head, parent, false);
		} else {
			convertView = LayoutInflater.from(context).inflate(R.layout.row_drawer,parent, false);
		}
		Holder holder = new Holder();
		holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
		convertView.setTag(holder);
		
		holder.tvTitle.setText(item.name);
		holder.tvTitle.setCompoundDrawablesWithIntrinsicBounds(item.resIcon, 0, 0, 0);
		
		// parent is cast to ListView, so this adapter must only be attached to a ListView.
		CommonUtils.listAnimation((ListView) parent, convertView, pos);
		return convertView;
	}
	

	@Override
	public int getViewTypeCount() {
		return 2;
	}

}
