/*
 * Small string helpers plus a parser that turns a list page's HTML into Item objects. html2list
 * also has a side effect: it writes the page's hidden post-back fields into shared preferences,
 * overwriting the values saved from the previous page, even when a field is empty.
 */
package im.garth.sdeduoa.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import im.garth.sdeduoa.Constants;
import im.garth.sdeduoa.GlobalContext;
import im.garth.sdeduoa.bean.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class StringUtil {

	public static boolean isEmpty(String string) {
		return TextUtils.isEmpty(string);
	}

	/**
	 * Returns 0 for null, empty or non-numeric text as well as for "0", because every parse
	 * exception is swallowed.
	 */
	public static int string2int(String string) {
		int i = 0;
		try {
			i = Integer.valueOf(string);
		} catch (Exception e) {
		}
		return i;
	}

	/**
	 * Counts each character in the range U+0391 to U+FFE5 as two units and every other character
	 * as one, then halves the total, rounding up. For example, "ab" plus one such character gives
	 * 4 units and a result of 2, while "a" plus one gives 3 units and also 2. Throws on null.
	 */
	public static int length(String string) {

		int i = 0;
		for (int j = 0; j < string.length(); j++) {
			if (string.substring(j, j + 1).matches("[\u0391-\uFFE5]"))
				i += 2;
			else {
				i++;
			}
		}
		if (i % 2 > 0) {
			i = i / 2 + 1;
		} else {
			i = i / 2;
		}

		return i;
	}
	
	public static void copy(Context context, String content) {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content.trim());
    }
	
	/**
	 * Items come from a regex over the raw HTML, not from the Jsoup tree. Because . does not match
	 * line breaks, each entry must sit on one line up to its <br><br> to be found.
	 */
	public static List<Item> html2list(Context context, String html) {
		//获取viewstate，viewstategenerator，eventtarget，eventargument（页面没有的字段取空值）
		Document doc = Jsoup.parse(html);
		Elements e = doc.select("#__VIEWSTATE");
		String viewstate = e.val();
		GlobalContext.getInstance().string2sp(Constants.SP_VIEWSTATE, viewstate);
		e = doc.select("#__VIEWSTATEGENERATOR");
		String viewstategenerator = e.val();
		GlobalContext.getInstance().string2sp(Constants.SP_VIEWSTATEGENERATOR, viewstategenerator);
		e = doc.select("#__EVENTTARGET");
		String eventtarget = e.val();
		GlobalContext.getInstance().string2sp(Constants.SP_EVENTTARGET, eventtarget);
		e = doc.select("#__EVENTARGUMENT");
		String eventargument = e.val();
		GlobalContext.getInstance().string2sp(Constants.SP_EVENTARGUMENT, eventargument);
		
		List<Item> list = new ArrayList<Item>();
		//匹配secondSort值
		String reg = "<input\\s+name=\"secondSort\"\\s+type=\"checkbox\"\\s+id=\"secondSort\"\\s+value=(.*?)\\s+runat=\"server\"\\s+>(.*?)<br><br>";
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(html);
		while (matcher.find()) {
			Item item = new Item();
			item.setSecondSortValue(matcher.group(1));
			// Reassigning html only narrows the later searches to this entry; the outer matcher
			// keeps scanning the original text.
			html = matcher.group(2);
			//判断是否已读
			if (html.contains("<font color=blue>(未读)</font>")) {
				item.setStatus(false);
			} else {
				item.setStatus(true);
			}
			//匹配id
			Pattern p = Pattern.compile("href=\"list\\.aspx\\?id=(.*?)\\.html");
			Matcher m = p.matcher(html);
			// An entry is added only if id, title, time and sender all match; otherwise it is
			// dropped without notice.
			if (m.find()) {
				item.setId(m.group(1));
				//匹配标题
				m = Pattern.compile("target=\"_blank\"\\s*>(.*?)</a>").matcher(html);
				if (m.find()) {
					item.setTitle(m.group(1));
					//匹配时间
					m = Pattern.compile("&nbsp;\\d\\d\\d\\d-\\d\\d-\\d\\d\\s+\\d\\d:\\d\\d&nbsp;").matcher(html);
					if (m.find()) {
						// A match of the form "&nbsp;yyyy-MM-dd HH:mm&nbsp;" loses both &nbsp;
						// marks, leaving the plain timestamp.
						item.setTime(m.group(0).replaceAll("&nbsp;", ""));
						//匹配发件人
						m = Pattern.compile("\\d\\d\\d\\d-\\d\\d-\\d\\d\\s+\\d\\d:\\d\\d" +
								"\\s*&nbsp;&nbsp;&nbsp;&nbsp;\\s*(.*)\\s*").matcher(html);
						if (m.find()) {
							// (.*) is greedy, so the sender keeps any trailing spaces or tags up
							// to the end of the entry.
							item.setSender(m.group(1));
							//加入集合
							list.add(item);
						}
					}
				}
			}
		}
		return list;
	}
}
