/*
 * Shows the names of a list of LimitVideoInfo entries, one text row each, in a list widget.
 * Callers append entries with addCameraList or empty the list with clearCameraInfo, and both call
 * notifyDataSetChanged so the list redraws. getView inflates the row layout only when no recycled
 * row is offered and keeps its TextView in a ViewHolder tag, so reused rows skip the lookup.
 */
package com.bribenor.kindergarten.adapder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.bean.LimitVideoInfo;

import java.util.ArrayList;
import java.util.List;

public class LimitVideoAdapter extends BaseAdapter {
    private Context mContext = null;
    private List<LimitVideoInfo> mCameraInfoList = null;


    public LimitVideoAdapter(Context context) {
        this.mContext = context;

        mCameraInfoList = new ArrayList<LimitVideoInfo>();
    }

    public void clearCameraInfo() {
        this.mCameraInfoList.clear();
        notifyDataSetChanged();
    }

    public void addCameraList(List<LimitVideoInfo> mCameraList) {
        // Appends rather than replaces, so calling this twice with the same list shows every entry
        // twice.
        this.mCameraInfoList.addAll(mCameraList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        return mCameraInfoList.size();
    }

    @Override
    public LimitVideoInfo getItem(int position) {
        LimitVideoInfo cameraInfo = null;
        // Out-of-range positions, negative ones included, give null instead of an exception.
        if (position >= 0 && getCount() > position) {
            cameraInfo = mCameraInfoList.get(position);
        }
        return cameraInfo;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (null == convertView) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_monitor_layout,parent, false);
            viewHolder.nameTestView = (TextView) convertView.findViewById(R.id.name_monitor_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String cName = "";
        // TextUtils.equals(null, x) is true only when x is null, so a null name shows as an empty
        // row instead of the text "null"; the modulo maps the position onto an index, e.g. with 3
        // entries position 4 reads entry 1.
        if (!TextUtils.equals(null, mCameraInfoList.get(position % getCount()).getName())) {
            cName = mCameraInfoList.get(position % getCount()).getName();
        }

        viewHolder.nameTestView.setText(cName);
        return convertView;
    }

    class ViewHolder {
        TextView nameTestView;
    }
}
