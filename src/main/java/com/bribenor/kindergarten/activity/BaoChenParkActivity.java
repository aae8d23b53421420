/*
 * Shows the commodity page title and wires one click listener to the back and education views:
 * back finishes the activity, and the education image opens EducationActivity.
 */
package com.bribenor.kindergarten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.view.AbstractActivity;

/**
 * 商品页面
 */
public class BaoChenParkActivity extends AbstractActivity {

    private TextView mTitleTextView;
    private ImageView mBackView;

    private TextView mToyTextView;
    private ImageView mToyImageView;

    private TextView mEducationTextView;
    private ImageView mEducationImageView;

    private TextView mFoodTextView;

    private TextView mClothTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commodity);

        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(R.string.commodity);

        mBackView = (ImageView) findViewById(R.id.back);
        mEducationTextView = (TextView) findViewById(R.id.educationTextView);
        mEducationImageView = (ImageView) findViewById(R.id.education);

        // One listener instance serves every view and tells them apart by comparing the clicked
        // view with the fields, so a view reacts only if its field holds the same object the
        // listener was set on.
        OnClickListener listener = new OnClickListener();
        mBackView.setOnClickListener(listener);
        mEducationImageView.setOnClickListener(listener);
    }

    /**
     * An inner (non-static) class, so it can read the view fields and start activities from the
     * enclosing activity.
     */
    class OnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(v == mBackView){
                // Skips finish when the activity is already finishing, e.g. after a quick second
                // tap.
                if(!isFinishing()){
                    finish();
                }
            }else if(v == mToyImageView){
                // 玩具
                Intent intent = new Intent(BaoChenParkActivity.this,ToyActivity.class);
                BaoChenParkActivity.this.startActivity(intent);
            }else if(v == mEducationImageView){
                // 教育
                Intent intent = new Intent(BaoChenParkActivity.this,EducationActivity.class);
                BaoChenParkActivity.this.startActivity(intent);
            }
        }
    }


}
