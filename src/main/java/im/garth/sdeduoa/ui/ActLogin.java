/*
 * Logs the user in to the web system. A click validates the fields, disables the form and requests
 * the index page; if that already shows the logged-in list the user is in, otherwise the returned
 * login page's hidden form fields are read and posted with the account and password. A page
 * carrying the list marker counts as success, which saves the account, password and cookie and
 * opens the index with that page. Every outcome re-enables the form, and on start the user must
 * accept an agreement or the app exits.
 */
package im.garth.sdeduoa.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.umeng.update.UmengUpdateAgent;

import im.garth.sdeduoa.BaseActivity;
import im.garth.sdeduoa.Constants;
import im.garth.sdeduoa.GlobalContext;
import im.garth.sdeduoa.R;
import im.garth.sdeduoa.util.ApiUtil;
import im.garth.sdeduoa.util.CommonUtil;
import im.garth.sdeduoa.util.StringUtil;

import java.io.UnsupportedEncodingException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ActLogin extends BaseActivity {

    private ActionProcessButton mBtnLogin;
    private EditText mEditAccount;
    private EditText mEditPassword;

    /**
     * Hidden form values copied from the login page in login and posted back with the credentials.
     */
    private String viewstate;
    private String viewstategenerator;
    private String eventtarget;
    private String eventargument;

    @Override
    protected int getLayoutId() {
        return R.layout.act_login;
    }

    @Override
    public void init() {

        super.init();

        GlobalContext.getInstance().addActivity(this);

        mBtnLogin = (ActionProcessButton) findViewById(R.id.btnLogin);
        // Endless mode shows an indeterminate animation whenever progress is between 0 and 100,
        // which setWidgetEnable toggles.
        mBtnLogin.setMode(ActionProcessButton.Mode.ENDLESS);
        mBtnLogin.setOnClickListener(this);

        mEditAccount = (EditText) findViewById(R.id.editAccount);
        // Prefills the last saved account and password.
        mEditAccount.setText(sp2string(Constants.SP_ACCOUNT));

        mEditPassword = (EditText) findViewById(R.id.editPassword);
        mEditPassword.setText(sp2string(Constants.SP_PASSWORD));

        CommonUtil.showKeyboard(this, mEditAccount);

        // The update check runs on any network type, not only Wi-Fi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        // update
        UmengUpdateAgent.update(this);

        // The agreement dialog appears on each start until it has been accepted once.
        if (!sp2boolean(Constants.SP_LOGIN_AGREEMENT, false)) {
            showAgreement();
        }
    }

    private void showAgreement() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("用户协议");
        builder.setMessage(getResources().getString(R.string.agreement));

        builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int which) {

                d.dismiss();

                // Stored only on accept, so declining leaves the flag false.
                boolean2sp(Constants.SP_LOGIN_AGREEMENT, true);
            }
        });

        builder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int which) {

                d.dismiss();

                // 不同意用户协议，直接退出，不能使用
                GlobalContext.getInstance().exit();
            }
        });

        builder.show();
    }

    /**
     * Called before the form is disabled; returns false with a toast when either field is empty.
     */
    private boolean checkEdit() {

        boolean valid = true;

        if (StringUtil.isEmpty(mEditAccount.getText().toString())
                || StringUtil.isEmpty(mEditPassword.getText().toString())) {
            toast("请输入账号和密码");
            setWidgetEnable(true);
            valid = false;
        }
        return valid;
    }

    /**
     * true restores the idle button at progress 0 and enables input; false sets progress 1, which
     * starts the endless animation, and locks the fields so they cannot change mid-request.
     */
    private void setWidgetEnable(boolean set) {

        if (set) {
            mBtnLogin.setProgress(0); // set progress > 0 & < 100 to display
                                      // progress
        } else {
            mBtnLogin.setProgress(1);
        }
        mBtnLogin.setEnabled(set);
        mEditAccount.setEnabled(set);
        mEditPassword.setEnabled(set);
    }

    private void onLoginFinish() {

        setWidgetEnable(true);

    }

    private void onLoginSuccess(String html) {

        // Re-enables the form, then stores the credentials that were just accepted.
        onLoginFinish();

        // 保存当前登录用户账号
        string2sp(Constants.SP_ACCOUNT, mEditAccount.getText().toString());
        // 保存当前登录用户密码
        string2sp(Constants.SP_PASSWORD, mEditPassword.getText().toString());
        // 保存新的cookie
        setCookie(mEditAccount.getText().toString(), mEditPassword.getText()
                .toString());

        // Opens the index with the already-fetched list page in a new task.
        goIndexWithHtml(this, html, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void onLoginError(String msg) {

        toast(msg);

        onLoginFinish();
    }

    /**
     * 获取首页：已登录时返回首页内容，否则返回登录页面并继续登录
     */
    private void getIndex() {

        // The index request doubles as a session check: a still-valid session returns the list
        // page directly and no credentials are posted.
        ApiUtil.getIndex(this, new FutureCallback<Response<byte[]>>() {

            @Override
            public void onCompleted(Exception e, Response<byte[]> result) {

                if (e != null || result == null || result.getException() != null) {
                    onLoginError("登录失败，请检查网络");

                } else {

                    try {

                        if (result.getHeaders().code() == 200) {// 表示成功获取到服务器数据

                            String html = new String(result.getResult(),
                                    "UTF8"); // 网页的编码格式

                            if (StringUtil.isEmpty(html)) {

                                onLoginError("系统出错，请稍候重试");

                            } else if (html.contains("删除选中")) { // 已获取到首页内容

                                toast("登录成功了");

                                onLoginSuccess(html);

                            } else {

                                // Any other non-empty page is taken as the login form, whose
                                // hidden fields login needs.
                                login(html);
                            }

                        } else {

                            onLoginError("登录失败，请检查网络");

                        }

                    } catch (UnsupportedEncodingException e1) {

                        onLoginError("系统出错，请稍候重试");
                        CommonUtil.pr(e1.getMessage());
                    }

                }
            }
        });
    }

    /**
     * Reads the four hidden fields from the login page, then posts them with the typed account and
     * password. The response is judged by the same list marker; any other non-empty page is
     * reported as a wrong account or password.
     */
    private void login(String html) {

        Document doc = Jsoup.parse(html);

        // a field that the page lacks is sent empty
        viewstate = doc.select("#__VIEWSTATE").val();
        viewstategenerator = doc.select("#__VIEWSTATEGENERATOR").val();
        eventtarget = doc.select("#__EVENTTARGET").val();
        eventargument = doc.select("#__EVENTARGUMENT").val();
        CommonUtil.pr("viewstate-->" + viewstate + "\nviewstategenerator-->"
                + viewstategenerator);
        CommonUtil.pr("eventtarget123-->" + eventtarget + "\neventargument-->"
                + eventargument);

        ApiUtil.login(this, mEditAccount.getText().toString(), mEditPassword
                .getText().toString(), eventtarget, eventargument, viewstate,
                viewstategenerator, new FutureCallback<Response<byte[]>>() {

                    @Override
                    public void onCompleted(Exception e,
                            Response<byte[]> result) {

                        // A network failure here leaves the stored credentials untouched and only
                        // re-enables the form.
                        if (e != null || result == null || result.getException() != null) {

                            toast("登录失败，请检查网络");
                            onLoginFinish();

                        } else {

                            try {

                                if (result.getHeaders().code() == 200) {// 表示成功获取到服务器数据

                                    String html = new String(
                                            result.getResult(), "UTF8");

                                    if (StringUtil.isEmpty(html)) {

                                        onLoginError("系统出错，请稍候重试");

                                    } else if (html.contains("删除选中")) { // 登录成功

                                        onLoginSuccess(html);

                                    } else { // 登录失败，账号或密码错误

                                        onLoginError("账号或密码错误");
                                    }

                                } else {

                                    // A non-200 reply shows a long toast instead of the short one
                                    // used by onLoginError.
                                    toast("登录失败，请检查网络", Toast.LENGTH_LONG);
                                    onLoginFinish();
                                }

                            } catch (UnsupportedEncodingException e1) {

                                onLoginError("系统出错，请稍候重试");
                                CommonUtil.pr(e1.getMessage());
                            }
                        }
                    }
                });

    }

    @Override
    public void onClick(View v) {

        super.onClick(v);

        switch (v.getId()) {
        case R.id.btnLogin:

            // The form is disabled only after validation passes, and stays disabled until a
            // callback re-enables it.
            if (checkEdit()) {
                setWidgetEnable(false);
                getIndex();
            }

            break;

        default:
            break;
        }
    }

}
