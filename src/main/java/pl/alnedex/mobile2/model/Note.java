/*
 * Holds a title and a text body, both starting as empty strings, and lets Android pass them in a
 * Parcel. writeToParcel writes the title and then the content, and CREATOR rebuilds a Note through
 * the private constructor, which reads them in that order.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Note implements Parcelable {

	public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {

		@Override
		public Note createFromParcel(Parcel source) {
			return new Note(source);
		}

		@Override
		public Note[] newArray(int size) {
			return new Note[size];
		}
	};

	private String title = "";
	private String content = "";

	public Note() {}

	private Note(Parcel source) {
		title = source.readString();
		content = source.readString();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(content);
	}

}
