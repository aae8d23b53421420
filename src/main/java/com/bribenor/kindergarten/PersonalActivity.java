/*
 * Activity that shows the logged-in user's phone number and stored VoIP nickname, with a back
 * button that closes it. It also has a date section: init, the date picker dialog and
 * dateSetListener share the year, month and day fields. init seeds them with today's date, the
 * dialog opens on them, and the listener stores the picked date back and shows the matching zodiac
 * sign name. OnClickListener handles clicks by comparing the clicked view with the stored view
 * fields.
 */
package com.bribenor.kindergarten;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cqyanyu.yuntongxun.model.UserVoipEntiy;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PersonalActivity extends AbstractActivity {
    private LinearLayout mBackButton;
    private LinearLayout linearLayout;

    private TextView titlRight;
    private TextView tv_show_phone;
    private TextView tv_show_name;

    private ImageView ageImageView;//年龄
    private ImageView ullImageView;//星座
    private TextView yearTest;
    private TextView ussTest;
    private TextView dayTest;
    private LinearLayout ussLineatLayout;
    /**
     * year, month and day hold the current date selection; month is 0-based as in Calendar and
     * DatePicker.
     */
    private int year;
    private int month;
    private int day;
    private LoginData mLoginData;
    private Handler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        // Read from shared preferences; supplies the phone number shown below.
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        // 返回
        TextView titleView = (TextView) findViewById(R.id.title);
        mBackButton = (LinearLayout) findViewById(R.id.back);
        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PersonalActivity.this.finish();
            }
        });
        titleView.setText(R.string.personal);
        tv_show_name = (TextView) this.findViewById(R.id.tv_show_name);
        tv_show_phone = (TextView) this.findViewById(R.id.tv_show_phone);
        String phoneNum = mLoginData.getPhoneNum();
        tv_show_phone.setText(phoneNum);
        new UserVoipEntiy();
        // The nickname comes from the VoIP entity kept in the same shared preferences.
        String nickName = SmartKindApplication.getInstance().getSharedPreferences().getVoip().nickname;
        tv_show_name.setText(nickName);
    }

    private void init() {
        yearTest = (TextView) findViewById(R.id.year_personal_tv);
        ussTest = (TextView) findViewById(R.id.uss_personal_tv);
        // 获取系统时间
        Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
        Date mydate = new Date();
        mycalendar.setTime(mydate);
        year = mycalendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so the text adds 1; for example, March is stored as 2 and
        // shown as 3.
        month = mycalendar.get(Calendar.MONTH);
        day = mycalendar.get(Calendar.DAY_OF_MONTH);
        yearTest.setText(year + "-" + (month + 1) + "-" + day);
        // A fixed sign name is shown here whatever today's date is; only a date picked in the
        // dialog changes it.
        ussTest.setText("水瓶座");
    }

    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {

                    // Branches are tested in order and each covers the end of one 0-based month
                    // and the start of the next. Example: monthOfYear 1, dayOfMonth 18 matches the
                    // first branch; day 19 matches the second. January 19 falls through to the
                    // last branch, and every valid date matches exactly one branch.
                    if ((monthOfYear == 0 && dayOfMonth >= 20) || (monthOfYear == 1 && dayOfMonth <= 18)) {
                        ussTest.setText("水瓶座");
                    } else if ((monthOfYear == 1 && dayOfMonth >= 19) || (monthOfYear == 2 && dayOfMonth <= 20)) {
                        ussTest.setText("双鱼座");
                    } else if ((monthOfYear == 2 && dayOfMonth >= 21) || (monthOfYear == 3 && dayOfMonth <= 19)) {
                        ussTest.setText("白羊座");
                    } else if ((monthOfYear == 3 && dayOfMonth >= 20) || (monthOfYear == 4 && dayOfMonth <= 20)) {
                        ussTest.setText("金牛座");
                    } else if ((monthOfYear == 4 && dayOfMonth >= 21) || (monthOfYear == 5 && dayOfMonth <= 21)) {
                        ussTest.setText("双子座");
                    } else if ((monthOfYear == 5 && dayOfMonth >= 22) || (monthOfYear == 6 && dayOfMonth <= 22)) {
                        ussTest.setText("巨蟹座");
                    } else if ((monthOfYear == 6 && dayOfMonth >= 23) || (monthOfYear == 7 && dayOfMonth <= 22)) {
                        ussTest.setText("狮子座");
                    } else if ((monthOfYear == 7 && dayOfMonth >= 23) || (monthOfYear == 8 && dayOfMonth <= 22)) {
                        ussTest.setText("处女座");
                    } else if ((monthOfYear == 8 && dayOfMonth >= 23) || (monthOfYear == 9 && dayOfMonth <= 23)) {
                        ussTest.setText("天秤座");
                    } else if ((monthOfYear == 9 && dayOfMonth >= 24) || (monthOfYear == 10 && dayOfMonth <= 22)) {
                        ussTest.setText("天蝎座");
                    } else if ((monthOfYear == 10 && dayOfMonth >= 23) || (monthOfYear == 11 && dayOfMonth <= 21)) {
                        ussTest.setText("射手座");
                    } else if ((monthOfYear == 11 && dayOfMonth >= 22) || (monthOfYear == 0 && dayOfMonth <= 19)) {
                        ussTest.setText("摩羯座");
                    }
                    // The parameters hide the outer fields, so the fields are qualified here;
                    // updateDate then reads the fields.
                    PersonalActivity.this.year = year;
                    PersonalActivity.this.month = monthOfYear;
                    PersonalActivity.this.day = dayOfMonth;
                    updateDate();
                }

                //更新日期
                private void updateDate() {
                    // Builds the same year-month-day text as init, turning the 0-based month back
                    // into a 1-based one.
                    yearTest.setText(year + "-" + (month + 1) + "-" + day);
                }
            };

    private void onClickListenerYearTest() {
        // Opens on the stored year, month and day and reports the choice to dateSetListener.
        DatePickerDialog dpd = new DatePickerDialog(this, dateSetListener, year, month, day);
        dpd.show();
    }

    /**
     * Matches the clicked view against the field references: both image views open the date
     * picker, titlRight only shows a toast, and the back button finishes.
     */
    class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == PersonalActivity.this.mBackButton) {
                // Avoids calling finish again while the activity is already finishing.
                if (isFinishing()) {
                    return;
                }
                finish();
            } else if (v == ageImageView) {
                onClickListenerYearTest();
            } else if (v == ullImageView) {
                onClickListenerYearTest();
            } else if (v == titlRight) {
                ToastUtil.showShort(PersonalActivity.this, "保存成功");
            }
        }
    }

}
