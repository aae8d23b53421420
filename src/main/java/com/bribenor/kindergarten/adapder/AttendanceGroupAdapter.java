/*
 * Backs an expandable list with a list of AttendanceGroupBean. Each group row shows the group name
 * and its child count, and each child row shows one child's name. setGroupLists swaps the whole
 * list in, and the caller then needs notifyDataSetChanged for the view to redraw. Group and child
 * ids are just positions and are declared unstable, and no child row can be selected.
 */
package com.bribenor.kindergarten.adapder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.bean.AttendanceGroupBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 考勤分组 (请假): each group shows its name and how many children it holds; expanded, the
 * children's names.
 */
public class AttendanceGroupAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * Starts as an empty list, so the view shows no groups until setGroupLists is called.
     */
    private List<AttendanceGroupBean> mGroupList;

    public AttendanceGroupAdapter(Context mContext) {
        this.mContext = mContext;
        this.mGroupList = new ArrayList<AttendanceGroupBean>();
    }

    /**
     * Takes the given list as the adapter's own; does not notify.
     */
    public void setGroupLists(List<AttendanceGroupBean> mGroupList) {
        // The caller's list is kept by reference, so changes the caller makes to it later also
        // show after the next notify.
        this.mGroupList = mGroupList;
    }

    @Override
    public int getGroupCount() {
        return mGroupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mGroupList.get(groupPosition).getChildList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroupList.get(groupPosition).getChildList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the position inside its group, so the same id repeats across groups. hasStableIds
        // returning false keeps the list from relying on these ids.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_attendance_group, parent, false);
        }
        TextView tv_name = BaseViewHolder.get(convertView, R.id.tv_group_name);
        TextView tv_count = BaseViewHolder.get(convertView, R.id.tv_group_count);

        AttendanceGroupBean groupBean = mGroupList.get(groupPosition);
        tv_name.setText(groupBean.getGroupName());
        // Uses the same childList size as getChildrenCount. For example, three children show "3人".
        tv_count.setText(groupBean.getChildList().size() + "人");
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_attendance_child, parent, false);
        }
        TextView tv_name = BaseViewHolder.get(convertView, R.id.tv_child_name);
        tv_name.setText(mGroupList.get(groupPosition).getChildList().get(childPosition).getName());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are display-only, so taps on a name do nothing.
        return false;
    }
}
