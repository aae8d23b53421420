/*
 * Lists check-in records: a date, a time, a title naming the person who checked in, and a photo on
 * some rows. setDatas replaces the list only with a non-null one and does not notify, so the
 * caller calls notifyDataSetChanged. getView cuts checkTime into a date part and a time part, then
 * uses the sign value to choose between a formatted title with a photo and a bare name with the
 * photo hidden.
 */
package com.bribenor.kindergarten.adapder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.bean.CheckOnDate;
import com.bribenor.kindergarten.utils.ImageLoaderTool;

import java.util.ArrayList;
import java.util.List;

/**
 * 家长查看签到
 *
 */

public class ParentCheckOnAdapder extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<CheckOnDate> mList;

    /**
     * Holds the record bound last by getView; overwritten for every row.
     */
    CheckOnDate checkOnDate ;

    public ParentCheckOnAdapder(Context mContext) {
        this.mContext = mContext;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.mList = new ArrayList<CheckOnDate>();
    }


    public List<CheckOnDate> getDatas(){
        return mList;
    }

    public void setDatas(List<CheckOnDate> mList){
        // A null argument is ignored and the current list stays.
        if(mList != null) {
            this.mList = mList;
        }
    }


    @Override
    public int getCount() {
        return mList.size() > 0 ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList.size() > 0 ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_parent_checkon, parent, false);
        }

        TextView tv_date = BaseViewHolder.get(convertView,R.id.tv_checkon_date);
        TextView tv_time = BaseViewHolder.get(convertView,R.id.tv_checkon_time);
        TextView tv_title = BaseViewHolder.get(convertView,R.id.tv_checkon_title);
        ImageView iv_img = BaseViewHolder.get(convertView,R.id.tv_checkon_img);

        // The modulo maps the position onto an index, e.g. with 5 records position 7 reads record
        // 2.
        checkOnDate = mList.get(position % getCount()) ;
        String theCheckTime = checkOnDate.getCheckTime();

        // Characters at indexes 5 to 9 form the date and index 10 onward forms the time; for text
        // shaped yyyy-MM-dd HH:mm this gives MM-dd and a time with a leading space, and text
        // shorter than 10 characters throws StringIndexOutOfBoundsException.
        String theDate = theCheckTime.substring(5,10) ;
        String theTime = theCheckTime.substring(10) ;

        // Fills the check_on_title string resource with the person's name as its format argument.
        String the_title = mContext.getString(R.string.check_on_title,checkOnDate.getCheckPerson());

        tv_date.setText(theDate);
        tv_time.setText(theTime);

        // A missing sign and the literal text "null" are treated alike and get the titled row with
        // a photo.
        if(checkOnDate.getSign() == null || checkOnDate.getSign().equals("null")) {
            tv_title.setText(the_title);
            // Visibility is set on every bind because a recycled row may have been hidden by the
            // "0"/"1" branch.
            iv_img.setVisibility(View.VISIBLE);
            ImageLoaderTool.loadImageAnimate(checkOnDate.getPicUrl(),iv_img);
        }else {
            // Only "0" and "1" show the bare name with the image GONE, taking no space; any other
            // sign falls back to the titled row with a photo.
            if(checkOnDate.getSign().equals("0") || checkOnDate.getSign().equals("1")){
                tv_title.setText(checkOnDate.getCheckPerson());
                iv_img.setVisibility(View.GONE);
            }else {
                tv_title.setText(the_title);
                iv_img.setVisibility(View.VISIBLE);
                ImageLoaderTool.loadImageAnimate(checkOnDate.getPicUrl(),iv_img);
            }
        }


        return convertView;
    }

}
