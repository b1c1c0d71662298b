/*
 * Shared integer codes and key strings used across the app's screens: request and result codes
 * passed between activities through startActivityForResult and setResult, permission request codes
 * handed to EasyPermissions, and NET_ codes that pick which background call a screen runs. A
 * screen passes a NET_ code to request(), then matches the same code in doInBackground to build
 * the call and in onSuccess to handle its reply, as AddDeviceActivity does with NET_ADD_DEVICE.
 * The string fields serve as intent extra keys; M_TITLE carries a screen title in
 * BeiDouMessageActivity.
 */
package com.company.project;

public class CommConstants {

	//网页地址
	public static String WEB_URL = "url";
	//标题
	public static final String M_TITLE = "title";

	//request
	public static final int REQUEST_CHECK_VERSION = 0x01;

	/**
	 * Request codes are only compared in the calling activity's own onActivityResult, so they need
	 * to be told apart only among the screens one activity starts. AddDeviceActivity and
	 * BeiDouMessageActivity match on the returned result code rather than on this value.
	 */
	public static final int REQUEST_SWITCH_ACCOUNT = 0x03;

	public static final int REQUEST_POSITION_DEVICE = 0x05;

	public static final int REQUEST_EDIT_DEVICE = 0x07;

	public static final int REQUEST_BLUETOOTH_CONNECT = 0x08;

	public static final int REQUEST_SELECT_CONTACT = 0x0a;

	public static final int REQUEST_CONTACT_EDIT = 0x0c;

	/**
	 * One code serves both scan buttons in AddDeviceActivity; which field gets filled is decided
	 * by the result code that comes back, RESULT_SCAN_CODE_IMEI or RESULT_SCAN_CODE_SN.
	 */
	public static final int REQUEST_SCAN_CODE = 0x0e;

	public static final int REQUEST_CLOSE_MAIN = 0x10;

	public static final int REQUEST_CLOSE_LOGIN = 0x11;

	public static final int REQUEST_ADD_DEVICE = 0x13;

	public static final int REQUEST_EDIT_USER = 0x15;

	public static final int REQUEST_CONTACT_ADD = 0x17;

	public static final int REQUEST_ADD_BANG = 0x1a;

	public static final int REQUEST_INVITE_USER = 0x1c;

	//权限
	public static final int PERMISSION_CAMERA = 0x65;

	/**
	 * Permission codes come back through EasyPermissions' onPermissionsGranted and
	 * onPermissionsDenied. AddDeviceActivity also uses the literal 100, which is 0x64, just below
	 * PERMISSION_CAMERA, so a new code in this block should not take that value.
	 */
	public static final int PERMISSION_STORAGE = 0x66;

	public static final int PERMISSION_LOCATION_PUBLISH = 0x68;

	public static final int PERMISSION_LOCATION = 0x68;


	public static final int PERMISSION_AUDIO = 0x67;

	//respose
	public static final int RESULT_SWITCH_ACCOUNT = 0x02;

	/**
	 * Result codes are given to setResult by the started screen and read back as resultCode.
	 * AddDeviceActivity finishes with RESULT_ADD_DEVICE, and BeiDouMessageActivity reloads its
	 * contact list on RESULT_CONTACT_EDIT.
	 */
	public static final int RESULT_POSITION_DEVICE = 0x04;

	public static final int RESULT_EDIT_DEVICE = 0x06;

	public static final int RESULT_BLUETOOTH_CONNECT = 0x09;

	public static final int RESULT_SELECT_CONTACT = 0x0b;

	public static final int RESULT_CONTACT_EDIT = 0x0d;

	public static final int RESULT_SCAN_CODE_IMEI = 0x0f;

	public static final int RESULT_CLOSE_MAIN = 0x11;

	public static final int RESULT_CLOSE_LOGIN = 0x12;

	public static final int RESULT_ADD_DEVICE = 0x14;

	public static final int RESULT_EDIT_USER = 0x16;

	public static final int RESULT_CONTACT_ADD = 0x18;

	public static final int RESULT_SCAN_CODE_SN = 0x19;

	public static final int RESULT_ADD_BANG = 0x1b;

	/**************************************网络************************************************/
	public static final int ACCEPT = 0x00;

	public static final int SEND = 0x01; //发送信息

	public static final int LOGIN_REQUEST = 0x01;

	/**
	 * NET_ codes are the requestCode of a background call: request(code) starts it, doInBackground
	 * builds the servlet query for that code and returns its result, and onSuccess casts and
	 * handles that result under the same code. A screen that does not match a code passes it on to
	 * the BaseActivity implementation.
	 */
	public final static int NET_USER_LOGIN = 0x05;// 用户登陆

	public final static int NET_ACCOUNTS_LIST = 0x06;// 账户列表

	public final static int NET_GET_DEVICES = 0x07;// 获取设备数据

	public final static int NET_GET_FINAL_LOCATIONS = 0x08;// 批量查询末次位置

	public final static int NET_MODIFYUSER = 0x09;// 修改联系人

	public final static int NET_LIST_DEVICES = 0x0A;// 设备列表

	public final static int NET_GET_TRACE = 0x0B;// 获取指定终端时段轨迹

	public final static int NET_UNBIND_DEVICE = 0x0C;// 解绑设备

	public final static int NET_WARN_LIST = 0x0D;// 消息列表

	public final static int NET_DELETE_WARN = 0x0E;// 删除消息

	public final static int NET_GET_DEVICE_DETAIL = 0x0F;// 获取设备详细信息

	public final static int NET_GET_SAVE_DEVICE = 0x10;// 修改设备名称和小图标

	public final static int NET_FORGET_PASSWORD = 0x12;// 忘记密码

	public final static int NET_SEND_PIN = 0x11;// 获取PIN码

	public final static int NET_CHECKED_PIN = 0x12;// 验证PIN码

	public final static int NET_SIGN_ACCOUNT = 0x13;// 注册账号

	public final static int NET_EDIT_PASSWORD = 0x14;// 修改登录密码

	public final static int NET_ADD_DEVICE = 0x15;// 添加设备

	public final static int NET_BACK_GET_FINAL_LOCATIONS = 0x16;// 定位成功后查询末次位置

	public final static int NET_GET_ONE_USE_INSTRUCETIONS = 0x17;// 色条一次性指令列表

	public final static int NET_GET_TWO_USE_INSTRUCETIONS = 0x18;// 色条二次性及循环使用指令列表

	/**
	 * Values from here on are not in declaration order (0x1B, 0x1A, 0x19, 0x1C), so a new code has
	 * to be checked against the whole list rather than taken as one past the last line.
	 */
	public final static int NET_GET_SHIP_INFO = 0x1B;// 获取船只信息

	public final static int NET_FEED_BACK = 0x1A;// 意见反馈

	public final static int NET_GET_HTML_URL = 0x19;// 获取网页地址

	public final static int NET_ADD_SHIP_INFO = 0x1C;// 添加船只信息

	public final static int NET_AMEND_SHIP_INFO = 0x1D;// 修该船只信息

	public final static int NET_MSG_TYPE = 0x1E;// 获取终端的信息列表

	public final static int DELETE_USER = 0x1E;// 删除联系人

	public final static int NET_GET_SHIP_TYPE = 0x1F;// 获取船只类型

	public final static int NET_DISMANTLE_DEVICE = 0x20;// 拆绑设备

	public final static int NET_ADD_BANG = 0x21;// 添加Bang设备

	public final static int NET_GET_USER_SHIPS = 0x22;// 获取用户的船只列表

	public final static int NET_GET_GROUP_FOR_MINE = 0x23;// 获取我的群组信息

	public final static int NET_GET_GROUP_FOR_OTHER = 0x24;// 获取用户加入的群组列表

	public final static int NET_GET_GROUP_USERS= 0x26;// 获取群组内的成员信息

	public final static int NET_ADD_MEMBER= 0x25;// 添加成员

	public final static int NET_GET_BASE_DATA_1008= 0x27;// 获取船员基本信息

	public final static int NET_GET_BASE_DATA_1009= 0x28;// 获取船员证书信息

	public final static int NET_GET_BASE_DATA_1010= 0x29;// 获取船员渔船种类

	public final static int NET_GET_BASE_DATA_1011= 0x2A;// 获取船员时长

	public final static int NET_GET_BASE_DATA_1012= 0x2B;// 获取劳务公司信息

	public final static int NET_GET_INOUT_PORT= 0x2C;// 上报进出港

	public final static int NET_SAVE_INOUT_PORT= 0x2D;// 添加进出港信息

	public final static int NET_GET_IN_OUT_PORT_CREW= 0x2E;// 获取进出港上报列表

	public final static int NET_ADD_IN_OUT_PORT_CREW= 0x2F;// 添加出港人员登记

	public final static int NET_DELETE_IN_OUT_PORT_CREW= 0x30;// 删除出港人员登记

	public final static int NET_UPLOAD_SINGLE_PHONE= 0x31;// 上传单船通讯录

	public final static int NET_SAVE_IN_OUT_PORT_CREW= 0x32;// 添加进出港人员登记

	public final static int NET_MODIFY_IN_OUT_PORT_CREW= 0x33;// 修改进出港人员登记

	public final static int NET_GET_NOTICES_REFRESH= 0x34;// 获取通知信息-刷新

	public final static int NET_GET_NOTICES_LOADMORE= 0x35;// 获取通知信息-加载更多

	public final static int NET_ACCOUNT_INFO= 0x36;// 获取个人信息

	public final static int NET_GET_SOS= 0x37;// 获取紧急情况

	public final static int NET_ADD_SOS= 0x38;// 添加紧急情况

	public final static int NET_CANCEL_SOS= 0x39;// 取消紧急情况

	public final static int NET_MATCH_PHOTO= 0x3A;// 轨迹截图回放

	public final static int NET_READ_NOTICE= 0x3B;// 阅读通知信息

	public final static int NET_GET_BASE_DATA_1015= 0x3C;// 获取职业等级

	public final static int NET_GET_SHIP_ILLEGAL= 0x3D;// 获取非法捕捞信息

	public final static int NET_ADD_SHIP_ILLEGAL= 0x3E;// 添加船只非法捕捞信息

	public final static int NET_UPLOAD_IMG_SHIP_ILLEGAL= 0x40;// 上传捕捞页面截图

	public final static int NET_GET_BASE_DATA_1016= 0x41;// 获取鱼类名称

	public final static int NET_ADD_FISH_CATCHS= 0x42;// 添加鱼情

	public final static int NET_GET_SHIPS= 0x3F;// 获取用户绑定船只

	public final static int NET_GET_FISH_CATCHS= 0x43;// 获取鱼情信息

	public final static int NET_GET_DEVICE_STATUS= 0x44;// 获取所有设备状态

	public final static int NET_LIST_GROUP_DEVICES= 0x45;// 获取群组设备列表

	public final static int NET_NOTICE_REPLY= 0x46;// 获取通知回复

	public final static int NET_UPLOAD_IMG_DEVICE_INSTALL= 0x47;// 设备安装上传图片

	public final static int NET_GET_SHIP_INFO_BY_SHIP_NO= 0x48;// 查询船只

	public final static int NET_GET_ACCOUNT_RELATIONSHIP= 0x49;// 获取群内的用户关系信息


}
