/*
 * Turns each AnnounceBean in the inherited mList into a row with the notice title and its publish
 * date after a "发布日期：" prefix. The screen fills and refreshes that list through ListDataAdapter's
 * methods.
 */
package com.bribenor.kindergarten.adapder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.bean.AnnounceBean;

/**
 * 校园公告列表: title and publish date of each notice.
 */
public class AnnounceInfoAdapter extends ListDataAdapter<AnnounceBean> {

    public AnnounceInfoAdapter(Context mContext) {
        super(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when there is no recycled row. Both texts are set on every call, so reused
        // rows show the current notice.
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
