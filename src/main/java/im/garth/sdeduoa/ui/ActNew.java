/*
 * Composes and posts a new message: it restores a saved draft, fetches the contact page in the
 * background, parses it into department groups, lets the user pick receivers in ActSelReceiver,
 * and posts the form together with the page's hidden state fields. The contact fetch and the
 * receiver button share the gettingContacts flag and the pd dialog. A click during the fetch only
 * shows the spinner, and the parser opens the picker once it finishes. contactGroups travels to
 * the picker and back as JSON, and its checked entries become the post's receivers, while the
 * draft lives in shared preferences via saveNew, restoreNew and cleanNew.
 */
package im.garth.sdeduoa.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import im.garth.sdeduoa.BaseActivity;
import im.garth.sdeduoa.Constants;
import im.garth.sdeduoa.GlobalContext;
import im.garth.sdeduoa.R;
import im.garth.sdeduoa.bean.Contact;
import im.garth.sdeduoa.bean.ContactGroup;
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

public class ActNew extends BaseActivity{
	
	private EditText etTitle;
	private EditText etContent;
	private CheckBox cbMessage;
	private Button btnSelReceiver;
	private TextView tvReceiverCount;
	/**
	 * Filled by the HTML parser and replaced by the picker's result; the checked children of these
	 * groups are the receivers that send posts.
	 */
	private List<ContactGroup> contactGroups=new ArrayList<ContactGroup>();
	private ProgressDialog pd;
	private ProgressDialog pdSend;
	/**
	 * True from the start of getContacts until the parser succeeds or onGetError runs.
	 */
	private boolean gettingContacts=false;

	/**
	 * Hidden form values scraped from the contact page and echoed back in the send post; they stay
	 * empty until that page has been parsed.
	 */
	private String __VIEWSTATE="";
	private String __VIEWSTATEGENERATOR="";
	private String __EVENTTARGET="";
	private String __EVENTARGUMENT="";
	
	
	@Override
	protected int getLayoutId() {
		return R.layout.act_new;
	}

	@Override
	public void init() {
		super.init();
		GlobalContext.getInstance().addActivity(this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		etTitle=(EditText) findViewById(R.id.editTitle);
		etContent=(EditText) findViewById(R.id.editContent);
		cbMessage=(CheckBox) findViewById(R.id.cbMessage);
		btnSelReceiver=(Button) findViewById(R.id.btnSelectReceiver);
		btnSelReceiver.setOnClickListener(this);
		
		tvReceiverCount=(TextView) findViewById(R.id.tvReceiverCount);
		tvReceiverCount.setText("0");
		
		pd=new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在获取联系人...");
		
		pdSend=new ProgressDialog(this);
		pdSend.setCancelable(false);
		pdSend.setCanceledOnTouchOutside(false);
		pdSend.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdSend.setMessage("正在发送...");
		
		// The draft is restored before the contact fetch starts, so the fields can be edited while
		// contacts load.
		restoreNew();
		
		getContacts();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSelectReceiver:
			// While the fetch is running the click only shows the spinner; getContactsByHtml2
			// later sees it showing and opens the picker itself.
			if(gettingContacts){
				pd.show();
			}else{
				goSelectContacts();
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.act_new, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=false;
		if(item.getItemId()==R.id.action_send){
			send();
			result=true;
		}else{
			result=super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// With both fields empty the screen closes without asking. Otherwise "yes" stores the
		// draft and "no" wipes the stored draft, and both then leave.
		if(StringUtil.isEmpty(etTitle.getText().toString())&&StringUtil.isEmpty(etContent.getText().toString())){
			defaultBackPressed();
		}else{
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("是否保存草稿？");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					saveNew();
					dialog.dismiss();
					defaultBackPressed();
				}
			});
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					cleanNew();
					dialog.dismiss();
					defaultBackPressed();
				}
			});
			builder.create().show();
		}
	}
	
	/**
	 * Calls the Activity's own default back handling, which the dialog listeners cannot reach with
	 * super, and skips the draft prompt above.
	 */
	private void defaultBackPressed(){
		super.onBackPressed();
	}

	@Override
	public void onGetError(String msg) {
		super.onGetError(msg);
		gettingContacts=false;
		// Any contact error closes the compose screen after the base class has handled the
		// message.
		GlobalContext.getInstance().removeActivity(this);
		finish();
	}

	private void goSelectContacts() {
		// With no groups there is nothing to pick from, so the screen closes instead of opening an
		// empty picker.
		if(contactGroups==null||contactGroups.size()<1){
			toast("无法获取联系人，请完全退出应用再打开", Toast.LENGTH_LONG);
			GlobalContext.getInstance().removeActivity(this);
			finish();
		}else{
			Intent intent=new Intent(this,ActSelReceiver.class);
			// The groups go out as JSON and come back under a different extra key with their check
			// states set.
			intent.putExtra(Constants.EXTRAS_NEW_RECEIVERS, gson.toJson(contactGroups));
			startActivityForResult(intent, Constants.REQUEST_CODE_NEW_CONTACTS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// resultCode is not checked; a null intent leaves both the groups and the count unchanged.
		if (intent != null) {
			switch (requestCode) {
			case Constants.REQUEST_CODE_NEW_CONTACTS:
				List<ContactGroup> resultContactGroups = gson.fromJson(intent.getStringExtra(Constants.EXTRAS_NEW_RECEIVERS_RESULT), new TypeToken<List<ContactGroup>>(){}.getType());
				if(resultContactGroups!=null&&resultContactGroups.size()>0){
					contactGroups=resultContactGroups;
					// Sums the checked children of each group, e.g. groups with 2 and 3 checked
					// show "5".
					int count=0;
					for(ContactGroup cg:contactGroups)
						count+=cg.getCountChildChecked();
					tvReceiverCount.setText(String.valueOf(count));
				}else{
					// The old groups are kept, but the count of 0 makes send refuse to post.
					tvReceiverCount.setText("0");
				}
				break;
			}
		}
	}

	private void getContacts() {
		gettingContacts=true;
		ApiUtil.getContacts(this, new FutureCallback<Response<byte[]>>() {
			@Override
			public void onCompleted(Exception e, Response<byte[]> result) {
				// Success needs no exception, HTTP 200 and a non-empty body; a transport failure
				// and a non-200 status both end in onGetError.
				if (e == null && result != null && result.getException() == null) {
					try {
						if (result.getHeaders().code() == 200) {
							String html = new String(result.getResult(), "UTF8");
							if(StringUtil.isEmpty(html)){
								onGetError("系统出错，请稍候重试");
							}else{
								getContactsByHtml(html);
							}
						} else {
							onGetError("登录失败，请检查网络");
						}
					} catch (UnsupportedEncodingException e1) {
						onGetError("系统出错，请稍候重试");
						CommonUtil.pr(e1.getMessage());
					}
				} else {
					onGetError("登录失败，请检查网络");
				}
			}
		});
	}

	/**
	 * Ends every registered activity and starts the login screen with CLEAR_TOP, then closes this
	 * one.
	 */
	private void goLogin(String msg){
		toast(msg);
		GlobalContext.getInstance().exit();
		Intent intent=new Intent(this,ActLogin.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	private void getContactsByHtml(final String html) {
		// This alert script in the page marks an expired session.
		if(html.contains("alert('请重新登陆')")){
			// Session expired: reload the index page, then fetch the contacts again
			ApiUtil.getIndex(this, new FutureCallback<Response<byte[]>>() {
				@Override
				public void onCompleted(Exception e, Response<byte[]> result) {
					if (e == null && result != null && result.getException() == null) {
						try {
							if (result.getHeaders().code() == 200) {
								String html = new String(result.getResult(), "UTF8");
								if(StringUtil.isEmpty(html)){
									goLogin("登录超时，请重新登录");
								}else{
									// The index page counts as logged in only if it contains this
									// label; its item list is then cached, and the first id
									// stored, before the fetch is retried.
									if(html.contains("删除选中")){
										List<Item> list=StringUtil.html2list(ActNew.this, html);
										if(list!=null&&!list.isEmpty()){
											string2sp(Constants.SP_LIST_ID_FIRST, list.get(0).getId());
											saveItemList(list);
										}
										// Retries the contact fetch with the renewed session,
										// re-entering getContactsByHtml.
										getContacts();
									}else{
										goLogin("登录超时，请重新登录");
									}
								}
							} else {
								goLogin("登录超时，请重新登录");
							}
						} catch (UnsupportedEncodingException e1) {
							goLogin("登录超时，请重新登录");
							CommonUtil.pr(e1.getMessage());
						}
					} else {
						onGetError("登录失败，请检查网络");
					}
				}
			});
		}else{
			getContactsByHtml2(html);
		}
	}

	private void getContactsByHtml2(String html){
		Document doc = Jsoup.parse(html);
		// a field that the page lacks is sent empty
		__VIEWSTATE=doc.select("#__VIEWSTATE").val();
		__VIEWSTATEGENERATOR=doc.select("#__VIEWSTATEGENERATOR").val();
		__EVENTTARGET=doc.select("#__EVENTTARGET").val();
		__EVENTARGUMENT=doc.select("#__EVENTARGUMENT").val();
		
		// Without DOTALL the dot does not match line breaks, so if the block spans lines no match
		// is found and the whole page is scanned instead.
		Pattern blockPattern=Pattern.compile("<br><strong>(.*?)</div>");
		Matcher blockMatcher=blockPattern.matcher(html);
		if(blockMatcher.find()){
			// The trailing "<br>" closes the last input run so the input pattern below can match
			// it.
			html="<br><strong>"+blockMatcher.group(1)+"<br>";
		}
		
		// Department names are collected in page order.
		Pattern pattern=Pattern.compile("<br><strong>(.*?)</strong><br>");
		Matcher matcher=pattern.matcher(html);
		List<String> departments=new ArrayList<String>();
		while(matcher.find()){
			departments.add(matcher.group(1));
		}
		// Each input run between "<br>" tags is one department's checkboxes.
		pattern=Pattern.compile("<br><input(.*?)<br>");
		// Takes the text between "value=" and the two spaces before runat as the id, and the label
		// text before " <" as the name. For example, value=a1  runat="server" >Li < gives id "a1"
		// and name "Li".
		Pattern p2=Pattern.compile("value=(.*?)  runat=\"server\" >(.*?) <");
		matcher=pattern.matcher(html);
		int i=0;
		while(matcher.find()){
			String ds="<input"+matcher.group(1)+"<br>";
			Matcher m2=p2.matcher(ds);
			List<Contact> cs =new ArrayList<Contact>();
			while(m2.find()){
				Contact c=new Contact();
				// The i-th input run is paired with the i-th department name by order alone.
				c.setDepartment(departments.get(i));
				c.setId(m2.group(1));
				c.setName(m2.group(2));
				c.setPhone("");
				cs.add(c);
			}
			contactGroups.add(new ContactGroup(departments.get(i),cs));
			i++;
		}
		
		// On failure the draft is stored before the session is ended, so the typed text survives
		// the new login.
		if(contactGroups==null||contactGroups.size()<1){
			saveNew();
			goLogin("获取联系人失败，请重新登录");
		}else{
			gettingContacts=false;
			// The picker opens here only if the user has already clicked and is waiting on the
			// spinner.
			if(pd.isShowing()){
				pd.dismiss();
				goSelectContacts();
			}
		}
	}
	
	private void send(){
		if(StringUtil.isEmpty(etTitle.getText().toString())){
			toast("请输入标题");
		}else{
			// The receiver count is read back from the label text that onActivityResult sets.
			if(Integer.parseInt(tvReceiverCount.getText().toString())>0){
				pdSend.show();
				// The headers present the request as a desktop browser's form post carrying the
				// stored session cookie.
				Builders.Any.U u=Ion.with(this)
					.load(Constants.URL_ROOT + "SendPost.aspx")
					.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
					.setHeader("Accept-Encoding", "gzip,deflate")
					.setHeader("Accept-Language", "zh-CN")
					.setHeader("Connection", "keep-alive")
					.setHeader("Content-Type", "application/x-www-form-urlencoded")
			    	.setHeader("Cookie", getCookie())
			    	.setHeader("Host", "oa.wap.sdedu.net")
			    	.setHeader("DNT", "1")
			    	.setHeader("Origin", "http://oa.wap.sdedu.net/index.aspx")
			    	.setHeader("Referer", "http://oa.wap.sdedu.net/SendPost.aspx")
					.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2121.3 Safari/537.36")
					.setBodyParameter("__EVENTTARGET", __EVENTTARGET)
					.setBodyParameter("__EVENTARGUMENT", __EVENTARGUMENT)
					.setBodyParameter("__VIEWSTATE", __VIEWSTATE)
					.setBodyParameter("__VIEWSTATEGENERATOR", __VIEWSTATEGENERATOR);
				// setBodyParameter is called once for each checked value across all groups, under
				// the same "secondSort" key.
				for(ContactGroup cg:contactGroups)
					for(String v:cg.getChildCheckedValue()){
						u.setBodyParameter("secondSort", v);
					}
				// When unchecked, the checkbox field is left out of the post entirely, as an HTML
				// form would do.
				if(cbMessage.isChecked())
					u.setBodyParameter("chkMessage", "on");
				// Button1 carries the submit button's value, as a browser click would.
				u.setBodyParameter("TextBox1", etTitle.getText().toString())
					.setBodyParameter("TextBox3", etContent.getText().toString())
					.setBodyParameter("Button1", "发送")
					.setBodyParameter("accstaffname", "")
					.asByteArray()
					.withResponse()
					.setCallback(new FutureCallback<Response<byte[]>>() {
						@Override
						public void onCompleted(Exception e, Response<byte[]> result) {
							// The spinner is closed first on every outcome, so a failed post
							// leaves the screen usable.
							pdSend.dismiss();
							if(e==null&&result!=null&&result.getException()==null){
								try {
									if(result.getHeaders().code()==200){
										String html=new String(result.getResult(),"UTF8");
										if(StringUtil.isEmpty(html)){
											toast("系统出错，请稍候重试");
										}else{
											onSendSuccess(html);
										}
									}else{
										toast("发送失败，请检查网络",Toast.LENGTH_LONG);
									}
								} catch (UnsupportedEncodingException e1) {
									toast("系统出错，请稍候重试");
									CommonUtil.pr(e1.getMessage());
								}
							}else{
								toast("发送失败，请检查网络");
							}
						}
					});
			}else{
				toast("请选择接收人");
			}
		}
	}
	
	private void onSendSuccess(String html){
		toast("发送成功");
		pdSend.dismiss();
		cleanNew();
		// Hands the response page to the index screen and clears the activities above it.
		goIndexWithHtml(this,html,Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
	private void cleanNew(){
		// Resets the checkbox to true, the same default that restoreNew uses when nothing is
		// stored.
		string2sp(Constants.SP_NEW_TITLE, "");
		string2sp(Constants.SP_NEW_CONTENT, "");
		boolean2sp(Constants.SP_NEW_MESSAGE, true);
	}
	
	private void saveNew(){
		string2sp(Constants.SP_NEW_TITLE, etTitle.getText().toString());
		string2sp(Constants.SP_NEW_CONTENT, etContent.getText().toString());
		boolean2sp(Constants.SP_NEW_MESSAGE, cbMessage.isChecked());
		// The toast also appears when the parser saves the draft just before sending the user to
		// log in.
		toast("草稿保存成功");
	}
	
	private void restoreNew(){
		etTitle.setText(sp2string(Constants.SP_NEW_TITLE));
		etContent.setText(sp2string(Constants.SP_NEW_CONTENT));
		cbMessage.setChecked(sp2boolean(Constants.SP_NEW_MESSAGE, true));
	}
	
}
