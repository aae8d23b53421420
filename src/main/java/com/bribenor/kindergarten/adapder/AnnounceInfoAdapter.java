package com.bribenor.kindergarten.adapder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.bean.AnnounceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 校园公告列表: title and publish date of each notice.
 */
public class AnnounceInfoAdapter extends BaseAdapter {

    private Context mContext;
    private List<AnnounceBean> mList;

    public AnnounceInfoAdapter(Context mContext) {
        this.mContext = mContext;
        this.mList = new ArrayList<AnnounceBean>();
    }

    /**
     * Returns the live list.
     */
    public List<AnnounceBean> getDatas() {
        return mList;
    }

    /**
     * Takes the given list as the adapter's own; does not notify.
     */
    public void setDatas(List<AnnounceBean> mList) {
        this.mList = mList;
    }

    public void clearData() {
        mList.clear();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_announce_info, parent, false);
        }
        TextView tv_title = BaseViewHolder.get(convertView, R.id.tv_announce_title);
        TextView tv_date = BaseViewHolder.get(convertView, R.id.tv_announce_date);

        AnnounceBean announceBean = mList.get(position);
        tv_title.setText(announceBean.getTitle());
        tv_date.setText("发布日期：" + announceBean.getDate());
        return convertView;
    }
}
