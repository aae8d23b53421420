package com.bribenor.kindergarten.adapder;

import android.content.Context;

/**
 * 考勤分组 (上午签到): the groups of check_RecordQuery's AMcheck, shown as AttendanceGroupAdapter does.
 */
public class AttendanceAMAdapter extends AttendanceGroupAdapter {

    public AttendanceAMAdapter(Context mContext) {
        super(mContext);
    }
}
