/*
 * Builds the "me" tab: it shows the stored nickname and avatar, and wires three rows that open the
 * subscription screen, open the message screen, or log out. The inflated root view is kept across
 * onCreateView calls and detached from any old parent, so the view, its listeners and the values
 * read in initView are reused rather than rebuilt. Both child screens start with request code
 * 1005. When one of them returns an intent carrying update_data, onActivityResult asks the hosting
 * MainActivity to refresh all of its fragments.
 */
package com.pelderix.supercalendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelderix.supercalendar.util.UserUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * “我”：头像昵称、我的订阅、我的消息、退出登录
 */
public class SettingFragment extends Fragment {
    public String TAG = "SettingFragment";
    private View rootView;
    private ImageView avatar;
    private TextView nickname;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.e(TAG, "----------------------onCreateView");
        // Inflated once per fragment instance. Later calls reuse it, so the nickname and avatar
        // are not read from UserUtil again here.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_setting_me, null);
            initView(rootView);
        }
        // A reused view may still be attached to the container from the previous call. Returning
        // it without removing it would make the framework's attempt to add it again fail.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if(parent != null){
            parent.removeView(rootView);
        }
        return rootView;
    }

    public void initView(View view){
        avatar = (ImageView) view.findViewById(R.id.setting_avatar);
        nickname = (TextView) view.findViewById(R.id.setting_nickname);
        String nick = UserUtil.getNickname(getActivity());
        // An empty stored nickname shows the guest label instead.
        nickname.setText(nick.equals("") ? "游客" : nick);
        String avatarUrl = UserUtil.getAvatar(getActivity());
        // With no stored avatar URL, the ImageView keeps whatever image the layout gives it.
        if(!avatarUrl.equals("")){
            ImageLoader.getInstance().displayImage(avatarUrl, avatar);
        }

        view.findViewById(R.id.setting_subscription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), SubscriptionActivity.class), 1005);
            }
        });
        view.findViewById(R.id.setting_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), MessageActivity.class), 1005);
            }
        });
        view.findViewById(R.id.setting_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the login before starting LaunchActivity, then finishes the host so that
                // Back cannot return to the signed-in screen.
                UserUtil.logout(getActivity());
                startActivity(new Intent(getActivity(), LaunchActivity.class));
                getActivity().finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "-------------------" + resultCode + "-----" + data);
        switch (requestCode){
            case 1005:
                // Only the presence of the extra triggers the refresh; its value is never read.
                // The cast assumes the host activity is MainActivity.
                if(data != null && data.hasExtra("update_data"))
                    ((MainActivity) getActivity()).updateAllFragment();
                break;
        }
    }
}
