/*
 * Builds and sends HTTP requests to the office web server through Ion. Each request is
 * asynchronous, and the raw body bytes plus response details go to the caller's FutureCallback.
 * The GET methods fetch the index, a message detail page and the contacts page. The POST methods
 * replay an ASP.NET WebForms post-back, echoing the hidden __EVENTTARGET, __EVENTARGUMENT,
 * __VIEWSTATE and __VIEWSTATEGENERATOR values, which StringUtil.html2list extracts from a loaded
 * page. Every request except login sends the cookie kept in shared preferences, and the same
 * browser-like header set is repeated in each builder chain.
 */
package im.garth.sdeduoa.util;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import im.garth.sdeduoa.Constants;
import im.garth.sdeduoa.GlobalContext;

public class ApiUtil {

	/**
	 * Reads the session cookie from shared preferences on each call, so a value saved after login
	 * is picked up by the next request. It returns an empty string when none is stored, and an
	 * empty Cookie header is then sent.
	 */
	public static String getCookie() {
		return GlobalContext.getSharedPreferences().getString("cookie", "");
	}

	/**
	 * Posts the search form: type fills the DropDownList1 select and content fills the TextBox2
	 * box. The Button5 name/value pair tells the WebForms page which submit button was pressed,
	 * and the four hidden values are echoed back unchanged.
	 */
	public static void search(final Context context, final String type, final String content, final String eventtarget, final String eventargument, final String viewstate, final String viewstategenerator, final FutureCallback<Response<byte[]>> callback) {
		// asByteArray leaves the body undecoded so the caller can choose the character set, and
		// withResponse wraps it with the status and headers.
		Ion.with(context)
		   .load(Constants.URL_INDEX)
		   .setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
		   .setHeader("Accept-Encoding", "gzip,deflate")
		   .setHeader("Accept-Language", "zh-CN")
		   .setHeader("Connection", "keep-alive")
		   .setHeader("Content-Type", "application/x-www-form-urlencoded")
		   .setHeader("Cookie", getCookie())
		   .setHeader("DNT", "1")
		   .setHeader("Host", "oa.wap.sdedu.net")
		   .setHeader("Origin", "http://oa.wap.sdedu.net/index.aspx")
		   .setHeader("Referer", "http://oa.wap.sdedu.net/index.aspx")
		   .setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2121.3 Safari/537.36")
		   .setBodyParameter("__EVENTTARGET", eventtarget)
		   .setBodyParameter("__EVENTARGUMENT", eventargument)
		   .setBodyParameter("__VIEWSTATE", viewstate)
		   .setBodyParameter("__VIEWSTATEGENERATOR", viewstategenerator)
		   .setBodyParameter("DropDownList1", type)
		   .setBodyParameter("TextBox2", content)
		   .setBodyParameter("Button5", "查找")
		   .asByteArray()
		   .withResponse()
		   .setCallback(callback);
	}

	/**
	 * Posts the delete button (Button7) with secondSort set to one item's checkbox value, as
	 * html2list stores it in Item, so a call carries a single value. DropDownList1 and TextBox2
	 * are sent with fixed defaults to fill the page's other form fields.
	 */
	public static void deleteItem(final Context context, final String secondSortValue, final String eventtarget, final String eventargument, final String viewstate, final String viewstategenerator, final FutureCallback<Response<byte[]>> callback) {
		Ion.with(context)
		   .load(Constants.URL_INDEX)
		   .setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
		   .setHeader("Accept-Encoding", "gzip,deflate")
		   .setHeader("Accept-Language", "zh-CN")
		   .setHeader("Content-Type", "application/x-www-form-urlencoded")
		   .setHeader("Connection", "keep-alive")
		   .setHeader("Cookie", getCookie())
		   .setHeader("Host", "oa.wap.sdedu.net")
		   .setHeader("DNT", "1")
		   .setHeader("Origin", "http://oa.wap.sdedu.net/index.aspx")
		   .setHeader("Referer", "http://oa.wap.sdedu.net/index.aspx")
		   .setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2121.3 Safari/537.36")
		   .setBodyParameter("__EVENTTARGET", eventtarget)
		   .setBodyParameter("__EVENTARGUMENT", eventargument)
		   .setBodyParameter("__VIEWSTATE", viewstate)
		   .setBodyParameter("__VIEWSTATEGENERATOR", viewstategenerator)
		   .setBodyParameter("DropDownList1", "1")
		   .setBodyParameter("TextBox2", "")
		   .setBodyParameter("Button7", "删除选中")
		   .setBodyParameter("secondSort", secondSortValue)
		   .asByteArray()
		   .withResponse()
		   .setCallback(callback);
	}
	
	/**
	 * Plain GET of the SendPost.aspx page under URL_ROOT with no body; only the cookie ties it to
	 * the logged-in session.
	 */
	public static void getContacts(final Context context, final FutureCallback<Response<byte[]>> callback) {
		Ion.with(context)
		   .load(Constants.URL_ROOT + "SendPost.aspx")
		   .setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
		   .setHeader("Accept-Encoding", "gzip,deflate")
		   .setHeader("Accept-Language", "zh-CN")
		   .setHeader("Connection", "keep-alive")
		   .setHeader("Cookie", getCookie())
		   .setHeader("Host", "oa.wap.sdedu.net")
		   .setHeader("DNT", "1")
		   .setHeader("Referer", "http://oa.wap.sdedu.net/index.aspx")
		   .setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2121.3 Safari/537.36")
		   .asByteArray()
		   .withResponse()
		   .setCallback(callback);
	}
	
	/**
	 * Fetches one message page. The id is concatenated into the query unencoded and followed by
	 * ".html", matching the href form that html2list takes the id from; for example, id 42 gives
	 * URL_ROOT + "list.aspx?id=42.html".
	 */
	public static void getDetail(final Context context, final String id, final FutureCallback<Response<byte[]>> callback) {
		Ion.with(context)
			.load(Constants.URL_ROOT + "list.aspx?id="+id+".html")
			.setHeader("Accept", "text/html, application/xhtml+xml, */*")
			.setHeader("Accept-Encoding", "gzip,deflate")
			.setHeader("Accept-Language", "zh-CN")
			.setHeader("Connection", "keep-alive")
			.setHeader("Cookie", getCookie())
			.setHeader("Host", "oa.wap.sdedu.net")
			.setHeader("DNT", "1")
			.setHeader("Referer", "http://oa.wap.sdedu.net/index.aspx")
		    .setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2121.3 Safari/537.36")
		    .asByteArray()
		    .withResponse()
		    .setCallback(callback);
	}
	
	/**
	 * GET of the index page with the stored cookie and no Referer; html2list parses this kind of
	 * page for items and hidden post-back values.
	 */
	public static void getIndex(final Context context, final FutureCallback<Response<byte[]>> callback) {
		Ion.with(context)
		   .load(Constants.URL_INDEX)
		   .setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
		   .setHeader("Accept-Encoding", "gzip,deflate")
		   .setHeader("Accept-Language", "zh-CN")
		   .setHeader("Connection", "keep-alive")
		   .setHeader("Cookie", getCookie())
		   .setHeader("Host", "oa.wap.sdedu.net")
		   .setHeader("DNT", "1")
		   .setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2121.3 Safari/537.36")
		   .asByteArray()
		   .withResponse()
		   .setCallback(callback);
	}
	
	/**
	 * Posts the next-page button (Button3) with the search fields at fixed defaults. The hidden
	 * values passed are those of the page being paged from, as html2list saved them.
	 */
	public static void getIndexNext(final Context context, final String eventtarget, final String eventargument, final String viewstate, final String viewstategenerator, final FutureCallback<Response<byte[]>> callback) {
		Ion.with(context)
		   .load(Constants.URL_INDEX)
		   .setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
		   .setHeader("Accept-Encoding", "gzip,deflate")
		   .setHeader("Accept-Language", "zh-CN")
		   .setHeader("Content-Type", "application/x-www-form-urlencoded")
		   .setHeader("Connection", "keep-alive")
		   .setHeader("Cookie", getCookie())
		   .setHeader("Host", "oa.wap.sdedu.net")
		   .setHeader("DNT", "1")
		   .setHeader("Origin", "http://oa.wap.sdedu.net/index.aspx")
		   .setHeader("Referer", "http://oa.wap.sdedu.net/index.aspx")
		   .setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2121.3 Safari/537.36")
		   .setBodyParameter("__EVENTTARGET", eventtarget)
		   .setBodyParameter("__EVENTARGUMENT", eventargument)
		   .setBodyParameter("__VIEWSTATE", viewstate)
		   .setBodyParameter("__VIEWSTATEGENERATOR", viewstategenerator)
		   .setBodyParameter("DropDownList1", "1")
		   .setBodyParameter("TextBox2", "")
		   .setBodyParameter("Button3", "下一页")
		   .asByteArray()
		   .withResponse()
		   .setCallback(callback);
	}
	
	/**
	 * Posts the login form: account and password go in txtName and txtPwd, chkLogin "on" is the
	 * value a ticked checkbox submits, and Button1 names the pressed button. Cookie is set to an
	 * empty string instead of getCookie(), so no earlier session cookie goes with the login post.
	 * The response is handed to the callback as is; nothing here stores a cookie from it.
	 */
	public static void login(final Context context, final String account, final String password, final String eventtarget, final String eventargument, final String viewstate, final String viewstategenerator, final FutureCallback<Response<byte[]>> callback) {
		Ion.with(context)
		   .load(Constants.URL_INDEX)
		   .setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
		   .setHeader("Accept-Encoding", "gzip,deflate")
		   .setHeader("Accept-Language", "zh-CN")
		   .setHeader("Connection", "keep-alive")
		   .setHeader("Content-Type", "application/x-www-form-urlencoded")
		   .setHeader("Host", "oa.wap.sdedu.net")
		   .setHeader("Cookie", "")
		   .setHeader("DNT", "1")
		   .setHeader("Host", "oa.wap.sdedu.net")
		   .setHeader("Origin", "http://oa.wap.sdedu.net/index.aspx")
		   .setHeader("Referer", "http://oa.wap.sdedu.net/index.aspx")
		   .setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2121.3 Safari/537.36")
		   .setBodyParameter("__EVENTTARGET", eventtarget)
		   .setBodyParameter("__EVENTARGUMENT", eventargument)
		   .setBodyParameter("__VIEWSTATE", viewstate)
		   .setBodyParameter("__VIEWSTATEGENERATOR", viewstategenerator)
		   .setBodyParameter("txtName", account)
		   .setBodyParameter("txtPwd", password)
		   .setBodyParameter("chkLogin", "on")
		   .setBodyParameter("Button1", "登陆")
		   .asByteArray()
		   .withResponse()
		   .setCallback(callback);
	}

}
