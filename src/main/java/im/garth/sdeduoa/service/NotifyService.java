/*
 * Runs in the background, polls for new items on a timer and posts a notification when one
 * arrives. onCreate raises the service flag in the global context, registers UpdateReceiver for
 * ACTION_UPDATE_DATA and starts a Timer that broadcasts that action. Each broadcast passes
 * network, Wi-Fi-only and credential checks before loginAndUpdateData logs in with the stored
 * account and form state. A page containing the expected marker is parsed into items, and a new
 * unread first item is saved and notified. Other failures add to loginErrorCount until a warning
 * notification fires, and onDestroy undoes the receiver, the timer and the flag.
 */
package im.garth.sdeduoa.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import im.garth.sdeduoa.Constants;
import im.garth.sdeduoa.GlobalContext;
import im.garth.sdeduoa.R;
import im.garth.sdeduoa.bean.Item;
import im.garth.sdeduoa.ui.ActMain;
import im.garth.sdeduoa.util.ApiUtil;
import im.garth.sdeduoa.util.CommonUtil;
import im.garth.sdeduoa.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NotifyService extends Service {

	private GlobalContext gc;

	/**
	 * Shared by every notification; notify may add an extra to it and rebuild resultPendingIntent
	 * from it.
	 */
	private Intent resultIntent;
	private PendingIntent resultPendingIntent;
	private NotificationCompat.Builder mNotificationBuilder;
	private NotificationManager mNotificationManager;
	private Vibrator vibrator;

	/**
	 * Counts failures since the last reset; it returns to zero when a new item arrives or when the
	 * warning notification fires.
	 */
	private int loginErrorCount;

	private UpdateReceiver receiver;

	private Timer timer;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		gc = GlobalContext.getInstance();
		// Raised here and lowered in onDestroy, so the flag tracks whether the service is alive.
		gc.setFlagNotifyService(true);
		loginErrorCount = 0;
		IntentFilter filter = new IntentFilter(Constants.ACTION_UPDATE_DATA);
		receiver = new UpdateReceiver();
		// The receiver picks up the timer's own broadcasts, and also any other broadcast of this
		// action.
		registerReceiver(receiver, filter);
		initNotify();
		// 开启循环计时线程
		timer = new Timer();
		// Runs at once, then every settingsUpdateTime minutes (× 60000 ms); the default "15" gives 900000 ms.
		// A non-numeric setting throws NumberFormatException here.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setAction(Constants.ACTION_UPDATE_DATA);
				sendBroadcast(intent);
			}
		}, 0, Integer.parseInt(gc.sp2string(Constants.SP_SETTING_NOTIFY_TIME, "15")) * 60000);
	}

	@Override
	public void onDestroy() {
		// Pairs with registerReceiver and the timer in onCreate.
		unregisterReceiver(receiver);
		timer.cancel();
		gc.setFlagNotifyService(false);
		super.onDestroy();
	}

	/**
	 * Builds one builder that notify reuses, so title, text and ticker are overwritten on each
	 * call.
	 */
	public void initNotify() {
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		mNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		resultIntent = new Intent(this, ActMain.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Request code 0 with FLAG_UPDATE_CURRENT means later getActivity calls update this same
		// PendingIntent rather than making a new one.
		resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotificationBuilder = new NotificationCompat.Builder(this);
		Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
		mNotificationBuilder.setLargeIcon(icon);
		mNotificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		mNotificationBuilder.setAutoCancel(true);
		mNotificationBuilder.setContentIntent(resultPendingIntent);
	}

	/**
	 * Id 0 is used for new items and id 1 for the login warning, so the two never replace each
	 * other. With onlyShow the notification is posted, which triggers the ticker, and then
	 * cancelled at once.
	 */
	public void notify(int id, String ticker, String title, String sender, boolean onlyShow, boolean putExtra) {
		mNotificationBuilder.setContentTitle(title);
		mNotificationBuilder.setContentText(sender);
		mNotificationBuilder.setTicker(ticker);
		if (putExtra) {// 是否带参数传到 ActMain
			resultIntent.putExtra(Constants.EXTRAS_INDEX_SP, true);
			// PendingIntent 持有 Intent 的副本，需要更新后才能带上参数
			resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotificationBuilder.setContentIntent(resultPendingIntent);
		}
		mNotificationManager.notify(id, mNotificationBuilder.build());
		vibrator.vibrate(40);// 震动一下
		if (onlyShow) {
			mNotificationManager.cancel(id);
		}
	}

	/**
	 * Every check that fails returns silently, without touching loginErrorCount, so offline or
	 * non-Wi-Fi periods never lead to the warning.
	 */
	public class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 网络不可用
			if (!CommonUtil.isNetworkConnected(NotifyService.this)) {
				return;
			}
			// 只能在 wifi 下运行
			if (gc.sp2boolean(Constants.SP_SETTING_NOTIFY_WIFI, false) && CommonUtil.getConnectedType(NotifyService.this) != ConnectivityManager.TYPE_WIFI) {
				return;
			}
			// 用户名或密码为空
			if (StringUtil.isEmpty(gc.sp2string(Constants.SP_ACCOUNT)) || StringUtil.isEmpty(gc.sp2string(Constants.SP_PASSWORD))) {
				return;
			}
			// 全部条件满足则登录更新数据
			loginAndUpdateData();
		}
	}

	/** 登录并更新数据 */
	public void loginAndUpdateData() {
		// The four extra stored values are page form fields sent along with the account and
		// password; the callback gets the raw response bytes.
		ApiUtil.login(this, gc.sp2string(Constants.SP_ACCOUNT), gc.sp2string(Constants.SP_PASSWORD), gc.sp2string(Constants.SP_EVENTTARGET), gc.sp2string(Constants.SP_EVENTARGUMENT),
				gc.sp2string(Constants.SP_VIEWSTATE), gc.sp2string(Constants.SP_VIEWSTATEGENERATOR), new FutureCallback<Response<byte[]>>() {
					@Override
					public void onCompleted(Exception e, Response<byte[]> result) {
						// Any transport exception, a missing result or a request exception is
						// counted as a failure.
						if (e == null && result != null && result.getException() == null) {
							try {
								if (result != null && result.getHeaders().code() == 200) {
									String content = new String(result.getResult(), "UTF8");
									if (StringUtil.isEmpty(content)) {
										onGetError();
									} else {
										// A page without this marker, for example one that is not
										// the logged-in list, also counts as a failure.
										if (content.contains("删除选中")) {
											// 成功登录获得页面
											List<Item> list = StringUtil.html2list(NotifyService.this, content);
											String id_old = gc.sp2string(Constants.SP_LIST_ID_FIRST);
											// An empty inbox posts nothing. Comparing against
											// the stored id means each first item notifies once.
											if (!list.isEmpty() && !list.get(0).getStatus() && !id_old.equals(list.get(0).getId())) {
												onGetNewItem(list);
											}
										} else {
											onGetError();
										}
									}
								} else {
									onGetError();
								}
							} catch (UnsupportedEncodingException ex) {
								onGetError();
							}
						} else {
							onGetError();
						}
					}
				});
	}

	/**
	 * The warning fires on the eleventh failure: counts 1 to 10 stay silent, 11 is greater than
	 * 10, so the warning is posted and the count resets to 0, and the next warning needs eleven
	 * more failures.
	 */
	private void onGetError() {
		loginErrorCount++;
		if (loginErrorCount > 10) {
			loginErrorCount = 0;// reset
			String str = "登录账号密码有误，无法正常接收通知，请重新登录";
			notify(1, str, str, "", false, false);
		}
	}

	private void onGetNewItem(List<Item> list) {
		// 获得到新数据
		loginErrorCount = 0;
		// Saving the first id stops the next poll from notifying the same item again.
		gc.string2sp(Constants.SP_LIST_ID_FIRST, list.get(0).getId());
		// The whole parsed list is stored as JSON, not just the new item.
		gc.string2sp(Constants.SP_LIST, new Gson().toJson(list));
		String str = list.get(0).getTitle();
		// putExtra true marks the intent with EXTRAS_INDEX_SP, so opening the notification passes
		// that flag to ActMain.
		notify(0, str, str, list.get(0).getSender(), false, true);
	}
}
