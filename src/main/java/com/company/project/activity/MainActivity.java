/*
 * Home screen with two entry buttons above the MineFragment menu. onCreate reuses a fragment the
 * FragmentManager restored after recreation and adds a new one only when none exists, so the
 * container holds one instance. The NET_GET_ACCOUNT_RELATIONSHIP request is built from the id it
 * is given, and its reply decides whether the fragment's contact section is shown.
 * onActivityResult for REQUEST_CLOSE_MAIN either goes back to login or refreshes the user name the
 * fragment shows.
 */
package com.company.project.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.fragment.MineFragment;
import com.company.project.fragment.OnFragmentInteractionListener;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;

import java.net.URLEncoder;

/**
 * 主页：北斗短信、添加设备两个入口，下面是"我的"菜单（MineFragment）。
 */
public class MainActivity extends BaseActivity implements OnFragmentInteractionListener, View.OnClickListener {

    private MineFragment mineFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("我的");
        findViewById(R.id.btn_beidou_message).setOnClickListener(this);
        findViewById(R.id.btn_add_device).setOnClickListener(this);
        // After recreation the FragmentManager has already restored the fragment, so adding
        // another here would put two copies in the container.
        mineFragment = (MineFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        if (mineFragment == null) {
            mineFragment = MineFragment.newInstance(null, null);
            getSupportFragmentManager().beginTransaction().add(R.id.main_fragment_container, mineFragment).commit();
        }
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        if (requestCode == CommConstants.NET_GET_ACCOUNT_RELATIONSHIP) {
            // MineFragment passes the community id; the reply says whether the user belongs to it.
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=GetAccountRelationship&userId="
                    + URLEncoder.encode(JiMiUserManager.getInstance().getCurrentUser().getUserId(), "UTF-8")
                    + "&communityId=" + URLEncoder.encode(id, "UTF-8"), Object.class);
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        super.onSuccess(requestCode, result);
        if (requestCode == CommConstants.NET_GET_ACCOUNT_RELATIONSHIP) {
            // Code 0 shows the contact section and any other code hides it; e.g. a non-member
            // reply with code 1 gives GONE.
            mineFragment.showContactInformation(((ResultJson) result).getCode() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CommConstants.REQUEST_CLOSE_MAIN) {
            if (resultCode == CommConstants.RESULT_CLOSE_MAIN) {
                // 已退出登录
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else {
                // Every other result, including RESULT_CANCELED when the user presses Back,
                // reloads the name in case it was edited.
                mineFragment.setUserName();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_beidou_message:
                startActivity(new Intent(this, BeiDouMessageActivity.class));
                break;
            case R.id.btn_add_device:
                startActivityForResult(new Intent(this, AddDeviceActivity.class), CommConstants.REQUEST_ADD_DEVICE);
                break;
            default:
                break;
        }
    }

    /**
     * Required by OnFragmentInteractionListener; it does nothing here.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
