/*
 * Shows one message's detail. init reads the item from the intent and prefers a stored detail with
 * the same id. It fills title, sender and time, shows a loading dialog and calls
 * refreshAndGetDetail. That method fetches the index page, and only if it is the logged-in list
 * does it cache the list and call getDetail; updateUIbyHtml then parses the detail page into
 * content, attachment rows, receivers and unread names stored on item. A failed step ends in
 * onGetError, which closes the screen, while inline images are downloaded into the cache directory
 * and the content is re-rendered as each arrives.
 */
package im.garth.sdeduoa.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import im.garth.sdeduoa.BaseActivity;
import im.garth.sdeduoa.Constants;
import im.garth.sdeduoa.GlobalContext;
import im.garth.sdeduoa.R;
import im.garth.sdeduoa.bean.Item;
import im.garth.sdeduoa.util.ApiUtil;
import im.garth.sdeduoa.util.CommonUtil;
import im.garth.sdeduoa.util.StringUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ActDetail extends BaseActivity {

    private TextView tvTitle;
    private TextView tvSender;
    private TextView tvTime;
    private TextView tvContent;
    private LinearLayout llAttachments;
    private TextView tvNothing;
    private Button btnReceivers;
    private Button btnUnread;

    /**
     * Cache directory path set in init; imageGetter builds image file names under it, so it must
     * be set before any content is rendered.
     */
    private String path;

    /**
     * Message shown here; replaced by a stored detail if one exists, then filled in by
     * updateUIbyHtml, and read by the receiver and unread buttons.
     */
    private Item item;

    /**
     * Supplies drawables for img tags when content is rendered from HTML. A cached file is named
     * by the source URL's hashCode, so the same URL always maps to the same file. When the file is
     * missing it starts a download and returns null for now; once the download succeeds the whole
     * content is rendered again, which calls back here and finds the file on disk.
     */
    final Html.ImageGetter imageGetter = new Html.ImageGetter() {

        @Override
        public Drawable getDrawable(String source) {

            Drawable d = null;

            if (!hasSDcard()) {

                toast("无法加载图片：没有内存卡或内存卡已移出");

                d = getResources().getDrawable(R.drawable.error_load);

            } else {

                // Example: a source whose hashCode is -12345 is read from or written to the cache
                // directory as a file named -12345.
                String filePath = path + File.separator + String.valueOf(source.hashCode());

                File file = new File(filePath);

                if (file.exists()) {

                    d = Drawable.createFromPath(filePath);

                    if (d != null) { // null: not a picture, which is left out
                        d.setBounds(0, 0, d.getIntrinsicWidth(),
                                d.getIntrinsicHeight());
                    }

                } else {

                    Ion.with(ActDetail.this).load(source).write(file)

                    .setCallback(new FutureCallback<File>() { // 下载图片

                        @Override
                        public void onCompleted(Exception e, File result) {

                            if (e == null) { // a failed download is not retried
                                // Re-rendering calls getDrawable for every image again, so images
                                // already cached load from disk and those still missing start
                                // their own downloads.
                                tvContent.setText(Html.fromHtml(item.getContent(),
                                        imageGetter, null));
                            }

                        }
                    });
                }
            }
            return d;
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.act_detail;
    }

    @Override
    public void init() {

        super.init();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Registers with the shared activity list; the error paths below remove it again before
        // finishing.
        GlobalContext.getInstance().addActivity(this);

        // 初始化控件
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvSender = (TextView) findViewById(R.id.tvSender);
        tvTime = (TextView) findViewById(R.id.tvTime);
        tvContent = (TextView) findViewById(R.id.tvContent);
        llAttachments = (LinearLayout) findViewById(R.id.llAttachments);
        tvNothing = (TextView) findViewById(R.id.tvNothing);
        btnReceivers = (Button) findViewById(R.id.btnReceivers);
        btnUnread = (Button) findViewById(R.id.btnUnread);

        btnReceivers.setOnClickListener(this);
        btnUnread.setOnClickListener(this);

        path = getApplicationContext().getCacheDir().getPath(); // 图片存放位置

        Intent it = getIntent();

        if (it == null) {
            toast("出错了");
            finish();
            GlobalContext.getInstance().removeActivity(this);
        }

        String json = it.getStringExtra(Constants.EXTRAS_ITEM_ALL);
        // A null result here closes the screen in the next branch.
        item = json2item(json);

        if (item == null) {
            toast("出错了");
            finish();
            GlobalContext.getInstance().removeActivity(this);
        } else {

            // A stored detail for the same id replaces the list item, so its fields are used while
            // the network refresh runs.
            Item _item = getItemDetail(item.getId());
            if (_item != null) {
                item = _item;
            }

            // 弹出等待框，直接开始刷新获取邮件详情
            showLoadingDialog();
            // The dialog is closed in getDetail's finally block, or by refreshAndGetDetail on a
            // network failure.
            refreshAndGetDetail();

            // 先设置好部分数据
            tvTitle.setText(item.getTitle());
            tvSender.setText(item.getSender());
            tvTime.setText(item.getTime());
        }

    }

    @Override
    public void onClick(View v) {

        super.onClick(v);

        switch (v.getId()) {

        case R.id.btnReceivers:

            // Receivers come from the parsed detail page or the stored detail; when absent the
            // user is asked to reopen the message.
            if (item.getReceivers() != null && item.getReceivers().length > 0) {

                // Example: receivers A, B and C give a title with the count 3 and a list of three
                // rows.
                showListDialog("接收人(" + item.getReceivers().length + "人)",
                        item.getReceivers());

            } else {

                toast("加载数据出错，请重新打开此信息");
            }

            break;

        case R.id.btnUnread:

            if (item.getUnread() != null && item.getUnread().length > 0) {

                showListDialog("未读人(" + item.getUnread().length + "人)",
                        item.getUnread());

            } else {

                toast("没有“未读人”");
            }

            break;

        default:
            break;
        }
    }

    @Override
    public void onGetFinish() {
    }

    /**
     * Shared failure path, also reached through goLogin: shows the message, unregisters and
     * finishes, returning to the list.
     */
    @Override
    public void onGetError(String failMsg) {

        toast(failMsg);

        // 当前页面获取数据失败，则关闭后返回列表
        GlobalContext.getInstance().removeActivity(this);
        finish();
    }

    /**
     * 获取邮件内容详情
     * 
     * @param id
     */
    private void getDetail(String id) {

        // Requests the detail page for id and sorts the response by marker text: the detail
        // heading means success, the error image means a message that cannot be opened, and any
        // other page is treated as a logged-out session.
        ApiUtil.getDetail(this, id, new FutureCallback<Response<byte[]>>() {

            @Override
            public void onCompleted(Exception e, Response<byte[]> result) {

                if (e != null || result == null || result.getException() != null) {

                    onGetError("获取数据失败，请检查网络");

                } else {

                    try {

                        if (result.getHeaders().code() == 200) {// 表示成功获取到服务器数据

                            // Body is decoded as UTF-8 before the markers are matched.
                            String html = new String(result.getResult(),
                                    "UTF-8");

                            if (StringUtil.isEmpty(html)) {

                                onGetError("系统出错，请稍候重试");

                            } else if (html.contains("以下是信息的详细情况")) {

                                updateUIbyHtml(html); // 刷新页面内容

                                onGetFinish();

                            } else if (html
                                    .contains("<img src=\"404.png\" width=\"307\" height=\"150\" />")) {

                                onGetError("此条信息有误，请联系发送人"); // 这样的信息无法打开

                            } else {

                                goLogin(); // 未登录，跳到登录页面
                            }

                        } else {

                            onGetError("获取数据失败，请检查网络");

                        }

                    } catch (UnsupportedEncodingException e1) {

                        onGetError("系统出错，请稍候重试");
                        CommonUtil.pr(e1.getMessage());

                    } finally {

                        // Runs on every outcome of a parsed response, so the dialog closes whether
                        // the page was shown, rejected or led to login.
                        onGetFinish();

                        closeLoadingDialog();
                    }
                }
            }
        });
    }

    /**
     * 先刷新首页列表，成功后再获取邮件详情
     */
    private void refreshAndGetDetail() {

        // Fetches the index list first; getDetail is only called when that page carries the
        // logged-in list marker, so the detail is requested only after the list page confirmed a
        // session.
        ApiUtil.getIndex(this, new FutureCallback<Response<byte[]>>() {

            @Override
            public void onCompleted(Exception e, Response<byte[]> result) {

                if (e != null || result == null || result.getException() != null) {

                    toast("登录失败，请检查网络");
                    // Only this branch closes the loading dialog here; the others hand it to
                    // getDetail or leave through goLogin.
                    closeLoadingDialog();

                } else {

                    try {

                        if (result.getHeaders().code() == 200) {// 表示成功获取到服务器数据

                            String html = new String(result.getResult(), "UTF8");

                            if (StringUtil.isEmpty(html)) {

                                // 返回的数据有问题，跳到登录页面
                                goLogin();

                            } else if (html.contains("删除选中")) {

                                // 在这里同步刷新列表，获取第一条和全部数据缓存
                                List<Item> list = StringUtil.html2list(
                                        ActDetail.this, html);
                                // A null or empty list skips caching but the detail is still
                                // fetched.
                                if (list != null && !list.isEmpty()) {
                                    // The first item's id is stored separately from the cached
                                    // list.
                                    string2sp(Constants.SP_LIST_ID_FIRST,
                                            list.get(0).getId());
                                    saveItemList(list);
                                }

                                getDetail(item.getId()); // 登录成功后，获取邮件详情

                            } else {

                                goLogin(); // 跳到登录页面
                            }

                        } else {

                            // 未返回数据，跳到登录页面
                            goLogin();

                        }

                    } catch (UnsupportedEncodingException e1) {

                        // 异常，跳到登录页面
                        goLogin();
                        CommonUtil.pr(e1.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Opens the login screen in a new task, then closes this one through onGetError with a
     * session-timeout message.
     */
    private void goLogin() {

        // 跳到登录页面
        Intent it = new Intent(this, ActLogin.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 需要新打开ActLogin实例
        startActivity(it);

        onGetError("登录超时，请重新登录");
    }

    /**
     * Parses the detail page into item: the first DIV element's inner HTML becomes the content,
     * links to DownFile.aspx become attachments, and two table rows yield the receiver and unread
     * names. Runs in the network callback after a successful detail response.
     */
    private void updateUIbyHtml(String html) {

        Document doc = Jsoup.parse(html);
        Elements e = doc.getElementsByTag("DIV");

        item.setContent(e.get(0).html());
        // Rendering here also starts image loading through imageGetter.
        tvContent.setText(Html.fromHtml(item.getContent(), imageGetter, null));

        // 首先匹配出有“?id=XXXXXX”的字符
        Pattern pattern = Pattern.compile("href=\"DownFile.aspx\\?id=(.*?)\">");
        Matcher matcher = pattern.matcher(html); // 原邮件正文

        String urlFront = Constants.URL_ROOT + "DownFile.aspx?id=";

        HashMap<String, String> atts = new HashMap<String, String>();

        Pattern patternUrl = Pattern.compile("disname=(.*)");
        String _url;
        String name;
        String url;

        while (matcher.find()) {

            try {

                // The undecoded url is the map key and the download address; the decoded form is
                // used only to find the display name.
                url = urlFront + matcher.group(1);
                // Decoded twice as GBK so a value escaped twice comes out as plain text, for
                // example %2541 becomes %41 and then A.
                _url = URLDecoder.decode(url, "gbk");
                _url = URLDecoder.decode(_url, "gbk");

                Matcher matcherUrl = patternUrl.matcher(_url); // 附件名称

                // The name is everything after disname= to the end of the decoded url; without
                // that parameter a default name is used.
                if (matcherUrl.find()) {
                    name = matcherUrl.group(1); // 获取文件名
                } else {
                    name = "未命名文件";
                }

                CommonUtil.pr(name);

                // Duplicate links collapse to one map entry, but each match still adds its own
                // row.
                atts.put(url, name);

                updateAttachmentsUI(url, name);

            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }

        // The map replaces any attachments the item had, even when no link matched.
        item.setAttachments(atts);

        String receivers;

        Pattern pattern2 = Pattern
                .compile("接收人：</td><td><span class=\"dotted-table\">(.*?)</span>");
        Matcher matcher2 = pattern2.matcher(html);

        if (matcher2.find()) {

            try {
                receivers = matcher2.group(1); // 接收人
                // Example: a cell holding A,B,C gives three receivers.
                item.setReceivers(receivers.split(","));
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }

        String unread;

        Pattern pattern3 = Pattern
                .compile("未读人：</td><td class=\"lgrey\" height=\"25\">(.*?) ;</td>");
        Matcher matcher3 = pattern3.matcher(html);

        if (matcher3.find()) {

            try {
                unread = matcher3.group(1); // 未读人
                // The pattern stops before the last space-semicolon, so a cell A ;B ;C ; captures
                // A ;B ;C and the split yields three names.
                item.setUnread(unread.split(" ;"));
            } catch (Exception e4) {
                e4.printStackTrace();
            }
        }

    }

    /**
     * Adds one clickable row per attachment and hides the empty-list text; an empty url or name
     * adds nothing.
     */
    private void updateAttachmentsUI(final String url, final String name) {

        if (StringUtil.isEmpty(url) || StringUtil.isEmpty(name)) {
            return;
        }

        tvNothing.setVisibility(View.GONE);

        TextView tv = new TextView(this);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setPadding(0, 0, 0, 10);
        tv.setText(name);
        tv.setTextSize(16);

        // 点击下载
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        ActDetail.this);
                builder.setTitle("提示");
                builder.setMessage("立即下载附件？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int which) {

                        // The download starts only after the user confirms.
                        downloadFile(url, name);

                        d.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                });
                builder.show();
            }
        });

        llAttachments.addView(tv);
    }

    /**
     * Saves the attachment under the attachments directory with its display name, sending the
     * stored cookie with the request. The name must be a bare file name; progress is shown in a
     * horizontal dialog whose button can cancel the transfer.
     */
    private void downloadFile(String url, String name) {

        if (!hasSDcard()) {

            toast("无法下载：没有内存卡或内存卡已移出");

        } else if (!isPlainFileName(name)) {

            toast("下载出错，请重试");

        } else {

            final ProgressDialog pd = new ProgressDialog(this);

            // The future is kept so the dialog's cancel button can stop the transfer; the target
            // path joins the directory string directly to the name.
            final Future<File> fileFuture = Ion.with(this).load(url)
                    .addHeader("Cookie", getCookie()).progressDialog(pd)
                    .write(new File(getAttachmentsDir() + name))
                    .setCallback(new FutureCallback<File>() {

                        @Override
                        public void onCompleted(Exception e, File file) {

                            // The dialog is dismissed before the result is handled.
                            pd.dismiss();

                            downloadFileCompleted(e, file);
                        }
                    });

            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setTitle("下载中...");
            pd.setMessage(name);
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setButton("取消下载", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    fileFuture.cancel();

                    dialog.cancel();
                }
            });
            pd.show();
        }
    }

    /**
     * Accepts only a name with no directory part: File.getName must return it unchanged, so
     * a/b.doc (getName gives b.doc) is rejected, and . and .. are refused.
     */
    private static boolean isPlainFileName(String name) {

        return name != null && new File(name).getName().equals(name)
                && !".".equals(name) && !"..".equals(name);
    }

    private void downloadFileCompleted(Exception e, final File file) {

        // A failure or a missing file shows a retry message; otherwise the user is offered to open
        // the file.
        if (e != null || file == null) {

            toast("下载出错，请重试");

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("文件下载成功，马上打开？");
            builder.setPositiveButton("打开", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    openFile(file);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }
}
