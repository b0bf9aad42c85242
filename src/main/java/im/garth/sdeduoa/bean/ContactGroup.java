/*
 * Holds a named group of contacts with a check flag for the group and helpers that read or set the
 * children's flags. The readers treat a null child list as empty, and addChild creates the list on
 * first use. ContactListAdapter toggles the flags through setFlag, setChildFlag and
 * isAllChildChecked.
 */
package im.garth.sdeduoa.bean;

import im.garth.sdeduoa.Constants;

import java.util.ArrayList;
import java.util.List;

public class ContactGroup {

	private String groupname;

	private List<Contact> childData;

	private int flag;

	public ContactGroup(String groupname) {
		this.groupname = groupname;
		this.childData = new ArrayList<Contact>();
		this.flag = Constants.CONTACT_FLAG_UNCHECKED;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to either are shared;
	 * the flag starts unchecked.
	 */
	public ContactGroup(String groupname, List<Contact> childData) {
		this.groupname = groupname;
		this.childData = childData;
		this.flag = Constants.CONTACT_FLAG_UNCHECKED;
	}

	public ContactGroup(String groupname, List<Contact> childData, int flag) {
		this.groupname = groupname;
		this.childData = childData;
		this.flag = flag;
	}

	public void addChild(Contact c) {
		if (null == childData) {
			childData = new ArrayList<Contact>();
		}
		childData.add(c);
	}

	public Contact getChild(int position) {
		return null != childData ? childData.get(position) : null;
	}

	/**
	 * Returns the ids of children whose flag equals CHECKED, in list order; the result is empty,
	 * never null, when there are none.
	 */
	public List<String> getChildCheckedValue() {
		List<String> values = new ArrayList<String>();
		if (null != childData) {
			for (Contact c : childData) {
				if (c.getFlag() == Constants.CONTACT_FLAG_CHECKED) {
					values.add(c.getId());
				}
			}
		}
		return values;
	}

	public void setChildFlag(int flag) {
		if (null != childData) {
			for (Contact c : childData) {
				c.setFlag(flag);
			}
		}
	}

	/**
	 * A null list gives false, but an empty list gives true because the loop finds no unchecked
	 * child. Only CONTACT_FLAG_UNCHECKED counts against the result, so any other flag value
	 * passes.
	 */
	public boolean isAllChildChecked() {
		if (null != childData) {
			for (Contact c : childData) {
				if (c.getFlag() == Constants.CONTACT_FLAG_UNCHECKED) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Counts only children whose flag equals CHECKED, so with flags CHECKED, UNCHECKED, CHECKED
	 * the result is 2; a null list gives 0.
	 */
	public int getCountChildChecked() {
		if (null == childData) {
			return 0;
		} else {
			int count = 0;
			for (Contact c : childData) {
				if (c.getFlag() == Constants.CONTACT_FLAG_CHECKED) {
					count++;
				}
			}
			return count;
		}
	}

	public int getChildCount() {
		return null != childData ? childData.size() : 0;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public List<Contact> getChildData() {
		return childData;
	}

	public void setChildData(List<Contact> childData) {
		this.childData = childData;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
}
