/*
 * Supplies a BaseAdapter-backed list with one row per camera, and each row shows only the camera's
 * name. clearCameraInfo and addCameraList change the backing list and then call
 * notifyDataSetChanged themselves, so the widget redraws after each change. getView reuses
 * recycled rows and keeps their looked-up TextView in a ViewHolder stored as the row's tag.
 */
package com.bribenor.kindergarten.cameras.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.videogo.openapi.bean.EZCameraInfo;

import java.util.ArrayList;
import java.util.List;

public class MonitorAdapter extends BaseAdapter{

    private Context mContext = null;
    private List<EZCameraInfo> mCameraInfoList = null;

    public MonitorAdapter(Context context)
    {
        mContext = context;
        mCameraInfoList = new ArrayList<>();


    }

    /**
     * 清除摄像头
     */
    public void clearCameraInfo() {
        mCameraInfoList.clear();
        notifyDataSetChanged();
    }
    /**
     * 添加摄像头数据列表
     * @param mCameraList   摄像头列表
     */
    public void addCameraList(List<EZCameraInfo> mCameraList) {
        // Appends after the existing cameras; call clearCameraInfo first to replace the list
        // rather than extend it.
        mCameraInfoList.addAll(mCameraList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCameraInfoList.size();
    }

    @Override
    public EZCameraInfo getItem(int position) {
        EZCameraInfo item = null;
        if (position >= 0 && getCount() > position) {
            item = mCameraInfoList.get(position);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so an item's id changes whenever items before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // holder is attached as the tag. Otherwise the holder is read back from the tag, which
        // avoids another findViewById.
        if (convertView == null)
        {
            viewHolder = new ViewHolder();

            //当创建ViewHolder的时候把XML实例化
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_monitor_layout, parent, false);

            viewHolder.nameTestView = (TextView) convertView.findViewById(R.id.name_monitor_tv);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String cName ="";
        // TextUtils.equals with null is true only for a null name, so a camera without a name gets
        // an empty row label.
        if(!TextUtils.equals(null,mCameraInfoList.get(position%getCount()).getCameraName())){
            cName=mCameraInfoList.get(position%getCount()).getCameraName();
        }
        viewHolder.nameTestView.setText(cName);
        return convertView;
    }
     class ViewHolder {

        TextView nameTestView ;
    }
}
