/*
 * Renders each WorkBean in the inherited mList as a row with the teacher's name, the time and the
 * homework text. The owning screen fills the list through ListDataAdapter and notifies the
 * adapter.
 */
package com.bribenor.kindergarten.adapder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.bean.WorkBean;

/**
 * 作业列表: teacher, time and text of each homework.
 */
public class HeaderWorkAdapter extends ListDataAdapter<WorkBean> {

    public HeaderWorkAdapter(Context mContext) {
        super(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_header_work, parent, false);
        }
        TextView tv_name = BaseViewHolder.get(convertView, R.id.tv_work_name);
        TextView tv_time = BaseViewHolder.get(convertView, R.id.tv_work_time);
        TextView tv_text = BaseViewHolder.get(convertView, R.id.tv_work_text);

        WorkBean workBean = mList.get(position);
        // The username is followed by a space and "老师", while time and text are shown exactly as
        // stored. All three are set on every call, so recycled rows stay correct.
        tv_name.setText(workBean.getUsername() + " 老师");
        tv_time.setText(workBean.getTime());
        tv_text.setText(workBean.getText());
        return convertView;
    }
}
