/*
 * Runs a broadband login screen. The login button reads the device MAC and IPv4 address and builds
 * a key from the clock in minutes. It encodes the password and MAC with that key and POSTs the
 * form to the server's do_login CGI, retrying once if the server sends back its own time. A reply
 * with five comma fields counts as success: the settings are saved, the inputs are locked and,
 * when a flag bit is set, a timer makes the handler send the user id over UDP every minute.
 * Logout, the exit dialog and the back key all rely on do_logout, which clears the uid and the
 * timer.
 */
package com.zenletix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields below carry state between the login click, the keepalive handler and do_logout.
 */
public class AuthActivity extends Activity {
	EditText m_server_ip, m_username, m_password;
	CheckBox m_save_password, m_drop;
	TextView m_msg;
	String m_server_ip_str = "";
	String m_username_str = "";
	String m_password_str = "";
	/**
	 * Holds "1" when the drop box is checked and "0" otherwise; it is sent as the drop form field
	 * and saved in preferences.
	 */
	String m_drop_str = "0";
	String m_mac_str = "";
	String m_ip_str = "";
	/**
	 * "-1" means not logged in; the handler, onKeyDown and do_logout all test or reset this value.
	 */
	String m_uid_str = "-1";
	/**
	 * Seconds by which the local clock runs ahead of the server (now minus server time); it shifts
	 * the per-minute key and is saved between runs.
	 */
	long m_time_diff = 0;
	Timer m_timer = null;
	/**
	 * The no-argument Handler binds to the thread that builds the activity, so timer ticks posted
	 * here do their UDP send and update m_msg on that thread rather than on the Timer thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Parses on every tick; before a login, or after a logout resets the uid to "-1", the
			// method returns without sending.
			long uid = Long.parseLong(m_uid_str);
			if(uid== -1) return;
			// Packs the 64-bit uid low byte first, e.g. uid 258 gives buf[0]=2, buf[1]=1 and the
			// rest 0.
			byte[] buf = new byte[8];
			buf[0] = (byte)(uid & 0XFF);
			buf[1] = (byte)((uid >> 8) & 0XFF);
			buf[2] = (byte)((uid >> 16) & 0XFF);
			buf[3] = (byte)((uid >> 24) & 0XFF);
			buf[4] = (byte)((uid >> 32) & 0XFF);
			buf[5] = (byte)((uid >> 40) & 0XFF);
			buf[6] = (byte)((uid >> 48) & 0XFF);
			buf[7] = (byte)((uid >> 56) & 0XFF);
			switch (msg.what) {
			case 1:
				DatagramSocket dSocket = null;
				try{				
					dSocket=new DatagramSocket();
					InetAddress address=InetAddress.getByName(m_server_ip_str);
					// Sends one 8-byte datagram to port 3335 at the same host used for login; a
					// fresh socket is opened and closed on each tick.
					DatagramPacket dPacket = new DatagramPacket(buf, 8, address,3335);
					dSocket.send(dPacket);
					}catch(Exception e){
						m_msg.setText("keepalive error");
					} finally {
						if (dSocket != null)
							dSocket.close();
					}
				break;
			}
		}
	};
	/**
	 * Builds two output characters per input byte, walking the key from its last byte toward its
	 * first and wrapping around. For example, code "A" with key "5" gives c=0x41^0x35=0x74, so
	 * h=0x07+0x63=0x6A and l=0x04+0x36=0x3A. Since j=0 is even, h comes first and the output is
	 * "j:".
	 */
	public String EnCode(String code, String mykey) {
		int i = 0, h, l;
		int len = mykey.length();
		int len1 = code.length();
		int j = len - 1;
		byte result[] = new byte[256];
		byte bts[] = code.getBytes();
		byte key[] = mykey.getBytes();
		for (int k = 0; k < len1; k++) {
			byte c = (byte) (bts[k] ^ key[j]);
			h = (c >> 4) & 0x0f;
			l = c & 0x0f;
			h += 0x63;
			l += 0x36;
			// Odd key positions put the low-nibble character first, even positions the high-nibble
			// one.
			result[i] = (byte) ((j%2>0) ? l : h);
			i++;
			result[i] = (byte) ((j%2>0) ? h : l);
			i++;
			j--;
			if (j < 0)
				j = len - 1;
		}
		// The terminator is written past the returned length, so the String built here does not
		// include it.
		result[i] = 0;
		return new String(result,0,i);
	}

	/**
	 * 将127.0.0.1形式的IP地址转换成十进制整数，这里没有进行任何错误处理
	 * 
	 * @param strIP
	 * @return long
	 */
	public long aton(String strIP) {
		long[] ip = new long[4];
		// 先找到IP地址字符串中.的位置
		int pos1 = strIP.indexOf(".");
		int pos2 = strIP.indexOf(".", pos1 + 1);
		int pos3 = strIP.indexOf(".", pos2 + 1);
		// 将每个.之间的字符串转换成整型
		ip[0] = Long.parseLong(strIP.substring(0, pos1));
		ip[1] = Long.parseLong(strIP.substring(pos1 + 1, pos2));
		ip[2] = Long.parseLong(strIP.substring(pos2 + 1, pos3));
		ip[3] = Long.parseLong(strIP.substring(pos3 + 1));
		return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
	}

	/**
	 * 将十进制整数形式转换成127.0.0.1形式的ip地址
	 * 
	 * @param longIP
	 * @return String
	 */
	public String longToIP(long longIP) {
		StringBuffer sb = new StringBuffer("");
		// 直接右移24位
		sb.append(String.valueOf((longIP >>> 24)));// String.valueOf()将其它类型的数据转化为String类型
		sb.append(".");
		// 将高8位置0，然后右移16位
		sb.append(String.valueOf((longIP & 0x00FFFFFF) >>> 16));
		sb.append(".");
		// 将高16位置0，然后右移8位
		sb.append(String.valueOf((longIP & 0x0000FFFF) >>> 8));
		sb.append(".");
		// 将高24位置0
		sb.append(String.valueOf((longIP & 0x000000FF)));
		return sb.toString();
	}

	/**
	 * Returns the response body with every backtick removed and also shows it in m_msg. On any
	 * exception it returns the fixed failure text instead, which login later reports as a failed
	 * login.
	 */
	public String postData(String url_str, String mydata) {
		String res;
		try {
			URL url = new URL(url_str);// 生成URL对象
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();// 生成HttpURLConnection对象
			// 设置connection的一些属性，主要是post方法的一些设置
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setRequestMethod("POST");
			// Connect and read each give up after 3 seconds, which bounds how long a click blocks
			// the UI thread.
			httpURLConnection.setConnectTimeout(3000);
			httpURLConnection.setReadTimeout(3000);
			httpURLConnection.connect();
			// 传要发送的数据,编码是很重要的 ,否则得到的流可能是不正确的。
			BufferedWriter out = new BufferedWriter(
					new OutputStreamWriter(httpURLConnection
							.getOutputStream(), "gb2312"));
			out.write(mydata);
			out.flush();
			out.close();
			// 以上就是post数据,实际上就是往服务器写数据。() 下面是接收数据
			BufferedReader in = new BufferedReader(new InputStreamReader(
					httpURLConnection.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
			res = sb.toString().replace("`", "");
			m_msg.setText(res);
		} catch (Exception e) {
			res = "连接服务器发生异常";
		}
		return res;
	}

	/**
	 * WifiInfo supplies the MAC; login encodes it only when it is non-null and otherwise sends an
	 * empty mac field.
	 */
	public String getLocalMacAddress() throws Exception {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * Returns the first non-loopback IPv4 address found on any interface, or null when there is
	 * none; a null later makes aton throw inside login's catch.
	 */
	public String getLocalIpAddress() throws SocketException {
		String ipaddress = null;
		Enumeration<NetworkInterface> en = NetworkInterface
				.getNetworkInterfaces();
		while (en.hasMoreElements()) {
			NetworkInterface intf = en.nextElement();
			Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
			while (enumIpAddr.hasMoreElements()) {
				InetAddress inetAddress = enumIpAddr.nextElement();
				if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
					ipaddress = inetAddress.getHostAddress();
					return ipaddress;
				}
			}
		}
		return ipaddress;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 登录、注销和保活都在主线程上收发网络数据
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		// The UI is inflated before the saved values are read into the views.
		setContentView(R.layout.main);
		m_server_ip = (EditText) findViewById(R.id.server_ip);
		m_username = (EditText) findViewById(R.id.username);
		m_password = (EditText) findViewById(R.id.password);
		m_save_password = (CheckBox) findViewById(R.id.save_password);
		m_drop = (CheckBox) findViewById(R.id.drop);
		m_msg = (TextView) findViewById(R.id.msg);
		Button bt_login = (Button) findViewById(R.id.login);
		Button bt_logout = (Button) findViewById(R.id.logout);
		setTitle("宽带认证客户端（未连接）");
		try {
			SharedPreferences share = getSharedPreferences("myperference", Context.MODE_PRIVATE);
			// With no saved preferences these reads return null, and the equals call below then
			// throws; the empty catch skips the rest, so the checkboxes and time_diff keep their
			// defaults.
			m_server_ip_str = share.getString("server_ip", null);
			m_server_ip.setText(m_server_ip_str);
			m_username_str = share.getString("username", null);
			m_username.setText(m_username_str);
			m_password_str = share.getString("password", null);
			m_password.setText(m_password_str);
			// An empty saved password (stored when "save password" was off) unchecks the box on
			// the next start.
			if (!m_password_str.equals("")) {
				m_save_password.setChecked(true);
			} else {
				m_save_password.setChecked(false);
			}
			m_drop_str = share.getString("drop", null);
			if (m_drop_str.equals("0")) {
				m_drop.setChecked(false);
			} else {
				m_drop.setChecked(true);
			}
			m_time_diff = share.getLong("time_diff", 0);
		} catch (Exception e) {
			;
		}
		bt_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					m_mac_str = getLocalMacAddress();
				} catch (Exception E) {
					m_msg.setText("获取本机MAC地址失败:" + E.toString());
					return;
				}
				try {
					m_ip_str = getLocalIpAddress();
					// Shows the local address found, which the server reply then overwrites.
					m_msg.setText(m_ip_str);
				} catch (SocketException E) {
					m_msg.setText("获取本机IP地址失败:" + E.toString());
					return;
				}
				m_server_ip_str = m_server_ip.getText().toString().trim();
				m_username_str = m_username.getText().toString().trim();
				m_password_str = m_password.getText().toString().trim();
				if (m_server_ip_str.length() < 7) {
					m_msg.setText("请正确填写认证地址");
				} else if (m_username_str.length() < 3) {
					m_msg.setText("请正确填写您的用户名");
				} else if (m_password_str.length() < 3) {
					m_msg.setText("请正确填写您的密码");
				} else {
					m_drop_str = m_drop.isChecked() ? "1" : "0";
					try {
						Date date = new Date();
						long now = date.getTime() / 1000;
						// The key is the server-adjusted clock in whole minutes, e.g. now=1000000
						// and diff=40 give 999960/60=16666, so the key is "16666".
						long tm = (now - m_time_diff) / 60;
						String mykey = String.valueOf(tm);
						String encode_password = EnCode(m_password_str, mykey);
						String encode_mac = "";
						if(m_mac_str!=null)
							encode_mac = EnCode(m_mac_str, mykey);
						String url_str = "http://" + m_server_ip_str+ "/cgi-bin/do_login";
						long myip = aton(m_ip_str);
						String myip_str = String.valueOf(myip);
						String mydata = "username=" + URLEncoder.encode(m_username_str, "gb2312") + "&password="+ URLEncoder.encode(encode_password, "gb2312")
						      + "&drop="+ m_drop_str + "&type=2&n=100&mac=" + encode_mac + "&ip=" + myip_str;
						String res = postData(url_str, mydata);
						// A reply with exactly one '@' gives the server time. With it the offset
						// is recomputed, e.g. server 120 s behind gives diff=120, and the login is
						// retried once with the new key.
						String[] str_array1 = res.split("@"); // 首次失败后获得服务器时间进行第二次尝试
						if (str_array1.length == 2) {
							long server_time = Long.parseLong(str_array1[1]);
							m_time_diff = now - server_time;
							mykey = String.valueOf((now - m_time_diff) / 60);
							encode_password = EnCode(m_password_str, mykey);
							if(m_mac_str!=null)
								encode_mac = EnCode(m_mac_str, mykey);
							mydata = "username=" + URLEncoder.encode(m_username_str, "gb2312") + "&password="+ URLEncoder.encode(encode_password, "gb2312")
							      + "&drop=" + m_drop_str + "&type=2&n=100&mac=" + encode_mac + "&ip=" + myip_str;
							res = postData(url_str, mydata);
						}
						// Success is recognised only by exactly five comma-separated fields, and
						// the first field is kept as the uid for keepalive and logout.
						String[] str_array = res.split(",");
						if (str_array.length == 5) {
							m_uid_str = str_array[0];
							m_msg.setText("已连接");
							setTitle("宽带认证客户端（已连接）");
							Button bt_login = (Button) findViewById(R.id.login);
							m_server_ip.setEnabled(false);
							m_username.setEnabled(false);
							m_password.setEnabled(false);
							m_drop.setEnabled(false);
							bt_login.setEnabled(false);
							// Settings and the clock offset are saved only after a successful
							// login, so a failed attempt leaves stored values untouched.
							SharedPreferences share = getSharedPreferences(
									"myperference", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = share.edit();
							editor.putString("server_ip", m_server_ip_str);
							editor.putString("username", m_username_str);
							if (m_save_password.isChecked()) {
								editor.putString("password", m_password_str);
							} else {
								editor.putString("password", "");
							}
							editor.putString("drop", m_drop_str);
							editor.putLong("time_diff", m_time_diff);
							editor.putString("uid", m_uid_str);
							editor.commit();
		                    byte[] bb = str_array[1].getBytes();
		                    // The lowest bit of the second field's last byte decides whether
		                    // keepalives are needed.
		                    char is_proxy = (char)(bb[bb.length-1]&1);
							if (is_proxy >0) {
								m_timer = new Timer();
								// The first tick comes after 10 ms and then one every 60000 ms
								// until do_logout or onDestroy cancels it.
								m_timer.schedule(new TimerTask() {
									public void run() {
										Message msg = new Message();
										msg.what = 1;
										handler.sendMessage(msg);
									}
								}, 10, 60000);
							}
						} else if (res.equals("user_tab_error")) {
							m_msg.setText("认证程序未启动");
						} else if (res.equals("username_error")) {
							m_msg.setText("用户名错误");
						} else if (res.indexOf("password_error") > -1)
						{
							m_msg.setText("密码错误");
						} else if (res.equals("non_auth_error")) {
							m_msg.setText("您无须认证可直接上网");
						} else if (res.equals("status_error")) {
							m_msg.setText("您已欠费，请尽快充值。");
						} else if (res.equals("available_error")) {
							m_msg.setText("帐号已禁用。");
						} else if (res.equals("sync_error")) {
							m_msg.setText("正在同步资料，2分钟后再试。");
						} else if (res.equals("delete_error")) {
							m_msg.setText("您的帐号已经被删除");
						} else if (res.equals("ip_exist_error")) {
							m_msg.setText("IP已存在，请稍后再试。");
						} else if (res.equals("usernum_error")) {
							m_msg.setText("在线人数已满，请稍后再试。");
						} else if (res.equals("online_num_error")) {
							m_msg.setText("帐号的登录人数已满，请远程注销之后再登录。");
						} else if (res.equals("mode_error")) {
							m_msg.setText("禁止客户端登录，请使用WEB登录。");
						} else if (res.equals("flux_error")) {
							m_msg.setText("您的流量已用尽。");
						} else if (res.equals("minutes_error")) {
							m_msg.setText("您的时长已用尽。");
						} else if (res.equals("ip_error")) {
							m_msg.setText("您的IP地址不合法");
						} else if (res.equals("time_policy_error")) {
							m_msg.setText("当前时段不允许连接。");
						} else {
							m_msg.setText("登录失败：" + res);
						}
					} catch (Exception E) {
						m_msg.setText("连接服务器失败" + E.toString());
					}
				}
			}
		});
		bt_logout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				do_logout();
			}
		});
	}

	public void do_logout() {
		m_server_ip_str = m_server_ip.getText().toString().trim();
		// With an empty server field no request is sent, and the server and uid are shown instead.
		if (!"".equals(m_server_ip_str)) {
			String url_str = "http://" + m_server_ip_str + "/cgi-bin/do_logout";
			String mydata = "uid=" + m_uid_str;
			String res = postData(url_str, mydata);
			// Only an exact "logout_ok" resets the uid, stops keepalives and unlocks the inputs;
			// any other reply leaves the session state as it was.
			if (res.equals("logout_ok")) {
				m_msg.setText("已断开");
				setTitle("宽带认证客户端（未连接）");
				m_uid_str = "-1";
				if(m_timer!=null) {
					m_timer.cancel();
					m_timer = null;
				}
				Button bt_login = (Button) findViewById(R.id.login);
				m_server_ip.setEnabled(true);
				m_username.setEnabled(true);
				m_password.setEnabled(true);
				m_drop.setEnabled(true);
				bt_login.setEnabled(true);
			} else {
				m_msg.setText("登出失败");
			}
		} else {
			m_msg.setText(m_server_ip_str + "," + m_uid_str);
		}
	}
	/**
	 * The confirm button logs out before finishing, so leaving while connected always tries
	 * do_logout first.
	 */
	private void showTips() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("退出程序")
				// 设置对话框标题
				.setMessage("退出程序将导致网络断开，是否退出程序？")
				// 设置显示的内容
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					// 确定按钮的响应事件
					public void onClick(DialogInterface dialog, int which) {
						do_logout();
						finish();	
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					// 取消按钮的响应事件
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();// 创建对话框
		alertDialog.show();// 显示对话框
	}

	/**
	 * While a uid is held, the first Back press (repeat count 0) opens the confirm dialog; without
	 * one, Back finishes at once. The method returns false for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 已连接时按返回键提示确认退出，未连接时直接退出
		if(!m_uid_str.equals("-1"))
		{
			if ( (keyCode == KeyEvent.KEYCODE_BACK)
					&& event.getRepeatCount() == 0) {
				showTips();
			} 
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();				
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so no keepalive messages are posted after the activity is gone.
		if (m_timer != null)
			m_timer.cancel();
		super.onDestroy();
	}
}
