package com.bribenor.kindergarten;

import android.app.Fragment;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cqyanyu.yuntongxun.ui.YTXActivity;
import com.bribenor.kindergarten.cofig.Config;
import com.bribenor.kindergarten.command.GetChatUserListCommand;
import com.bribenor.kindergarten.view.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends Fragment {
    private static String TAG = ChatActivity.class.getSimpleName();
    private View emptyView;
    private LinearLayout ll_add_other_view;
    private Intent ytxintent;
    private TextView mTextView;
    private ProgressBar mProgressBar;
    private ContactListAdapter mAdapter;
    private ListView contactListView;
    private List<GetChatUserListCommand.ChatUserInfo> mDatas = new ArrayList<GetChatUserListCommand.ChatUserInfo>();
    private int mUnReadedMsgs;
    private BroadcastReceiver mBroadcastReceiver;
    YTXActivity ytxActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_chat, container, false);

        ll_add_other_view = (LinearLayout) view.findViewById(R.id.ll_add_other_view);

        LocalActivityManager mgr = ((MainActivity) getActivity()).getLocalActivityManager();
        ll_add_other_view.addView(mgr.startActivity("MyOtherActivityInstance1",
                new Intent(getActivity(), YTXActivity.class)) //在一个activity里面添加一个其他的activity得到一个view再添加到需要的地方
                .getDecorView());
        ytxActivity = (YTXActivity) mgr.getActivity("MyOtherActivityInstance1");

        return view;
    }

    public void onNewIntent(Intent intent) {
        ytxActivity.onNewIntentx(intent);
    }


    private void findUser() {
        final List<GetChatUserListCommand.ChatUserInfo> userList = SmartKindApplication.getInstance().getChatUserDB().getUser();
        for (int n = 0; n < userList.size(); n++) {
            Log.i("-------", "-----findUser-----" + String.valueOf(userList.get(n)));
        }
        if (userList.size() > 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contactListView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    mTextView.setVisibility(View.GONE);
                    mDatas = userList;
                    mAdapter.notifyDataSetChanged();

                }
            }, 50);
        }
    }


    private class ContactListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final GetChatUserListCommand.ChatUserInfo user = mDatas.get(position);
            String userId = user.userId;
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.activity_chat_contact_info_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.mHeadIcon = (ImageView) convertView.findViewById(R.id.header_icon);
                viewHolder.mNickname = (TextView) convertView.findViewById(R.id.id_nickname);
                viewHolder.mUserId = (TextView) convertView.findViewById(R.id.id_userId);
                viewHolder.mWapper = (RelativeLayout) convertView.findViewById(R.id.id_item_ly);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (Config.mUserMessages.containsKey(userId)) {
                if (viewHolder.mBadgeView == null) {
                    viewHolder.mBadgeView = new BadgeView(getActivity());
                }
                viewHolder.mBadgeView.setTargetView(viewHolder.mWapper);
                viewHolder.mBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                viewHolder.mBadgeView.setBadgeMargin(0, 0, 8, 0);
                viewHolder.mBadgeView.setBadgeCount(Config.mUserMessages.get(userId));
            } else {
                if (viewHolder.mBadgeView != null) {
                    viewHolder.mBadgeView.setVisibility(View.GONE);
                }
            }
            viewHolder.mNickname.setText(user.name);
            viewHolder.mUserId.setText(user.userId);
            int headIcon = R.drawable.contact;
            if (user.type.equals(GetChatUserListCommand.ChatUserInfo.USER_TYPE_CLASS_GROUP)) {
                headIcon = R.drawable.chat_group;
            } else if (user.type.equals(GetChatUserListCommand.ChatUserInfo.USER_TYPE_HOMEWORK_GROUP)) {
                headIcon = R.drawable.homework;
            }
            viewHolder.mHeadIcon.setImageResource(headIcon);

            return convertView;
        }

        private final class ViewHolder {
            ImageView mHeadIcon;
            TextView mNickname;
            TextView mUserId;
            BadgeView mBadgeView;
            RelativeLayout mWapper;
        }
    }

    private void getUserMessagestoSQL() {
        Config.mUserMessages = SmartKindApplication.getInstance().getChatMessageDB().getUserUnReadMsgs(SmartKindApplication.getInstance().getChatUserDB().getUserIds());
        mUnReadedMsgs = 0;
        for (Integer val : Config.mUserMessages.values()) {
            mUnReadedMsgs += val;
        }
        notifyUnReadedMsg();
    }

    public interface OnUnReadMessageUpdateListener {
        void unReadMessageUpdate(int unreadMsgs);
    }

    private void notifyUnReadedMsg() {
        if (getActivity() instanceof OnUnReadMessageUpdateListener) {
            OnUnReadMessageUpdateListener unReadMessageUpdateListener = (OnUnReadMessageUpdateListener) getActivity();
            unReadMessageUpdateListener.unReadMessageUpdate(mUnReadedMsgs);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getUserMessagestoSQL();
        notifyUnReadedMsg();
        findUser();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mBroadcastReceiver != null) {
            SmartKindApplication.getInstance().unregisterBroadcastReceiver(mBroadcastReceiver);
        }
    }
}
