/*
 * Renders each CurriculumFoodBean in the inherited mList as a row with its class after "班级：" and
 * its publish time after "发布时间：". The list itself is filled and refreshed through ListDataAdapter
 * by the owning screen.
 */
package com.bribenor.kindergarten.adapder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.bean.CurriculumFoodBean;

/**
 * 课程食谱列表: class and publish time of each menu.
 */
public class CurriculumFoodAdapter extends ListDataAdapter<CurriculumFoodBean> {

    public CurriculumFoodAdapter(Context mContext) {
        super(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no row is recycled. Both texts are rewritten on every call, so reused
        // rows show the current menu.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_curriculum_food, parent, false);
        }
        TextView tv_grade = BaseViewHolder.get(convertView, R.id.tv_curriculum_grade);
        TextView tv_time = BaseViewHolder.get(convertView, R.id.tv_curriculum_time);

        CurriculumFoodBean foodBean = mList.get(position);
        tv_grade.setText("班级：" + foodBean.getGrade());
        tv_time.setText("发布时间：" + foodBean.getPublish_time());
        return convertView;
    }
}
