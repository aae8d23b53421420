/*
 * Renders each LeaveInfoBean in the inherited mList as a title line built from the student, the
 * kind of entry and its read state, with the request time below it. The kind and the state come
 * from comparing the bean's strings with the constants of EntrustLeaveInfo.
 */
package com.bribenor.kindergarten.adapder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.bean.LeaveInfoBean;
import com.bribenor.kindergarten.command.GetEntrustLeaveListCommand.EntrustLeaveInfo;

/**
 * 请假嘱托列表 (parent and teacher): "[student][ type][status]" and the request time of each row.
 */
public class TeacherEntrustListAdapter extends ListDataAdapter<LeaveInfoBean> {

    public TeacherEntrustListAdapter(Context mContext) {
        super(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_teacher_entrust, parent, false);
        }
        TextView tv_title = BaseViewHolder.get(convertView, R.id.tv_entrust_title);
        TextView tv_date = BaseViewHolder.get(convertView, R.id.tv_entrust_date);

        LeaveInfoBean info = mList.get(position);
        // The comparisons ignore case. Any type other than TYPE_LEAVE shows 嘱托, and any status
        // other than STATUS_READ shows 未阅读; null values fall into those branches because
        // equalsIgnoreCase(null) is false.
        String typeStr = EntrustLeaveInfo.TYPE_LEAVE.equalsIgnoreCase(info.getType()) ? "请假" : "嘱托";
        String status = EntrustLeaveInfo.STATUS_READ.equalsIgnoreCase(info.getStatus()) ? "已阅读" : "未阅读";
        // Note the space inside the second bracket. A read leave entry gives "[<student>][
        // 请假][已阅读]".
        tv_title.setText("[" + info.getStudent() + "][ " + typeStr + "][" + status + "]");
        tv_date.setText(info.getRequest_time());
        return convertView;
    }
}
