/*
 * Lets the user pick a birth date and shows, live, the age in whole years and the Chinese
 * star-sign name for that date. The date-change listener stores both as strings, and Save sends
 * them to PersonalActivity as "tOld" and "uss" extras, then closes this screen.
 */
package com.bribenor.kindergarten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.view.AbstractActivity;

import java.util.Calendar;

public class TimeActivity extends AbstractActivity {
    private ImageView mBackButton;
    private TextView titlRight;
    /**
     * year, month and day hold today's date, with month as Calendar's 0-based index; the age check
     * compares against them.
     */
    private int year;
    private int month;
    private int day;
    /**
     * tOld holds the age as text and uss the star-sign name; both are set by the listener and sent
     * on save.
     */
    private String tOld;
    private String uss;
    private TextView textView;
    private TextView ussTextView;
    private DatePicker datePicker;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_picker);
        TextView titleView = (TextView) findViewById(R.id.title);
        titlRight = (TextView) findViewById(R.id.title_right);
        titlRight.setText(R.string.save);
        titleView.setText(R.string.choose);
        mBackButton = (ImageView) findViewById(R.id.back);
        textView = (TextView) findViewById(R.id.year_personal_tv);
        ussTextView = (TextView) findViewById(R.id.uss_personal_tv);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        // 得到当前的系统日期
        java.util.Calendar c = java.util.Calendar
                .getInstance();
        year = c.get(java.util.Calendar.YEAR); // 当前年
        month = c.get(java.util.Calendar.MONTH); // 当前月
        day = c.get(java.util.Calendar.DAY_OF_MONTH); // 获取当前月份的日期号码
        OnClickListener listener = new OnClickListener();
        titlRight.setOnClickListener(listener);
        mBackButton.setOnClickListener(listener);
        init();

    }

    private void init() {
        DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) { //监听日期变换

                // month is 0-based, so month + 1 gives the calendar month; for example, index 0
                // with day 25 gives 1 and day ≥ 20, so "水瓶座" is chosen. Each sign spans the end of
                // one month and the start of the next.
                if ((month + 1 == 1 && day >= 20) || (month + 1 == 2 && day <= 18)) {
                    ussTextView.setText("水瓶座");
                    uss = "水瓶座";
                } else if ((month + 1 == 2 && day >= 19) || (month + 1 == 3 && day <= 20)) {
                    ussTextView.setText("双鱼座");
                    uss = "双鱼座";
                } else if ((month + 1 == 3 && day >= 21) || (month + 1 == 4 && day <= 19)) {
                    ussTextView.setText("白羊座");
                    uss = "白羊座";
                } else if ((month + 1 == 4 && day >= 20) || (month + 1 == 5 && day <= 20)) {
                    ussTextView.setText("金牛座");
                    uss = "金牛座";
                } else if ((month + 1 == 5 && day >= 21) || (month + 1 == 6 && day <= 21)) {
                    ussTextView.setText("双子座");
                    uss = "双子座";
                } else if ((month + 1 == 6 && day >= 22) || (month + 1 == 7 && day <= 22)) {
                    ussTextView.setText("巨蟹座");
                    uss = "巨蟹座";
                } else if ((month + 1 == 7 && day >= 23) || (month + 1 == 8 && day <= 22)) {
                    ussTextView.setText("狮子座");
                    uss = "狮子座";
                } else if ((month + 1 == 8 && day >= 23) || (month + 1 == 9 && day <= 22)) {
                    ussTextView.setText("处女座");
                    uss = "处女座";
                } else if ((month + 1 == 9 && day >= 23) || (month + 1 == 10 && day <= 23)) {
                    ussTextView.setText("天秤座");
                    uss = "天秤座";
                } else if ((month + 1 == 10 && day >= 24) || (month + 1 == 11 && day <= 22)) {
                    ussTextView.setText("天蝎座");
                    uss = "天蝎座";
                } else if ((month + 1 == 11 && day >= 23) || (month + 1 == 12 && day <= 21)) {
                    ussTextView.setText("射手座");
                    uss = "射手座";
                } else if ((month + 1 == 12 && day >= 22) || (month + 1 == 1 && day <= 19)) {
                    ussTextView.setText("摩羯座");
                    uss = "摩羯座";
                }
                // A picked date in a later year than today gives age "0".
                if (year > TimeActivity.this.year) {
                    textView.setText("0");
                    tOld = "0";
                } else {
                    int age = TimeActivity.this.year - year;
                    // Subtracts one year when this year's birthday has not yet come. For example,
                    // a year 5 back with a later month than today gives 5 - 1 = 4. The age > 0
                    // guard keeps a later date in the current year at 0 instead of -1.
                    if (age > 0 && (month > TimeActivity.this.month
                            || (month == TimeActivity.this.month && day > TimeActivity.this.day))) {
                        age--;
                    }
                    textView.setText(age + "");
                    tOld = age + "";
                }
            }
        };
        datePicker.init(year, month, day, dateListener);
        // The listener is called once directly, so the labels, tOld and uss hold values for
        // today's date before the user changes anything.
        dateListener.onDateChanged(datePicker, year, month, day);

    }

    class OnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if (view == mBackButton) {
                Intent intent = new Intent();
                if (!TimeActivity.this.isFinishing()) {
                    TimeActivity.this.finish();
                }

            } else if (view == titlRight) {
                // Save passes the current age and sign to PersonalActivity, then finishes this
                // screen and shows a "changed successfully" toast.
                Intent intent = new Intent(TimeActivity.this, PersonalActivity.class);
                intent.putExtra("tOld", tOld);
                intent.putExtra("uss", uss);
                startActivity(intent);
                finish();
                Toast.makeText(TimeActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
            }
        }

    }
}
