/*
 * Two-tab screen that switches between a message list and a contact list, each shown as a fragment
 * inside fragment_content. onCreate looks up the views, creates or recovers the two fragments,
 * highlights the message tab, shows it, and asks StartBlueToothManager to connect. Tab clicks call
 * setNormal and setSelected to restyle the tab bar and selectFragment to swap fragments;
 * mCurrentIndex then decides what the header's right button opens. Opening the contacts tab needs
 * READ_CONTACTS, and a denial closes the screen.
 */
package com.company.project.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.dialog.PermissionsIntroDialog;
import com.company.project.fragment.ContactFragment;
import com.company.project.fragment.MessageListFragment;
import com.company.project.fragment.OnFragmentInteractionListener;
import com.company.project.global.StartBlueToothManager;
import com.company.project.utils.ByteHexStrUtils;
import com.company.project.view.NToast;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class BeiDouMessageActivity extends BaseActivity implements View.OnClickListener, OnFragmentInteractionListener, ViewPager.OnPageChangeListener, EasyPermissions.PermissionCallbacks {
	private LinearLayout messageContainer;
	private LinearLayout contactContainer;
	private TextView textMessage;
	private TextView textContact;
	private ImageView imgMessage;
	private ImageView imgContact;
	private Fragment mCurrentFrgment;
	private int normalBackGroundColor = 0;
	private int selectedBackGroundColor = 0;
	private int normalTextBackgroundColor = 0;
	private int selectedTextBackgroundColor = 0;
	/**
	 * Tab now shown, 0 for messages and 1 for contacts; the same index picks the title, the header
	 * image and what onHeadRightButtonClick opens.
	 */
	private int mCurrentIndex = 0;
	private List<Fragment> mFragments = new ArrayList<>();
	/**
	 * titles, headRightImages and both image arrays are indexed by tab number and hold two entries
	 * each, one per fragment in mFragments.
	 */
	private String[] titles = {"北斗短信", "通讯录"};
	private int[] headRightImages = {R.mipmap.icon_edit, R.mipmap.icon_add4};
	private int[] normalContainerImages = {R.mipmap.icon_news, R.mipmap.icon_contacts2};
	private int[] selectedContainerImages = {R.mipmap.icon_news2, R.mipmap.icon_contacts};
	private Drawable normalLeftDrawable;
	private Drawable normalRightDrawable;
	private Drawable selectedLeftContainer;
	private Drawable selectedRightContainer;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bei_dou_message);

		setHeadRightImageVisibility(View.VISIBLE);
		setTitle("北斗短信");
		initView();
		// initView has to run before setNormal and setSelected, which style the views it looks up,
		// and initFragments before selectFragment, which indexes mFragments.
		initFragments();
		setNormal();
		setSelected(messageContainer, textMessage
				, imgMessage, 0);
		selectFragment(0);
		StartBlueToothManager.getInstance().connect();
	}

	private void initFragments() {
		mFragments.add(MessageListFragment.newInstance("test","test"));
		mFragments.add(ContactFragment.newInstance("test","test"));
		// After the activity is recreated, the manager already holds the tabs under their class
		// names; those are the ones shown, so the list refers to them.
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment restored = getSupportFragmentManager().findFragmentByTag(mFragments.get(i).getClass().getName());
			if (restored != null) {
				mFragments.set(i, restored);
			}
		}
	}

	/**
	 * index must be 0 or 1, the range of mFragments and the per-tab arrays. The chosen fragment is
	 * added under its class name the first time and only shown after that, so switching back and
	 * forth keeps each fragment instead of recreating it.
	 */
	public void selectFragment(int index) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Every added tab is hidden first, also one that a recreated activity restored as shown.
		for (Fragment fragment : mFragments) {
			if (fragment.isAdded()) {
				transaction.hide(fragment);
			}
		}
		// Tags are class names, which stay distinct because the two tabs are different fragment
		// classes.
		String tag = mFragments.get(index).getClass().getName();
		Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag(tag);

		//未找到已添加的fragment时使用列表中的实例
		if (fragmentByTag == null) {
			fragmentByTag = mFragments.get(index);
		}

		if (!fragmentByTag.isAdded()) {
			transaction.add(R.id.fragment_content, fragmentByTag, fragmentByTag.getClass().getName());
		} else {
			transaction.show(fragmentByTag);
		}
		transaction.commit();
		transaction.show(fragmentByTag);
		mCurrentFrgment = fragmentByTag;
		mCurrentIndex = index;
		setTitle(titles[index]);
		setHeadRightImageSrc(headRightImages[index]);
	}

	private void initView() {
		normalLeftDrawable = getResources().getDrawable(R.drawable.bg_message_item_normal_left);
		normalRightDrawable = getResources().getDrawable(R.drawable.bg_message_item_normal_right);
		selectedLeftContainer = getResources().getDrawable(R.drawable.bg_message_left_item_bottom);
		selectedRightContainer = getResources().getDrawable(R.drawable.bg_message_right_item_bottom);

		normalBackGroundColor = getResources().getColor(R.color.white);
		selectedBackGroundColor = getResources().getColor(R.color.colorAccent);

		normalTextBackgroundColor = getResources().getColor(R.color.text_selected_color);
		selectedTextBackgroundColor = getResources().getColor(R.color.white);

		messageContainer = (LinearLayout) findViewById(R.id.message_container);
		contactContainer = (LinearLayout) findViewById(R.id.contact_container);

		textMessage = (TextView) findViewById(R.id.text_message);
		textContact = (TextView) findViewById(R.id.text_contact);

		imgMessage = (ImageView) findViewById(R.id.img_message);
		imgContact = (ImageView) findViewById(R.id.img_contact);


		messageContainer.setOnClickListener(this);
		contactContainer.setOnClickListener(this);
	}

	/**
	 * Resets both tabs to the unselected look; callers follow with setSelected for one tab, so
	 * exactly one tab ends up highlighted.
	 */
	private void setNormal() {
		messageContainer.setBackground(null);
		contactContainer.setBackground(null);
		textContact.setTextColor(normalTextBackgroundColor);
		textMessage.setTextColor(normalTextBackgroundColor);
		imgMessage.setImageResource(normalContainerImages[0]);
		imgContact.setImageResource(normalContainerImages[1]);
	}

	private void setSelected(LinearLayout container, TextView textView, ImageView imageView, int selectedIndex) {
		// The message tab gets the left-hand background and any other container the right-hand
		// one; selectedIndex picks the icon from selectedContainerImages.
		if (container.getId() == messageContainer.getId()) {
			container.setBackground(selectedLeftContainer);
		} else {
			container.setBackground(selectedRightContainer);
		}

		textView.setTextColor(selectedTextBackgroundColor);
		imageView.setImageResource(selectedContainerImages[selectedIndex]);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.message_container:
				setNormal();
				setSelected(messageContainer, textMessage
						, imgMessage, 0);
				selectFragment(0);
				break;
			case R.id.contact_container:
				// The contacts tab opens only while READ_CONTACTS is held. Otherwise the request
				// goes out with PERMISSION_CAMERA as its code, which is the code
				// onPermissionsGranted and onPermissionsDenied match on.
				if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
					setNormal();
					setSelected(contactContainer, textContact
							, imgContact, 1);
					selectFragment(1);
				} else {
					PermissionsIntroDialog.showDialog(this, "读取通讯录权限使用说明", "用于帮助您获取通讯录信息方便及时通讯");
					EasyPermissions.requestPermissions(this, "读取手机联系人",
							CommConstants.PERMISSION_CAMERA, Manifest.permission.READ_CONTACTS);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Feeds a fixed set of hex frames through ByteHexStrUtils and
	 * StartBlueToothManager.dealMessages one at a time; a failure on one frame is logged and the
	 * loop moves on to the next. The bound of 5 matches the array length.
	 */
	private void testAcceptMessage() {
		String strs[] = {
				"2442421405012e1301030a2f2f037EAFEC2C091a",
				"244242140502B3C9B6BCCDA8D0C5B2E2CAD45B22" ,
				"244242140503BBECB7A2C4A3CABD5D2D21402356" ,
				"24424214050424255E262A28297E31323334352c" ,
				"2442420e05055F41424344452E1a"
				};
		for(int i = 0 ; i < 5; i++) {
			String str = strs[i];
			try {
				StartBlueToothManager.getInstance().dealMessages(ByteHexStrUtils.hexStringToBytes(str));
			} catch (Exception e) {
				Log.v("MessageListFragment",e.getMessage());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Tab 0 opens ChatActivity to write a new message; tab 1 opens ContactDeatilsActivity in add
	 * mode, with isAdd set, and waits for its result.
	 */
	@Override
	public void onHeadRightButtonClick(View v) {
		Intent intent;
		switch (mCurrentIndex) {
			case 0:
				intent = new Intent(this,ChatActivity.class);

				intent.putExtra(CommConstants.M_TITLE,"新建短信");
				intent.putExtra("isAdd",true);
				startActivity(intent);
				break;
			case 1:
				intent = new Intent(this,ContactDeatilsActivity.class);
				intent.putExtra(CommConstants.M_TITLE,"添加联系人");
				intent.putExtra("isAdd", true);
				startActivityForResult(intent,CommConstants.REQUEST_CONTACT_ADD);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Matched on the result code alone: any screen that returns RESULT_CONTACT_EDIT makes the
		// contact fragment at index 1 reload, whichever request started it.
		if (resultCode == CommConstants.RESULT_CONTACT_EDIT) {
			((ContactFragment) mFragments.get(1)).refershData();
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		if (requestCode == CommConstants.PERMISSION_CAMERA) {
			PermissionsIntroDialog.hideDialog();
			// The restyling and the fragment swap are posted to the UI thread, since they touch
			// views and the fragment manager.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setNormal();
					setSelected(contactContainer, textContact
							, imgContact, 1);
					selectFragment(1);
				}
			});
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// A refused contacts permission ends the whole screen, not just the tab switch.
		if (requestCode == CommConstants.PERMISSION_CAMERA) {
			PermissionsIntroDialog.hideDialog();
			NToast.shortToast(this, "授权被拒绝无法获取手机通讯录");
			finish();
		}
	}

	@Override
	public void onFragmentInteraction(Uri uri) {

	}
}
