/*
 * Shows a list of items with title, sender and time, marks unread ones with a "new" icon, and
 * opens the detail screen for a tapped item with a scene transition from the list view. The list
 * is held by reference and swapped through notifyDataSetChanged(List). Rows are split into two
 * view types by read status, and getView rebinds a recycled HolderView to the current item. A tap
 * marks the item read, turns it into JSON through the hosting BaseActivity, puts that into the
 * single Intent the adapter owns and starts the detail screen.
 */
package im.garth.sdeduoa.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.garth.sdeduoa.BaseActivity;
import im.garth.sdeduoa.Constants;
import im.garth.sdeduoa.R;
import im.garth.sdeduoa.bean.Item;
import im.garth.sdeduoa.ui.ActDetail;

import java.util.List;

public class ListAdapter extends BaseAdapter {

	private Context context;

	private ListView listView;

	private List<Item> list;

	/**
	 * Created once and reused for every tap; each tap overwrites the same extra with the tapped
	 * item.
	 */
	private final Intent intent;

	public ListAdapter(Context context, ListView listView, List<Item> list) {
		this.context = context;
		this.listView = listView;
		this.list = list;
		intent = new Intent(context, ActDetail.class);
	}

	public void notifyDataSetChanged(List<Item> list) {
		this.list = list;
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return null == list ? 0 : list.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Read items are type 1 and unread ones type 0, matching the count of 2 below; this goes
		// through getItem, so the list must be non-null while rows exist.
		return getItem(position).getStatus() ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public Item getItem(int position) {
		return null == list ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		final Item item = getItem(position);
		HolderView hView = null;
		if (convertView != null && convertView instanceof HolderView) {
			hView = (HolderView) convertView;
		}
		if (hView == null) {
			hView = new HolderView(context);
		}
		hView.bind(item.getTitle(), item.getSender(), item.getTime(), item.getStatus());
		hView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The item is marked read in place before it is serialised, so the detail screen
				// receives status true and the row drops its icon on the next redraw.
				item.setStatus(true);
				intent.putExtra(Constants.EXTRAS_ITEM_ALL, ((BaseActivity) context).item2json(item));
				// The list view is the shared element, with an empty transition name.
				ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
						(Activity) context, listView, "");
				ActivityCompat.startActivity((Activity) context, intent, options.toBundle());
			}
		});
		hView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		return hView;
	}

	class HolderView extends LinearLayout {

		private TextView title, sender, time;

		private ImageView ivNew;

		public HolderView(Context context) {
			this(context, null);
		}

		public HolderView(Context context, AttributeSet attrs) {
			super(context, attrs);
			View v = LayoutInflater.from(context).inflate(R.layout.vw_list_item, this);
			title = (TextView) v.findViewById(R.id.tvTitle);
			sender = (TextView) v.findViewById(R.id.tvSender);
			time = (TextView) v.findViewById(R.id.tvTime);
			ivNew = (ImageView) v.findViewById(R.id.ivNew);
		}

		public void bind(String titleText, String senderText, String timeText, boolean status) {
			title.setText(titleText);
			sender.setText(senderText);
			time.setText(timeText);
			// status true means read; GONE takes the icon out of the layout rather than only
			// hiding it.
			if (status) {
				ivNew.setVisibility(View.GONE);
			} else {
				ivNew.setVisibility(View.VISIBLE);
			}

		}
	}
}
