package im.garth.sdeduoa.bean;

import im.garth.sdeduoa.Constants;

/**
 * A person that a message can be sent to. Flag 1 is checked and 2 is unchecked; a new contact
 * starts unchecked.
 */
public class Contact {

	private String id;

	private String name;

	private String department;

	private String phone;

	private int flag = Constants.CONTACT_FLAG_UNCHECKED;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
}
