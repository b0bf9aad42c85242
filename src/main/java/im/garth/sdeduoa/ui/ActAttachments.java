/*
 * Shows the files in the attachments directory and lets the user copy a file's name or delete the
 * file through a context menu. init stops early without an SD card; otherwise it binds the adapter
 * to the list field, registers the context menu and fills the list through refresh. The menu
 * handlers look up the chosen file by its position in that same list. A confirmed delete removes
 * the file on disk and then the matching list entry.
 */
package im.garth.sdeduoa.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import im.garth.sdeduoa.BaseActivity;
import im.garth.sdeduoa.Constants;
import im.garth.sdeduoa.GlobalContext;
import im.garth.sdeduoa.R;
import im.garth.sdeduoa.adapter.AttachmentsListAdapter;
import im.garth.sdeduoa.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActAttachments extends BaseActivity {

	private ListView lvAttachments;
	private AttachmentsListAdapter adapter;

	/**
	 * Backs the adapter, so adapter positions and list indexes match.
	 */
	private List<File> list;

	@Override
	protected int getLayoutId() {
		return R.layout.act_attachments;
	}

	@Override
	public void init() {
		super.init();
		if (!hasSDcard()) {
			toast("内存卡不存在或已被拨出");
			finish();
			return;
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		GlobalContext.getInstance().addActivity(this);

		lvAttachments = (ListView) findViewById(R.id.lvAttachments);
		lvAttachments.setEmptyView(findViewById(R.id.emptyView));

		list = new ArrayList<File>();
		adapter = new AttachmentsListAdapter(this, list);
		lvAttachments.setAdapter(adapter);

		registerForContextMenu(lvAttachments);
		refresh();
	}

	/** 刷新 */
	private void refresh() {
		File file = new File(getAttachmentsDir());
		File[] files = file.listFiles();
		if (files != null) {
			for (final File f : files) {
				if (f.isFile()) {
					list.add(f);
				}
			}
			adapter.notifyDataSetChanged(list);
		} else {
			toast("暂时没有附件文件");
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, Constants.MENU_ID_ATTACHMENTS_LIST_COPY_NAME, 0, "复制文件名");
		menu.add(0, Constants.MENU_ID_ATTACHMENTS_LIST_DELETE, 1, "删除");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The position comes from the long-pressed row and indexes the list directly.
		final File file = list.get(info.position);
		if (file == null) {
			toast("系统出错，请重启应用");
			return super.onContextItemSelected(item);
		}
		switch (item.getItemId()) {
		case Constants.MENU_ID_ATTACHMENTS_LIST_COPY_NAME:
			StringUtil.copy(this, file.getName());
			toast("复制成功");
			break;
		case Constants.MENU_ID_ATTACHMENTS_LIST_DELETE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("确定删除此文件？");
			builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						if (file.delete()) {
							toast("删除成功");
							// The entry is removed only after the file is deleted, so the list
							// never drops a file that still exists; the position was captured when
							// the menu opened.
							list.remove(info.position);
							adapter.notifyDataSetChanged();
						} else {
							toast("删除失败，请稍候重试");
						}
					} catch (Exception ex) {
						toast("删除失败，请稍候重试");
					}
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
		}
		return super.onContextItemSelected(item);
	}
}
