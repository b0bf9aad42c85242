/*
 * Shows a list of files as rows with a type icon, name, last-modified time and size in megabytes,
 * and opens a file when its row is tapped. The list is held by reference and is replaced through
 * notifyDataSetChanged(List), which then asks the view to redraw. getView reuses a recycled row
 * when it is a HolderView, binds it to the file at that position and attaches new click handlers.
 * Opening the file is handed to the hosting context, which is cast to BaseActivity.
 */
package im.garth.sdeduoa.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.garth.sdeduoa.BaseActivity;
import im.garth.sdeduoa.R;
import im.garth.sdeduoa.ui.ActDetail;
import im.garth.sdeduoa.util.FileUtil;
import im.garth.sdeduoa.util.TimeUtil;

import java.io.File;
import java.util.Date;
import java.util.List;

public class AttachmentsListAdapter extends BaseAdapter {

	private Context context;

	private List<File> list;

	private final Intent intent;

	public AttachmentsListAdapter(Context context, List<File> list) {
		this.context = context;
		this.list = list;
		intent = new Intent(context, ActDetail.class);
	}

	/**
	 * Stores the new list before notifying, so getCount and getItem already read the new data
	 * during the redraw; a null list shows no rows.
	 */
	public void notifyDataSetChanged(List<File> list) {
		this.list = list;
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return null == list ? 0 : list.size();
	}

	@Override
	public File getItem(int position) {
		return null == list ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		final File item = getItem(position);
		HolderView hView = null;
		// Any other kind of recycled view is dropped, and a new row is inflated below.
		if (convertView != null && convertView instanceof HolderView) {
			hView = (HolderView) convertView;
		}
		if (hView == null) {
			hView = new HolderView(context);
		}
		hView.bind(item);
		// Listeners are set on every bind and replace those of the row's previous file, so a
		// recycled row opens the file it now shows.
		hView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseActivity) context).openFile(item);
			}
		});
		// Returning false leaves the long press unconsumed.
		hView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		return hView;
	}

	class HolderView extends LinearLayout {

		private ImageView ivIcon;
		private TextView tvName, tvTime, tvSize;

		public HolderView(Context context) {
			this(context, null);
		}

		public HolderView(Context context, AttributeSet attrs) {
			super(context, attrs);
			View v = LayoutInflater.from(context).inflate(R.layout.attachments_list_item, this);
			ivIcon = (ImageView) v.findViewById(R.id.ivFileIcon);
			tvName = (TextView) v.findViewById(R.id.tvFileName);
			tvTime = (TextView) v.findViewById(R.id.tvFileTime);
			tvSize = (TextView) v.findViewById(R.id.tvFileSize);
		}

		public void bind(File file) {
			String fileExt = FileUtil.fileExt(file.getAbsolutePath());
			ivIcon.setImageResource(FileUtil.getFileIconResource(fileExt));
			tvName.setText(file.getName());
			tvTime.setText(TimeUtil.dateToStrLong(new Date(file.lastModified())));
			// Bytes are divided by 1024 twice and shown with two decimals, e.g. 1572864 bytes
			// gives 1.50MB.
			tvSize.setText(String.format("%.2f", file.length() / 1024.0 / 1024.0) + "MB");
		}
	}
}
