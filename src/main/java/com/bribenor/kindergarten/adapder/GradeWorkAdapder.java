package com.bribenor.kindergarten.adapder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribenor.kindergarten.R;

import java.util.List;

/**
 * 班级选择: the class names of the title-bar popup.
 */
public class GradeWorkAdapder extends ListDataAdapter<String> {

    public GradeWorkAdapder(Context mContext, List<String> mList) {
        super(mContext);
        setDatas(mList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_grade_work, parent, false);
        }
        TextView tv_grade = BaseViewHolder.get(convertView, R.id.tv_grade_name);
        // names after the first keep the blank left by splitting "[a, b]"
        tv_grade.setText(mList.get(position).trim());
        return convertView;
    }
}
