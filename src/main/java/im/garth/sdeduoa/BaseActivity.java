/*
 * Base activity that screens extend for shared UI and storage helpers. onCreate runs in a fixed
 * order: it sets the subclass layout, tints the status bar, then calls init, which finds the
 * toolbar and builds the Gson instance, the loading dialog and the swipe-back helper.
 * onPostCreate, findViewById and the swipe-back methods rely on that helper. The preference
 * helpers wrap GlobalContext.sp, and the item-detail cache is stored there as a JSON list. The
 * network callbacks onGetSuccess and onGetError both end in the onGetFinish hook.
 */
package im.garth.sdeduoa;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;

import im.garth.sdeduoa.bean.Item;
import im.garth.sdeduoa.ui.ActMain;
import im.garth.sdeduoa.util.FileUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivityBase;
import me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper;

public class BaseActivity extends ActionBarActivity implements View.OnClickListener, SwipeBackActivityBase {
    /**
     * Created in init, so it is null until then; getSwipeBackLayout and onPostCreate need init to
     * have run first.
     */
    private SwipeBackActivityHelper mHelper;

    protected Gson gson;
    /**
     * One toast is reused by toast(...), so a new message replaces the one showing instead of
     * queuing behind it.
     */
    protected Toast mToast;
    protected int layoutId;
    protected ProgressDialog mLoadingDialog;
    protected Toolbar toolbar;

    /**
     * Returns 0 here; subclasses override it to supply the layout resource that onCreate passes to
     * setContentView.
     */
    protected int getLayoutId() {
        return 0;
    }

    protected void setActionBarIcon(int iconRes) {
        toolbar.setNavigationIcon(iconRes);
    }

    public void init() {
        gson = new Gson();
        // The layout set in onCreate must contain a view with id my_toolbar, or toolbar is null
        // and the calls below throw.
        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitle(getTitle());
        setSupportActionBar(toolbar);
        // A tap on the navigation icon goes through back(), so it takes the same path as the
        // system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null) {
                    back();
                }
            }
        });
        // 加载窗口
        mLoadingDialog = new ProgressDialog(this);
        // The dialog cannot be closed by the back key or an outside touch, so it stays up until
        // closeLoadingDialog is called.
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        // 转圈样式的进度条
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage("加载中...");
        // Swipe Back
        mHelper = new SwipeBackActivityHelper(this);
        // onActivityCreate must run before getSwipeBackLayout, which setSwipeBackActivity then
        // uses to enable left-edge tracking.
        mHelper.onActivityCreate();
        setSwipeBackActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call below, so analytics sessions match the time the activity is
        // in the foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public void back(){
        onBackPressed();
    }

    protected void setStatusBar() {
        // The condition holds only on API 19 and 20. There the status bar is made translucent and
        // the tint library paints the status and navigation bars primaryColorDark; other versions
        // skip all of it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintResource(R.color.primaryColorDark);
            tintManager.setNavigationBarTintResource(R.color.primaryColorDark);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // The bit is set with OR or cleared with AND-NOT, so other window flags are kept;
        // setAttributes then applies the changed parameters.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * 设置 MIUI 状态栏图标及文字的深色模式
     *
     * @param darkmode 是否把状态栏字体及图标颜色设置为深色
     * @param activity
     */
    public void setStatusBarDarkMode(boolean darkmode, Activity activity) {
        // Miui
        Class<? extends Window> clazz = activity.getWindow().getClass();
        try {
            int darkModeFlag = 0;
            // Looks up a vendor window-params class and its flag by reflection. On builds without
            // them an exception is thrown and printed, and the window is left unchanged.
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
            // The second argument is a mask holding only the dark-mode bit. Passing the bit as the
            // value sets it and passing 0 clears it, and no other extra flags change.
            extraFlagField.invoke(activity.getWindow(), darkmode ? darkModeFlag : 0, darkModeFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message given here stays on the dialog until closeLoadingDialog resets it.
     */
    public void showLoadingDialog(String msg) {
        mLoadingDialog.setMessage(msg);
        mLoadingDialog.show();
    }

    public void showLoadingDialog() {
        mLoadingDialog.show();
    }

    public void closeLoadingDialog() {
        mLoadingDialog.dismiss();
        // The default text is restored so a later no-argument showLoadingDialog does not show an
        // old message.
        mLoadingDialog.setMessage("加载中...");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before init looks up the toolbar, and init must run before
        // onPostCreate uses mHelper.
        setContentView(getLayoutId());
        setStatusBar();
        init();
    }

    @Override
    public void onClick(View v) {

    }

    public void toast(String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    public void toast(String text, int duration) {
        if (mToast == null) {
            // Made with the application context rather than this activity; after the first call
            // only the text and duration change.
            mToast = Toast.makeText(GlobalContext.getInstance(), text, duration);
        } else {
            mToast.setText(text);
            mToast.setDuration(duration);
        }
        mToast.show();
    }

    public void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    public void int2sp(String key, int value) {
        // commit writes synchronously on the calling thread. GlobalContext.sp is assigned in the
        // application's onCreate.
        GlobalContext.sp.edit().putInt(key, value).commit();
    }

    public int sp2int(String key, int defValue) {
        return GlobalContext.sp.getInt(key, defValue);
    }

    public void boolean2sp(String key, boolean value) {
        GlobalContext.sp.edit().putBoolean(key, value).commit();
    }

    public boolean sp2boolean(String key, boolean defValue) {
        return GlobalContext.sp.getBoolean(key, defValue);
    }

    public void string2sp(String key, String value) {
        GlobalContext.sp.edit().putString(key, value).commit();
    }

    public String sp2string(String key, String defValue) {
        return GlobalContext.sp.getString(key, defValue);
    }

    public String sp2string(String key) {
        // A missing key yields an empty string.
        return sp2string(key, "");
    }

    public void long2sp(String key, long value) {
        GlobalContext.sp.edit().putLong(key, value).commit();
    }

    public long sp2long(String key, long defValue) {
        return GlobalContext.sp.getLong(key, defValue);
    }

    public String getCookie() {
        // Gives an empty string when no cookie has been saved.
        return sp2string("cookie");
    }

    public void setCookie(String account, String password) {
        // Builds a cookie value from the account and password and stores it under "cookie", where
        // getCookie reads it.
        string2sp("cookie", "INFO_Login=USERName=" + account + "&USERPSW=" + password + "; expires=Fri, 31-Dec-9999 23:59:59 GMT; path=/");
    }

    public void setCookie(String cookie) {
        string2sp("cookie", cookie);
    }

    public String item2json(Item item) {
        return gson.toJson(item);
    }

    public Item json2item(String json) {
        Item item = null;
        try {
            // A parse exception is swallowed, so malformed JSON makes this return null.
            item = gson.fromJson(json, Item.class);
        } catch (Exception e) {
        }
        return item;
    }

    public void saveItemDetail(Item item) {
        // An item whose id is already cached is not added again. This parses the stored list once
        // here and once more below.
        if (getItemDetail(item.getId()) != null) {
            return;
        }
        String json = sp2string(Constants.SP_LIST_DETAIL);
        List<Item> list;
        try {
            list = gson.fromJson(json, new TypeToken<List<Item>>() {
            }.getType());
        } catch (Exception e) {
            list = new ArrayList<>();
        }
        // Gson returns null instead of throwing for an empty stored string, which is the default
        // from sp2string, so this check covers a first save.
        if (list == null) {
            list = new ArrayList<>();
        }
        // The oldest entry is dropped first when there are more than ten. At 11 entries one is
        // removed and one is added, so the list never grows past 11.
        if (list.size() > 10) {
            list.remove(0);
        }
        list.add(item);
        json = gson.toJson(list);
        string2sp(Constants.SP_LIST_DETAIL, json);
    }

    /**
     * id must be non-null because it is the receiver of equals. Returns null when nothing is
     * stored, the JSON is bad, or no id matches.
     */
    public Item getItemDetail(String id) {
        String json = sp2string(Constants.SP_LIST_DETAIL);
        List<Item> list;
        try {
            list = gson.fromJson(json, new TypeToken<List<Item>>() {
            }.getType());
            if (list == null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        int size = list.size();
        // Scans from newest to oldest, since saveItemDetail appends at the end.
        for (int i = size - 1; i >= 0; i--) {
            Item item = list.get(i);
            if (id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Empty hook that runs after both success and error callbacks; subclasses override it for
     * common completion work.
     */
    public void onGetFinish() {

    }

    public void onGetSuccess(String html) {
        onGetFinish();
    }

    public void onGetError(String msg) {
        // The error message is shown as a toast before the finish hook runs.
        toast(msg);
        onGetFinish();
    }

    public void showOKDialog(String message) {
        showOKDialog("提示", message);
    }

    public void showOKDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int arg1) {
                d.dismiss();
            }
        });
        builder.create().show();
    }

    public void showListDialog(String title, String[] list) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // The null listener means the rows are for display only; the positive button just
        // dismisses.
        builder.setItems(list, null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int arg1) {
                d.dismiss();
            }
        });
        builder.create().show();
    }

    public void saveItemList(List<Item> list) {
        // Replaces the whole list stored under SP_LIST with the JSON of the given list.
        string2sp(Constants.SP_LIST, gson.toJson(list));
    }

    public void goIndexWithHtml(Activity activity, String html, int intentFlag) {
        Bundle extras = new Bundle();
        extras.putString(Constants.EXTRAS_INDEX_HTML, html);
        Intent intent = new Intent(activity, ActMain.class);
        intent.putExtras(extras);
        // -1 means the caller wants no extra intent flags.
        if (intentFlag != -1) {
            intent.addFlags(intentFlag);
        }
        startActivity(intent);
        // The new screen starts from this activity. The given activity is removed from
        // GlobalContext's list and finished, so a later exit() skips it.
        GlobalContext.getInstance().removeActivity(activity);
        activity.finish();
    }

    public void goIndexWithHtml(Activity activity, String html) {
        goIndexWithHtml(activity, html, -1);
    }

    public void openFile(File file) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        // The MIME type is looked up from the file extension minus its first character. An unknown
        // extension gives a null type.
        String mimeType = myMime.getMimeTypeFromExtension(FileUtil.fileExt(file.getAbsolutePath()).substring(1));
        newIntent.setDataAndType(Uri.fromFile(file), mimeType);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(newIntent);
        } catch (ActivityNotFoundException e) {
            showOKDialog("无法打开此文件，请先安装对应的应用再打开此文件");
        }
    }

    public boolean hasSDcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Creates the attachments directory if needed and returns its path with a trailing separator.
     * Returns null when external storage is not mounted or any step throws, for example when
     * getExternalCacheDir returns null.
     */
    public String getAttachmentsDir() {
        try {
            if (hasSDcard()) {
                File dir = new File(getExternalCacheDir().getPath() + File.separator + "attachments");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                return getExternalCacheDir().getPath() + File.separator + "attachments" + File.separator;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public void setSwipeBackActivity() {
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mHelper.onPostCreate();
    }

    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        // Before init mHelper is null, so only the normal lookup runs. After init, ids not found
        // in the content view are searched in the swipe-back layout.
        if (v == null && mHelper != null)
            return mHelper.findViewById(id);
        return v;
    }

    @Override
    public SwipeBackLayout getSwipeBackLayout() {
        return mHelper.getSwipeBackLayout();
    }

    @Override
    public void setSwipeBackEnable(boolean enable) {
        getSwipeBackLayout().setEnableGesture(enable);
    }

    @Override
    public void scrollToFinishActivity() {
        getSwipeBackLayout().scrollToFinishActivity();
    }
}
