/*
 * Builds a profile and settings menu whose rows all send clicks to one onClick switch. Depending
 * on the row, it starts an activity, opens a web page in WebViewActivity with a title extra, or
 * shows a confirmation dialog that clears the internal cache. When the view is created, the
 * current user's type decides whether the install and change rows are visible. The contact text
 * starts hidden, and a contact request is sent through the host. The host must implement
 * OnFragmentInteractionListener, or onAttach throws. Several paths also cast the host to
 * MainActivity.
 */
package com.company.project.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.activity.DateEntryActivity;
import com.company.project.activity.DeviceChangeActivity;
import com.company.project.activity.DeviceInstallationActivity;
import com.company.project.activity.EquipmentDisassemblyActivity;
import com.company.project.activity.FeedbackActivity;
import com.company.project.activity.MainActivity;
import com.company.project.activity.NotifyActivity;
import com.company.project.activity.UseInstructionsActivity;
import com.company.project.activity.UserInfoActivity;
import com.company.project.activity.VersionActivity;
import com.company.project.activity.WebViewActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.utils.DataCleanManager;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.NToast;

/**
 * Use the {@link MineFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MineFragment extends Fragment implements View.OnClickListener{
    /**
     * Bundle keys written by newInstance and read back under the same names in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Null when the fragment was built without arguments.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Filled in onCreateView and refreshed through setUserName.
     */
    private TextView textUserName;
    //个人资料
    private LinearLayout userNameContainer;
    //使用说明容器
    private LinearLayout shiyongShuoMingContainer;
    //意见反馈容器
    private LinearLayout feedbackContainer;
    //隐私协议容器
    private LinearLayout shiyongContainer;
    /**
     * Shown only when the current user's type is "0".
     */
    private LinearLayout device_installation;
    //设备更换
    private LinearLayout device_change;
    //关于我们
    private LinearLayout aboutUsContainer;
    //关于App
    private LinearLayout aboutAppContainer;
    //版本检查
    private LinearLayout versionAppContainer;
    //清除缓存
    private LinearLayout cacheContainer;
    //消息通知
    private LinearLayout notifyContainer;
    //dateEntry
    private LinearLayout dateEntry;
    //设备拆卸
    private LinearLayout equipment_disassembly;
    /**
     * Hidden when the view is created; showContactInformation changes it.
     */
    private TextView textContactInformation;

    /**
     * The host, set in onAttach and cleared in onDetach; onButtonPressed checks it for null.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Rebuilt on each onCreateView, so its callback uses the current activity and context.
     */
    private OrdinaryDialog ordinaryDialog;
    private AlertDialog confirmDialog;

    /**
     * The framework recreates fragments through this no-argument constructor, so values must
     * travel in the arguments Bundle, as newInstance does.
     */
    public MineFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MineFragment.
     */
    public static MineFragment newInstance(String param1, String param2) {
        // For example, newInstance("a", null) stores both keys, and onCreate then sets mParam1 to
        // "a" and mParam2 to null.
        MineFragment fragment = new MineFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was created with the bare constructor; both fields then stay
        // null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_mine, container, false);

        // Each lookup expects the id to exist in fragment_mine; a missing id gives null and fails
        // at the setOnClickListener call below.
        userNameContainer = view.findViewById(R.id.user_name_conainer);
        shiyongShuoMingContainer = view.findViewById(R.id.shiyong_shuoming_container);
        feedbackContainer = view.findViewById(R.id.feedback_container);
        shiyongContainer = view.findViewById(R.id.shiyong_container);
        device_installation = view.findViewById(R.id.device_installation);
        device_change = view.findViewById(R.id.device_change);
        aboutUsContainer = view.findViewById(R.id.about_us_container);
        aboutAppContainer = view.findViewById(R.id.about_app);
        versionAppContainer = view.findViewById(R.id.version_app);
        cacheContainer = view.findViewById(R.id.cache_container);
        notifyContainer = view.findViewById(R.id.notify_container);
        dateEntry = view.findViewById(R.id.date_entry);
        equipment_disassembly = view.findViewById(R.id.equipment_disassembly);
        textContactInformation = view.findViewById(R.id.contact_information);

        // Every row uses this fragment as its listener, and onClick tells them apart by view id.
        userNameContainer.setOnClickListener(this);
        aboutUsContainer.setOnClickListener(this);
        device_installation.setOnClickListener(this);
        device_change.setOnClickListener(this);
        aboutAppContainer.setOnClickListener(this);
        versionAppContainer.setOnClickListener(this);

        textUserName =  view.findViewById(R.id.text_username);
        textUserName.setText(JiMiUserManager.getInstance().getCurrentUser().getUserName());
        cacheContainer.setOnClickListener(this);
        shiyongContainer.setOnClickListener(this);
        notifyContainer.setOnClickListener(this);
        shiyongShuoMingContainer.setOnClickListener(this);
        feedbackContainer.setOnClickListener(this);
        dateEntry.setOnClickListener(this);
        equipment_disassembly.setOnClickListener(this);
        // The null checks run first and equals is called on the user's type, so a missing user or
        // type hides both rows, as any type other than "0" does.
        if(JiMiUserManager.getInstance().getCurrentUser() != null &&
                JiMiUserManager.getInstance().getCurrentUser().getUserType() != null &&
                JiMiUserManager.getInstance().getCurrentUser().getUserType().equals("0")){
            device_installation.setVisibility(View.VISIBLE);
            device_change.setVisibility(View.VISIBLE);
        }else{
            device_installation.setVisibility(View.GONE);
            device_change.setVisibility(View.GONE);
        }
        // Hidden for every user type, although it still has a click listener.
        dateEntry.setVisibility(View.GONE);
        // The contact text stays hidden until showContactInformation is called with View.VISIBLE.
        showContactInformation(View.GONE);
        // Unlike the check above, any non-null user type sends the request.
        if(JiMiUserManager.getInstance().getCurrentUser() != null &&
                    JiMiUserManager.getInstance().getCurrentUser().getUserType() != null ){
            requestContactInformation("HZNYNC");
        }
        ordinaryDialog = new OrdinaryDialog(getActivity(), new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                // Only a confirmed click clears the cache and shows the toast; confirm == false
                // does nothing.
                if (confirm) {
                    //确定
                    DataCleanManager.cleanInternalCache(getContext());
                    NToast.shortToast(getActivity(), "清除成功");
                }
            }
        });
        ordinaryDialog.setContent("您确认清除缓存吗?");
        ordinaryDialog.setShowCancel(true);
        return view;
    }

    /**
     * Needs onCreateView to have run and a non-null current user; it copies the user's latest name
     * into the header.
     */
    public void setUserName(){
        textUserName.setText(JiMiUserManager.getInstance().getCurrentUser().getUserName());
    }

    /**
     * Forwards the Uri to the host and does nothing while the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checking at attach time makes a host without the interface fail at once with a
        // RuntimeException that names the context.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the detached fragment no longer holds the activity.
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates; no request code is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Unknown ids reach the default case and are ignored.
        switch (view.getId()){
            case R.id.user_name_conainer:{
                // Started from the activity, so the REQUEST_CLOSE_MAIN result goes to
                // MainActivity's onActivityResult, not this fragment's. The cast requires a
                // MainActivity host.
                MainActivity activity = (MainActivity) getActivity();
                Intent intent = new Intent(activity, UserInfoActivity.class);
                activity.startActivityForResult(intent, CommConstants.REQUEST_CLOSE_MAIN);
            }
                break;
            case R.id.shiyong_shuoming_container:
                getActivity().startActivity(new Intent(getActivity(), UseInstructionsActivity.class));
                break;
            case R.id.feedback_container:{
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                getActivity().startActivity(intent);
            }
                break;
            // WebViewActivity reads the page title from the "title" extra and the address from
            // CommConstants.WEB_URL.
            case R.id.shiyong_container:{
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("title", "隐私协议");
                intent.putExtra(CommConstants.WEB_URL, "http://www.vendor.example/LocationService/sysfiles/jmpolicy.htm");
                getActivity().startActivity(intent);
            }
                break;
            case R.id.device_installation:
                getActivity().startActivity(new Intent(getActivity(), DeviceInstallationActivity.class));
                break;
            case R.id.device_change:
                getActivity().startActivity(new Intent(getActivity(), DeviceChangeActivity.class));
                break;
            case R.id.equipment_disassembly:
                getActivity().startActivity(new Intent(getActivity(), EquipmentDisassemblyActivity.class));
                break;
            case R.id.about_us_container:{
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("title", "关于我们");
                intent.putExtra(CommConstants.WEB_URL, "http://www.vendor.example/LocationService/sysfiles/about.htm");
                getActivity().startActivity(intent);
            }
                break;
            // This case and version_app both open VersionActivity and differ only in their "title"
            // extra.
            case R.id.about_app:{
                Intent intent = new Intent(getActivity(), VersionActivity.class);
                intent.putExtra("title", "关于App");
                getActivity().startActivity(intent);
            }
                break;
            case R.id.version_app:{
                Intent intent = new Intent(getActivity(), VersionActivity.class);
                intent.putExtra("title", "版本检查");
                getActivity().startActivity(intent);
                }
                break;
            // Only the confirmation dialog opens here; the cache is cleared in its callback.
            case R.id.cache_container:
                ordinaryDialog.show();
                break;
            case R.id.notify_container:{
                Intent intent = new Intent(getActivity(), NotifyActivity.class);
                getActivity().startActivity(intent);
                }
                break;
            case R.id.date_entry:{
                Intent intent = new Intent(getActivity(), DateEntryActivity.class);
                getActivity().startActivity(intent);
            }
            break;
            default:
                break;
        }
    }

    public void requestContactInformation(String communityId){
        // getActivity is null when the fragment is detached, so nothing is sent then. A host that
        // is not MainActivity throws ClassCastException at this cast.
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null && communityId != null) {
            // The host activity uses the request code to match the reply.
            activity.request(communityId, CommConstants.NET_GET_ACCOUNT_RELATIONSHIP);
        }
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE, and needs onCreateView
     * to have run so the text view exists.
     */
    public void showContactInformation(int visibility){
        textContactInformation.setVisibility(visibility);
    }
}
