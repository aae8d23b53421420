package com.bribenor.kindergarten.adapder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.bean.CurriculumFoodBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程食谱列表: class and publish time of each menu.
 */
public class CurriculumFoodAdapter extends BaseAdapter {

    private Context mContext;
    private List<CurriculumFoodBean> mList;

    public CurriculumFoodAdapter(Context mContext) {
        this.mContext = mContext;
        this.mList = new ArrayList<CurriculumFoodBean>();
    }

    /**
     * Returns the live list; later pages are added to it, then notifyDataSetChanged.
     */
    public List<CurriculumFoodBean> getDatas() {
        return mList;
    }

    /**
     * Takes the given list as the adapter's own; does not notify.
     */
    public void setDatas(List<CurriculumFoodBean> mList) {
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
