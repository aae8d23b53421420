package com.bribenor.kindergarten.adapder;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The list handling that the paged list screens' adapters share: the screens add each page to the
 * live list (getDatas), replace it (setDatas) or empty it (clearData), then notifyDataSetChanged.
 */
public abstract class ListDataAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mList;

    public ListDataAdapter(Context mContext) {
        this.mContext = mContext;
        this.mList = new ArrayList<T>();
    }

    public List<T> getDatas() {
        return mList;
    }

    public void setDatas(List<T> mList) {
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
}
