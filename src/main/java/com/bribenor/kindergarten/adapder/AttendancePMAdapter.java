package com.bribenor.kindergarten.adapder;

import android.content.Context;

/**
 * 考勤分组 (下午签到): the groups of check_RecordQuery's PMcheck, shown as AttendanceGroupAdapter does.
 */
public class AttendancePMAdapter extends AttendanceGroupAdapter {

    public AttendancePMAdapter(Context mContext) {
        super(mContext);
    }
}
