/*
 * Holds a person's first and last name, phone and email, and lets Android pass them inside a
 * Parcel. writeToParcel writes the four strings in a fixed order, and CREATOR rebuilds a Contact
 * through the private constructor, which reads them back in that same order.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Contact implements Parcelable {

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {

		@Override
		public Contact createFromParcel(Parcel source) {
			return new Contact(source);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	private String firstName;
	private String lastName;
	private String phone;
	private String email;

	public Contact() {}

	/**
	 * Reads the strings in the order writeToParcel wrote them. The no-argument constructor leaves
	 * every field null, so a field never set travels as null and comes back null.
	 */
	private Contact(Parcel source) {
		firstName = source.readString();
		lastName = source.readString();
		phone = source.readString();
		email = source.readString();
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(phone);
		dest.writeString(email);

	}

}
