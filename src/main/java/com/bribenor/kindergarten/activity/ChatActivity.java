/*
 * Fragment that embeds the YTXActivity window in its own layout through the host MainActivity's
 * LocalActivityManager, and forwards new intents to that embedded instance.
 */
package com.bribenor.kindergarten.activity;

import android.app.Fragment;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.command.GetChatUserListCommand;
import com.bribenor.kindergarten.yuntongxun.ui.YTXActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 与老师聊天页面
 */
public class ChatActivity extends Fragment {
    private static String TAG = ChatActivity.class.getSimpleName();

    private ListView contactListView;
    private TextView mTextView;
    private ProgressBar mProgressBar;
    private View emptyView;

    private List<GetChatUserListCommand.ChatUserInfo> mDatas = new ArrayList<GetChatUserListCommand.ChatUserInfo>();
    private LinearLayout ll_add_other_view;
    private Intent ytxintent;
    YTXActivity ytxActivity;

    private BroadcastReceiver mBroadcastReceiver;

    private int mUnReadedMsgs;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_chat, container, false);
        ll_add_other_view = (LinearLayout) view.findViewById(R.id.ll_add_other_view);

        // The cast requires the fragment to be attached to a MainActivity; any other host throws
        // ClassCastException.
        MainActivity mainActivity = (MainActivity) getActivity();
        LocalActivityManager mgr = mainActivity.getLocalActivityManager();
        // Clears every activity the manager holds before starting one, so the id used below refers
        // to a newly started instance rather than one kept from an earlier view.
        mgr.removeAllActivities();
        ll_add_other_view.addView(mgr.startActivity("MyOtherActivityInstance1",
                new Intent(getActivity(), YTXActivity.class)).getDecorView());
        // Looked up by the same id string passed to startActivity above; the two must match.
        ytxActivity = (YTXActivity) mgr.getActivity("MyOtherActivityInstance1");
        return view;
    }

    /**
     * Relies on onCreateView having run first; before that ytxActivity is null.
     */
    public void onNewIntent(Intent intent) {
        ytxActivity.onNewIntentx(intent);
    }
}
