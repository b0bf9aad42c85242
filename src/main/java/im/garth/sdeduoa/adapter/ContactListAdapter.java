/*
 * Drives an expandable list of contact groups with a check box on each group and on each contact,
 * and keeps the group and child check marks in step. Groups are ContactGroup objects whose
 * children are Contact objects, and both are read by position from the list passed in. Tapping a
 * group toggles its flag and copies the result to all of its children. Tapping a contact toggles
 * it and then sets the group flag from whether every child is checked. Each tap calls
 * notifyDataSetChanged, so every visible check box is rebound from the flags.
 */
package im.garth.sdeduoa.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.garth.sdeduoa.Constants;
import im.garth.sdeduoa.R;
import im.garth.sdeduoa.bean.Contact;
import im.garth.sdeduoa.bean.ContactGroup;

import java.util.List;

public class ContactListAdapter extends BaseExpandableListAdapter {

	private Context context;

	private List<ContactGroup> list;

	public ContactListAdapter(Context context, List<ContactGroup> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public Object getChild(int group, int child) {
		// With a null list this returns null, and the count methods return 0, so the view asks for
		// no rows.
		return null != list ? list.get(group).getChild(child) : null;
	}

	@Override
	public long getChildId(int group, int child) {
		return child;
	}

	@Override
	public int getChildrenCount(int group) {
		return null != list ? list.get(group).getChildCount() : 0;
	}

	@Override
	public Object getGroup(int group) {
		return null != list ? list.get(group) : null;
	}

	@Override
	public int getGroupCount() {
		return null != list ? list.size() : 0;
	}

	@Override
	public long getGroupId(int group) {
		return group;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they shift when the list changes; hence false.
		return false;
	}

	@Override
	public boolean isChildSelectable(int group, int child) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Reads the list without a null check; the view requests only positions below
		// getGroupCount, which is 0 for a null list.
		final ContactGroup cg = list.get(groupPosition);
		GroupHolderView gView = null;
		if (convertView != null && convertView instanceof GroupHolderView) {
			gView = (GroupHolderView) convertView;
		}
		if (gView == null) {
			gView = new GroupHolderView(context);
		}
		gView.bind(cg);
		// The whole row takes the tap, and the check box is redrawn from the flag on the following
		// rebind.
		gView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CHECKED becomes UNCHECKED and any other value becomes CHECKED; the children then
				// copy the new group state, so checking a group of three checks all three.
				cg.setFlag(cg.getFlag() == Constants.CONTACT_FLAG_CHECKED ? Constants.CONTACT_FLAG_UNCHECKED : Constants.CONTACT_FLAG_CHECKED);
				cg.setChildFlag(cg.getFlag() != Constants.CONTACT_FLAG_UNCHECKED ? Constants.CONTACT_FLAG_CHECKED : Constants.CONTACT_FLAG_UNCHECKED);
				notifyDataSetChanged();
			}
		});
		return gView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		final ContactGroup cg = list.get(groupPosition);
		final Contact c = cg.getChild(childPosition);
		ChildHolderView cView = null;
		if (convertView != null && convertView instanceof ChildHolderView) {
			cView = (ChildHolderView) convertView;
		}
		if (cView == null) {
			cView = new ChildHolderView(context);
		}
		cView.bind(c);
		cView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				c.setFlag(c.getFlag() == Constants.CONTACT_FLAG_CHECKED ? Constants.CONTACT_FLAG_UNCHECKED : Constants.CONTACT_FLAG_CHECKED);
				// The group is checked only when every child is, so unchecking one child of three
				// unchecks the group while the other two stay checked.
				if (cg.isAllChildChecked()) {
					cg.setFlag(Constants.CONTACT_FLAG_CHECKED);
				} else {
					cg.setFlag(Constants.CONTACT_FLAG_UNCHECKED);
				}
				notifyDataSetChanged();
			}
		});
		return cView;
	}

	class ChildHolderView extends LinearLayout {

		private TextView tvName;

		private CheckBox cbFlag;

		public ChildHolderView(Context context) {
			this(context, null);
		}

		public ChildHolderView(Context context, AttributeSet attrs) {
			super(context, attrs);
			View v = LayoutInflater.from(context).inflate(R.layout.elv_item_child, this);
			tvName = (TextView) v.findViewById(R.id.tvChildName);
			cbFlag = (CheckBox) v.findViewById(R.id.cbChildFlag);
		}

		public void bind(Contact c) {
			tvName.setText(c.getName());
			cbFlag.setChecked(c.getFlag() == Constants.CONTACT_FLAG_CHECKED);
		}
	}

	class GroupHolderView extends LinearLayout {

		private TextView tvName;

		private CheckBox cbFlag;

		public GroupHolderView(Context context) {
			this(context, null);
		}

		public GroupHolderView(Context context, AttributeSet attrs) {
			super(context, attrs);
			View v = LayoutInflater.from(context).inflate(R.layout.elv_item_group, this);
			tvName = (TextView) v.findViewById(R.id.tvGroupName);
			cbFlag = (CheckBox) v.findViewById(R.id.cbGroupFlag);
		}

		public void bind(ContactGroup group) {
			tvName.setText(group.getGroupname());
			cbFlag.setChecked(group.getFlag() == Constants.CONTACT_FLAG_CHECKED);
		}
	}
}
