/*
 * Feeds a RecyclerView of camera tiles from a list of EZCameraInfo objects. Each tile shows the
 * camera's name and either a play icon or offline overlays, depending on the camera's online
 * status. Callers fill the list through clearCameraInfo and addCameraList. Neither method
 * refreshes the view, so callers must notify the adapter afterwards. onCreateViewHolder inflates
 * one tile and caches its views in MyViewHolder, and onBindViewHolder fills that holder for a
 * position. shutDownExecutorService stops and drops the executor held by the adapter, if there is
 * one.
 */
package com.bribenor.kindergarten.cameras.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHolder> {

    private Context mContext = null;
    private List<EZCameraInfo> mCameraInfoList = null;
    private ExecutorService mExecutorService = null;

    public Map<String, EZCameraInfo> mExecuteItemMap = null;

    private ImageLoader mImageLoader;

    /**
     * Set through the setters below. onBindViewHolder attaches a click handler only when this is
     * non-null at bind time, so it must be set before items are bound.
     */
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    public interface OnItemClickListener
    {
        void onItemClick(View view, int position);
    }
    public interface OnItemLongClickListener
    {
        void onItemLongClick(View view, int position);
    }

    /**
     * 设置itemClick、longClick事件
     * @param listener
     */
    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.mOnItemClickListener = listener;
    }
    public void setOnItemLongClickListener(OnItemLongClickListener listener)
    {
        this.mOnItemLongClickListener = listener;
    }

    public HomeAdapter(Context context)
    {
        mContext = context;
        mCameraInfoList = new ArrayList<>();


        mExecuteItemMap =new HashMap<String, EZCameraInfo>();


    }

    /**
     * 清除摄像头
     */
    public void clearCameraInfo() {
        mCameraInfoList.clear();
    }
    /**
     * 添加摄像头数据列表
     * @param mCameraList   摄像头列表
     */
    public void addCameraList(List<EZCameraInfo> mCameraList) {
        // Appends after the existing items in order, so repeating a load without calling
        // clearCameraInfo first shows each camera twice.
        mCameraInfoList.addAll(mCameraList);
    }

    @Override
    public HomeAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //当创建ViewHolder的时候把XML实例化
        View view = LayoutInflater.from(mContext).inflate(R.layout.cameralist_small_item,parent,false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Modulo by the item count leaves an in-range position unchanged; for example, position 3
        // with 5 cameras gives 3.
        EZCameraInfo cameraInfo = getItem(position % getItemCount());
        if (cameraInfo != null) {
            // Status 0 marks the camera offline: both offline overlays are shown and the play icon
            // is hidden. Any other value shows only the play icon.
            if (cameraInfo.getOnlineStatus() == 0) {
                holder.offlineBtn.setVisibility(View.VISIBLE);
                holder.offlineBgBtn.setVisibility(View.VISIBLE);
                holder.playBtn.setVisibility(View.GONE);
            } else {
                holder.offlineBtn.setVisibility(View.GONE);
                holder.offlineBgBtn.setVisibility(View.GONE);
                holder.playBtn.setVisibility(View.VISIBLE);
            }
        }
        String cName ="";
        // TextUtils.equals(null, name) is true only when the name is null, so a null name leaves
        // cName as the empty string and the tile shows no text.
        if(!TextUtils.equals(null,mCameraInfoList.get(position%getItemCount()).getCameraName())){
            cName=mCameraInfoList.get(position%getItemCount()).getCameraName();
        }
        holder.tv.setText(cName);
        if(mOnItemClickListener != null)
        {
            //为ItemView设置监听器
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The position is read at click time rather than taken from the bind call, so
                    // the listener gets the holder's current layout position even if items moved
                    // after binding.
                    int position = holder.getLayoutPosition();
                    mOnItemClickListener.onItemClick(holder.itemView,position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {

        return mCameraInfoList.size();
    }

    public EZCameraInfo getItem(int position) {

        EZCameraInfo item = null;
        // A negative or out-of-range position yields null instead of throwing; for example,
        // position 5 with 5 cameras returns null.
        if (position >= 0 && getItemCount() > position) {
            item = mCameraInfoList.get(position);
        }
        return item;
    }


    /**
     * ViewHolder内部类，缓存View
     */
    class MyViewHolder extends RecyclerView.ViewHolder{

        TextView tv ;
        public ImageView playBtn;
        public ImageView offlineBtn;
        public ImageView offlineBgBtn;
        public TextView cameraNameTv;

        public MyViewHolder(View view) {
            super(view);
            tv= (TextView) view.findViewById(R.id.camera_name_tv);
            playBtn = (ImageView) view.findViewById(R.id.item_play_btn);
            offlineBtn = (ImageView) view.findViewById(R.id.item_offline);
            offlineBgBtn = (ImageView) view.findViewById(R.id.offline_bg);
            // Looks up the same id as tv, so both fields refer to the same name view;
            // onBindViewHolder writes through tv.
            cameraNameTv = (TextView) view.findViewById(R.id.camera_name_tv);
        }
    }
    /**
     * 关闭所有任务执行线程
     */
    public void shutDownExecutorService() {
        if (mExecutorService != null) {
            if (!mExecutorService.isShutdown()) {
                mExecutorService.shutdown();
            }
            // Cleared after shutdown, so a second call does nothing.
            mExecutorService = null;
        }
    }
}
