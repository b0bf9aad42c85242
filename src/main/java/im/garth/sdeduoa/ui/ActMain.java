/*
 * Shows the signed-in user's item list, filling it from start-up extras, a cached JSON copy or the
 * site's index page, and keeps that cache and a page counter up to date. loadData runs on every
 * resume and picks the first source that yields items, falling back to onRefresh. onRefresh and
 * onLoadMore go through getIndex and getIndexNext, whose callbacks parse the HTML, update the
 * shared list, redraw it through updateListView and stop the list's loading indicators. A long
 * press offers copying a title or deleting an item after confirmation. The options menu opens
 * other screens or logs out.
 */
package im.garth.sdeduoa.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.networkbench.agent.impl.NBSAppAgent;
import com.umeng.update.UmengUpdateAgent;

import im.garth.sdeduoa.BaseActivity;
import im.garth.sdeduoa.Constants;
import im.garth.sdeduoa.GlobalContext;
import im.garth.sdeduoa.R;
import im.garth.sdeduoa.adapter.ListAdapter;
import im.garth.sdeduoa.bean.Item;
import im.garth.sdeduoa.service.NotifyService;
import im.garth.sdeduoa.util.ApiUtil;
import im.garth.sdeduoa.util.CommonUtil;
import im.garth.sdeduoa.util.StringUtil;
import im.garth.sdeduoa.util.TimeUtil;
import im.garth.sdeduoa.widget.xlistview.XListView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActMain extends BaseActivity implements XListView.IXListViewListener {

	// 当前index
	private int mIndex = 1;
	// 当前下拉刷新的次数
	private int mRefreshIndex = 0;

	/**
	 * Created on the first updateListView call and bound to the list passed then; later calls hand
	 * it the new list instead of making another adapter.
	 */
	private ListAdapter adapter;
	private XListView mListView;
	/**
	 * Shared by every loader and by the context menu; getIndex replaces it, getIndexNext appends
	 * to it and deleteItem removes from it.
	 */
	private List<Item> list;
	private Bundle extras;

	/**
	 * Time in milliseconds of the last back press that only showed the exit hint; 0 means none
	 * yet.
	 */
	private long last_key_back = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.act_main;
	}

	@Override
	public void init() {
		super.init();

		// Paired with removeActivity before each finish in goLogin and logout.
		GlobalContext.getInstance().addActivity(this);

		// 获取启动页传过来的信息
		extras = getIntent().getExtras();

		mListView = (XListView) findViewById(R.id.listView);

		// 启用下拉刷新、加载更多
		mListView.setPullRefreshEnable(true);
		// Pulling down calls onRefresh and pulling up calls onLoadMore through the listener set
		// below.
		mListView.setPullLoadEnable(true);
		mListView.setAutoLoadEnable(false);
		// 设置监听器
		mListView.setXListViewListener(this);
		// 设置刷新时间
		mListView.setRefreshTime(getTime());
		// 注册上下文菜单
		registerForContextMenu(mListView);

		// 启用非wifi环境下的升级
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		// 检查更新
		UmengUpdateAgent.update(this);

		NBSAppAgent.setLicenseKey("YOUR_NBS_LICENSE_KEY").withLocationServiceEnabled(true).start(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 加载数据
		loadData();

		// 开启服务
		if (sp2boolean(Constants.SP_SETTING_NOTIFY, true)) {
			// Checked on every resume; the service is started only while the notify setting is on
			// (default true) and the global flag is not set.
			if (!GlobalContext.getInstance().getFlagNotifyService()) {
				startService(new Intent(this, NotifyService.class));
			}
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 后台登陆一下
	 */
	private void loginBackground() {

		// 距上次登陆过久时登陆一下
		if (TimeUtil.getMM(sp2long(Constants.SP_LOGIN_LAST_TIME,
				System.currentTimeMillis())) > 60) {
			// 登陆一下
			ApiUtil.getIndex(this, new FutureCallback<Response<byte[]>>() {
				@Override
				public void onCompleted(Exception e, Response<byte[]> result) {
				}
			});
		}
	}

	/**
	 * 长按删除功能
	 * 
	 * @param item
	 */
	private void deleteItem(final Item item) {

		showLoadingDialog("正在删除...");

		// The delete request carries the item's second sort value plus the four page form values
		// saved in preferences.
		ApiUtil.deleteItem(this, item.getSecondSortValue(),
				sp2string(Constants.SP_EVENTTARGET),
				sp2string(Constants.SP_EVENTARGUMENT),
				sp2string(Constants.SP_VIEWSTATE),
				sp2string(Constants.SP_VIEWSTATEGENERATOR),
				new FutureCallback<Response<byte[]>>() {

					@Override
					public void onCompleted(Exception e,
							Response<byte[]> result) {
						if (e == null && result != null && result.getException() == null) {
							try {
								if (result.getHeaders().code() == 200) {
									String html = new String(result.getResult(),
											"UTF8");
									if (StringUtil.isEmpty(html)) {
										toast("系统出错，请稍候重试");
										return;
									}
									// The response counts as a success only when the returned page
									// still contains the text 删除选中; any other page is reported as
									// a failed delete.
									if (html.contains("删除选中")) {
										list.remove(item);
										updateListView(list);
										// Only the first 14 items are written to the cache: with
										// 20 items subList(0, 14) keeps 14, with 5 items it keeps
										// all 5.
										saveItemList(list
												.subList(
														0,
														list.size() < 14 ? list
																.size() : 14));
										toast("删除成功");
									} else {
										toast("删除失败，请稍候重试");
									}
								} else {
									toast("删除失败，请检查网络", Toast.LENGTH_LONG);
								}
							} catch (UnsupportedEncodingException e1) {
								toast("系统出错，请稍候重试");
								CommonUtil.pr(e1.getMessage());
							} finally {
								closeLoadingDialog();
							}
						} else {
							// On a request error the dialog is closed here, because the finally
							// block above only covers the success branch.
							closeLoadingDialog();
							toast("删除失败，请检查网络");
						}
					}
				});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onRefresh() {
		getIndex(false);
	}

	@Override
	public void onLoadMore() {
		// While only the first page is loaded (mIndex 1), the first page is fetched again and then
		// the next one; afterwards each call fetches one further page.
		if (mIndex <= 1) {
			getIndex(true);
		} else {
			getIndexNext();
		}
	}

	/**
	 * 刷新、加载完成
	 */
	private void onLoadFinish() {
		// Stops both indicators, since this runs after either a refresh or a load-more.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(getTime());
	}

	/**
	 * 获取当前系统时间
	 * 
	 * @return
	 */
	private String getTime() {
		// Formats the current time as month-day hour:minute for the list's last-refresh label.
		return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
				.format(new Date());
	}

	/**
	 * 转到登陆页面
	 */
	private void goLogin() {
		Intent intent = new Intent(this, ActLogin.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		GlobalContext.getInstance().removeActivity(this);
		finish();
	}

	/**
	 * 刚进来的加载数据
	 */
	private void loadData() {

		// Without a stored cookie there is no session, so the user is sent to the login screen and
		// nothing is loaded.
		if (StringUtil.isEmpty(getCookie())) {
			goLogin();
			return;
		}

		// 判断有没有从启动页传过来数据
		if (extras != null) {

			// The start-up extras are used once; a later onResume keeps the list in memory.
			Bundle extras = this.extras;
			this.extras = null;
			String html = extras.getString(Constants.EXTRAS_INDEX_HTML, "");

			// HTML from the start-up screen takes precedence; the cached list is read only when no
			// HTML was passed and the start-up screen set the SP flag.
			if (!StringUtil.isEmpty(html)) {
				list = StringUtil.html2list(this, html);
				updateListView(list);
				// 结束
				return;
			}

			boolean fromSp = extras.getBoolean(Constants.EXTRAS_INDEX_SP);

			if (fromSp) {
				list = getItemListFromSP();
				if (list != null) {
					updateListView(list);
					return;
				}
			}

		}

		// A list already in memory is kept as it is; only an empty or missing one is loaded from
		// cache, and failing that from the network.
		if (list == null || list.size() <= 0) {
			// 调用方法获取缓存数据
			list = getItemListFromSP();
			// 判断缓存数据是否读取成功
			if (list != null) {
				// 更新界面
				updateListView(list);
			} else {
				// 如果缓存数据读取失败，则调用方法获取线上最新数据
				onRefresh();
			}
		}
	}

	@Override
	public void onGetFinish() {
		onLoadFinish();
	}

	/**
	 * 主页内容
	 * 
	 * @param next
	 */
	private void getIndex(final boolean next) {
		// The same index request serves as the refresh; the page content decides success, and the
		// 删除选中 marker text is taken as proof of a valid login.
		ApiUtil.getIndex(this, new FutureCallback<Response<byte[]>>() {
			@Override
			public void onCompleted(Exception e, Response<byte[]> result) {
				if (e == null && result != null && result.getException() == null) {
					try {
						if (result.getHeaders().code() == 200) {
							String html = new String(result.getResult(),
									"UTF8");
							if (StringUtil.isEmpty(html)) {
								onGetError("系统出错，请稍候重试");
								return;
							}
							if (html.contains("删除选中")) {
								list = StringUtil.html2list(ActMain.this, html);

								// For load-more the fresh first page becomes the list and
								// getIndexNext appends the next page; only a plain refresh resets
								// mIndex, redraws and rewrites the cache.
								if (next) {
									getIndexNext();
								} else {
									mIndex = 1;
									updateListView(list);
									saveItemList(list);
								}
								// Called in both branches, so with next set the indicators stop
								// while the next-page request is still running.
								onGetFinish();
							} else {
								onGetError("账号或密码有误");
							}
						} else {
							// A non-200 status only shows a message and stops the indicators; the
							// list stays unchanged.
							toast("登录失败，请检查网络", Toast.LENGTH_LONG);
							onGetFinish();
						}
					} catch (UnsupportedEncodingException e1) {
						onGetError("系统出错，请稍候重试");
						CommonUtil.pr(e1.getMessage());
					}
				} else {
					toast("登录失败，请检查网络");
					onGetFinish();
				}
			}
		});
	}

	/**
	 * 主页列表 下一页
	 */
	private void getIndexNext() {
		// The page counter advances before the request is sent, whatever the request's outcome; after
		// a failure the saved form state is unchanged, so the next call asks for the same page.
		mIndex++;
		// Parsed items of the next page are appended to list, and the combined list is redrawn but
		// not written to the cache.
		ApiUtil.getIndexNext(this,
				sp2string(Constants.SP_EVENTTARGET),
				sp2string(Constants.SP_EVENTARGUMENT),
				sp2string(Constants.SP_VIEWSTATE),
				sp2string(Constants.SP_VIEWSTATEGENERATOR),
				new FutureCallback<Response<byte[]>>() {
					@Override
					public void onCompleted(Exception e,
							Response<byte[]> result) {
						if (e == null && result != null && result.getException() == null) {
							try {
								if (result.getHeaders().code() == 200) {
									String html = new String(result.getResult(),
											"UTF8");
									if (StringUtil.isEmpty(html)) {
										onGetError("系统出错，请稍候重试");
										return;
									}
									if (html.contains("删除选中")) {
										list.addAll(StringUtil.html2list(
												ActMain.this, html));
										updateListView(list);
										onGetFinish();
									} else {
										onGetError("账号或密码有误");
									}
								} else {
									toast("登录失败，请检查网络", Toast.LENGTH_LONG);
									onGetFinish();
								}
							} catch (UnsupportedEncodingException e1) {
								onGetError("系统出错，请稍候重试");
								CommonUtil.pr(e1.getMessage());
							}
						} else {
							toast("登录失败，请检查网络");
							onGetFinish();
						}
					}
				});
	}

	/**
	 * 刷新列表
	 * 
	 * @param list
	 */
	private void updateListView(List<Item> list) {
		// The first ID stored below is taken from whatever list was passed, so a refresh, cache
		// load or delete all update it.
		if (adapter == null) {
			adapter = new ListAdapter(this, mListView, list);
			mListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged(list);
		}

		if (!(list == null || list.isEmpty())) {
			// 保存当前缓存数据中展示的第一个ID
			string2sp(Constants.SP_LIST_ID_FIRST, list.get(0).getId());
		}
	}

	/**
	 * 从Sp获取缓存的Item列表 解析Json字串
	 * 
	 * @return
	 */
	private List<Item> getItemListFromSP() {
		// Parse errors are swallowed, so a stored value that yields no list gives null, which
		// loadData treats as an empty cache.
		String json = sp2string(Constants.SP_LIST, "");
		List<Item> list = null;
		try {
			list = gson.fromJson(json,
					new TypeToken<List<Item>>() {
					}.getType());
		} catch (Exception e) {
		}

		return list;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.act_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		// Each case returns true; only unknown items go to the superclass.
		switch (item.getItemId()) {
		// 新建
		case R.id.action_new:
			startActivity(new Intent(this, ActNew.class));
			break;
		// 搜索
		case R.id.action_search:
			startActivity(new Intent(this, ActSearch.class));
			break;
		// 附件箱
		case R.id.action_attachments:
			startActivity(new Intent(this, ActAttachments.class));
			break;
		// 设置
		case R.id.action_settings:
			startActivity(new Intent(this, ActSettings.class));
			break;
		// 注销用户
		case R.id.action_logout:
			// Clearing the cookie, the HTTP client's cookies and the stored password ends the site
			// login and makes loadData go to login on the next launch.
			setCookie("");
			Ion.getDefault(this).getCookieMiddleware().clear();
			string2sp(Constants.SP_PASSWORD, "");
			Intent intent = new Intent(this, ActLogin.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			GlobalContext.getInstance().removeActivity(this);
			finish();
			break;
		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The order arguments 0 and 2 place copy above delete.
		menu.add(0, Constants.MENU_ID_MAIN_LIST_COPY, 0, "复制标题");
		menu.add(0, Constants.MENU_ID_MAIN_LIST_DELETE, 2, "删除");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// 获取选中的行
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// 获取选中item
		final Item selectedItem = list.get(info.position - 1);

		// The menu position counts one more than the list index, so position 1 picks list element
		// 0.
		if (selectedItem == null) {
			toast("系统出错，请重启应用");
			return super.onContextItemSelected(item);
		}

		switch (item.getItemId()) {
		case Constants.MENU_ID_MAIN_LIST_COPY:
			StringUtil.copy(this, selectedItem.getTitle());
			toast("复制成功");
			break;
		case Constants.MENU_ID_MAIN_LIST_DELETE:
			// The delete runs only from the dialog's positive button; cancelling just dismisses
			// the dialog.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("确定删除此信息？");
			builder.setPositiveButton("删除",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteItem(selectedItem);
							dialog.dismiss();
						}

					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		long curr = System.currentTimeMillis();
		// Two presses within 3000 ms exit: a second press 2000 ms after the first exits, while one
		// after 4000 ms shows the hint again and restarts the window.
		if (curr - last_key_back > 3 * 1000) {
			last_key_back = curr;
			toast("再按一次退出");
		} else {
			cancelToast();
			GlobalContext.getInstance().exit();
		}
	}
}
