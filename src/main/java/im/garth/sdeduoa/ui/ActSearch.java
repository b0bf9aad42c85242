/*
 * Searches messages on a web server that uses ASP.NET-style hidden form fields, and lets the user
 * copy or delete a result. Pressing send or Enter in the query box runs loginAndSearch, which
 * fetches the index page to confirm the session. It then calls search, which posts the query
 * together with the four stored hidden-field values. html2list stores fresh hidden-field values
 * from the result page and turns its rows into Item objects, which become the list field shown by
 * the ListView. The context menu reads that same list by row position, and a delete posts the
 * stored values again, then removes the item locally.
 */
package im.garth.sdeduoa.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import im.garth.sdeduoa.BaseActivity;
import im.garth.sdeduoa.Constants;
import im.garth.sdeduoa.GlobalContext;
import im.garth.sdeduoa.R;
import im.garth.sdeduoa.adapter.ListAdapter;
import im.garth.sdeduoa.bean.Item;
import im.garth.sdeduoa.util.ApiUtil;
import im.garth.sdeduoa.util.CommonUtil;
import im.garth.sdeduoa.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ActSearch extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.act_search;
    }

    private EditText etSearch;
    private RadioButton rbTitle, rbSender;
    private ListView mListView;
    private ListAdapter adapter;

    /**
     * Holds the rows last parsed by html2list; the ListView shows this list and the context menu
     * indexes into it by position, so it stays null until a search page has been parsed.
     */
    private List<Item> list;

    @Override
    public void init() {
        super.init();
        GlobalContext.getInstance().addActivity(this);
        etSearch = (EditText) findViewById(R.id.etSearch);
        rbTitle = (RadioButton) findViewById(R.id.rbTitle);
        rbSender = (RadioButton) findViewById(R.id.rbSender);

        mListView = (ListView) findViewById(R.id.listView);
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(mListView);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CommonUtil.showKeyboard(this, etSearch);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // IME actions arrive with a null KeyEvent, hence the null check; an Enter key
                // event also triggers the search.
                if (actionId == EditorInfo.IME_ACTION_SEND ||
                        (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // An empty query only shows a toast; either way true is returned so the action
                    // counts as handled.
                    if (StringUtil.isEmpty(etSearch.getText().toString())) {
                        toast("请输入搜索内容");
                    } else {
                        loginAndSearch();
                        CommonUtil.hideKeyboard(ActSearch.this, etSearch);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onGetFinish() {

    }

    @Override
    public void onClick(View v) {
    }

    /**
     * A 200 response whose HTML contains "删除选中" counts as a live session, and only then does
     * search() run. The loading dialog opened here is closed in search()'s callback, or here when
     * the check fails.
     */
    private void loginAndSearch() {
        showLoadingDialog("正在搜索...");
        ApiUtil.getIndex(this, new FutureCallback<Response<byte[]>>() {
            @Override
            public void onCompleted(Exception e, Response<byte[]> result) {
                if (e != null || result == null || result.getException() != null) {
                    toast("登录超时，请检查网络");
                    closeLoadingDialog();
                    return;
                }

                try {
                    if (result.getHeaders().code() == 200) {
                        String html = new String(result.getResult(), "UTF8");
                        if (StringUtil.isEmpty(html)) {
                            toast("系统出错，请稍候重试");
                            closeLoadingDialog();
                        } else if (!html.contains("删除选中")) {
                            toast("系统出错，请稍候重试");
                            closeLoadingDialog();
                        } else {
                            search();
                        }
                    } else {
                        toast("登录失败，请检查网络", Toast.LENGTH_LONG);
                        closeLoadingDialog();
                    }
                } catch (UnsupportedEncodingException e1) {
                    toast("系统出错，请稍候重试");
                    closeLoadingDialog();
                    CommonUtil.pr(e1.getMessage());
                }
            }
        });
    }

    private void search() {
        // The search field code is "1" when the title radio button is checked and "3" otherwise,
        // and the four hidden-field values are whatever the last parsed page stored.
        ApiUtil.search(this, rbTitle.isChecked() ? "1" : "3", etSearch.getText().toString()
                , sp2string(Constants.SP_EVENTTARGET)
                , sp2string(Constants.SP_EVENTARGUMENT)
                , sp2string(Constants.SP_VIEWSTATE)
                , sp2string(Constants.SP_VIEWSTATEGENERATOR)
                , new FutureCallback<Response<byte[]>>() {
            @Override
            public void onCompleted(Exception e, Response<byte[]> result) {
                // A transport failure ends here; every path after this closes the loading dialog
                // in the finally block.
                if (e != null || result == null || result.getException() != null) {
                    toast("搜索失败，请检查网络");
                    closeLoadingDialog();
                    return;
                }

                try {
                    if (result.getHeaders().code() == 200) {
                        String html = new String(result.getResult(), "UTF8");
                        if (StringUtil.isEmpty(html)) {
                            onGetError("系统出错，请稍候重试");
                        } else if (!html.contains("删除选中")) {
                            onGetError("登录超时，请重新登录");
                            goLogin();
                        } else {
                            // The parsed list replaces the field, so context-menu positions match
                            // what the adapter shows.
                            list = html2list(html);
                            updateListView(list);
                            onGetFinish();
                        }
                    } else {
                        // A non-200 status only toasts; the list keeps its previous contents.
                        toast("搜索，请检查网络", Toast.LENGTH_LONG);
                    }
                } catch (UnsupportedEncodingException e1) {
                    onGetError("系统出错，请稍候重试");
                    CommonUtil.pr(e1.getMessage());
                } finally {
                    closeLoadingDialog();
                }
            }
        });
    }

    private void updateListView(List<Item> list) {
        // The adapter is built on the first result; later results go to the same adapter through
        // its list-taking notifyDataSetChanged.
        if (adapter == null) {
            adapter = new ListAdapter(this, mListView, list);
            mListView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged(list);
        }
    }

    /**
     * Saves the page's four hidden fields, an empty value for one that it lacks. The saved values
     * are posted by the next search or delete.
     */
    private List<Item> html2list(String html) {
        Document doc = Jsoup.parse(html);
        string2sp(Constants.SP_VIEWSTATE, doc.select("#__VIEWSTATE").val());
        string2sp(Constants.SP_VIEWSTATEGENERATOR, doc.select("#__VIEWSTATEGENERATOR").val());
        string2sp(Constants.SP_EVENTTARGET, doc.select("#__EVENTTARGET").val());
        string2sp(Constants.SP_EVENTARGUMENT, doc.select("#__EVENTARGUMENT").val());

        List<Item> list = new ArrayList<Item>();
        // Group 1 is the unquoted checkbox value, used later to delete the row, and group 2 is the
        // row HTML up to the next "<br><br>"; without DOTALL, "." stops at line breaks, so a row
        // only matches when it sits on one line.
        String reg = "<input\\s+name=\"secondSort\"\\s+type=\"checkbox\"\\s+id=\"secondSort\"\\s+value=(.*?)\\s+runat=\"server\"\\s+>(.*?)<br><br>";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(html);

        while (matcher.find()) {
            Item item = new Item();
            item.setSecondSortValue(matcher.group(1));
            String itemHtml = matcher.group(2);
            // A row with the blue unread tag gets status false; any other row is treated as read.
            if (itemHtml.contains("<font color=blue>(未读)</font>")) {
                item.setStatus(false);
            } else {
                item.setStatus(true);
            }

            // For example, href="list.aspx?id=42.html" gives the id "42". The following finds are
            // nested, so a row missing its id, link title, time or sender is skipped without a
            // message.
            Pattern p = Pattern.compile("href=\"list\\.aspx\\?id=(.*?)\\.html");
            Matcher m = p.matcher(itemHtml);
            if (m.find()) {
                item.setId(m.group(1));
                m = Pattern.compile("target=\"_blank\"\\s*>(.*?)</a>").matcher(itemHtml);
                if (m.find()) {
                    item.setTitle(m.group(1));
                    m = Pattern.compile("&nbsp;\\d\\d\\d\\d-\\d\\d-\\d\\d\\s+\\d\\d:\\d\\d&nbsp;").matcher(itemHtml);
                    if (m.find()) {
                        // For example, "&nbsp;YYYY-MM-DD hh:mm&nbsp;" becomes "YYYY-MM-DD hh:mm".
                        item.setTime(m.group(0).replaceAll("&nbsp;", ""));
                        // The sender is everything after the time and four &nbsp; up to the end of
                        // the row string. Because (.*) is greedy, trailing spaces stay in the
                        // name.
                        m = Pattern.compile("\\d\\d\\d\\d-\\d\\d-\\d\\d\\s+\\d\\d:\\d\\d\\s*&nbsp;&nbsp;&nbsp;&nbsp;\\s*(.*)\\s*").matcher(itemHtml);
                        if (m.find()) {
                            item.setSender(m.group(1));
                            list.add(item);
                        }
                    }
                }
            }
        }

        // An empty result is still returned, and it then replaces whatever was shown before.
        if (list.isEmpty()) {
            toast("没有结果");
        }

        return list;
    }

    /**
     * Posts the row's checkbox value with the stored hidden fields, so it depends on the values
     * saved by the last parsed page. On success, judged again by the marker text, the row is
     * dropped from the local list instead of searching again.
     */
    private void deleteItem(final Item item) {
        showLoadingDialog("正在删除...");
        ApiUtil.deleteItem(this, item.getSecondSortValue()
                , sp2string(Constants.SP_EVENTTARGET)
                , sp2string(Constants.SP_EVENTARGUMENT)
                , sp2string(Constants.SP_VIEWSTATE)
                , sp2string(Constants.SP_VIEWSTATEGENERATOR)
                , new FutureCallback<Response<byte[]>>() {
            @Override
            public void onCompleted(Exception e, Response<byte[]> result) {
                if (e != null || result == null || result.getException() != null) {
                    toast("删除失败，请检查网络");
                    closeLoadingDialog();
                    return;
                }

                try {
                    if (result.getHeaders().code() == 200) {
                        String html = new String(result.getResult(), "UTF8");
                        if (StringUtil.isEmpty(html)) {
                            toast("系统出错，请稍候重试");
                        } else if (html.contains("删除选中")) {
                            // List.remove(Object) drops the first element equal to item; item is
                            // the object the context menu took from this list.
                            list.remove(item);
                            updateListView(list);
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
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids Menu.FIRST and Menu.FIRST + 1 are the cases matched in onContextItemSelected;
        // order values 0 and 2 put copy above delete.
        menu.add(Menu.NONE, Menu.FIRST, 0, "复制标题");
        menu.add(Menu.NONE, Menu.FIRST + 1, 2, "删除");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The menu position indexes straight into list because the adapter was given that same
        // list.
        final Item oa = list.get(info.position);

        if (oa == null) {
            toast("系统出错，请重启应用");
            return super.onContextItemSelected(item);
        }

        switch (item.getItemId()) {
            case Menu.FIRST:
                StringUtil.copy(this, oa.getTitle());
                toast("复制成功");
                break;

            // Deletion waits for the dialog's confirm button; cancel only dismisses.
            case Menu.FIRST + 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("确定删除此信息？");
                builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteItem(oa);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            default:
                break;
        }

        // Handled and unhandled cases alike return the superclass result instead of true.
        return super.onContextItemSelected(item);
    }

    private void goLogin() {
        Intent intent = new Intent(this, ActLogin.class);
        // After starting login with FLAG_ACTIVITY_NEW_TASK, this activity is unregistered from
        // GlobalContext, matching the addActivity call in init, and then finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        GlobalContext.getInstance().removeActivity(this);
        finish();
    }
}
