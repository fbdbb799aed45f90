/*
 * Describes one email attachment by name, numeric size and size text, its index and its message
 * number. It is Parcelable, so it can travel inside Email's attachment list.
 */
package com.valtaren.primadeskclient;

import android.os.Parcel;
import android.os.Parcelable;

public class EmailAttachment implements Parcelable {

	private String sizeText;
	private String attachmentName;

	private int size;
	private int attachmentIndex;
	private int messageNumber;

	EmailAttachment() {
	}

	String getSizeText() {
		return sizeText;
	}

	void setSizeText(String value) {
		sizeText = value;
	}

	String getAttachmentName() {
		return attachmentName;
	}

	void setAttachmentName(String value) {
		attachmentName = value;
	}

	int getAttachmentIndex() {
		return attachmentIndex;
	}

	void setAttachmentIndex(int index) {
		attachmentIndex = index;
	}

	int getMessageNumber() {
		return messageNumber;
	}

	void setMessageNumber(int number) {
		messageNumber = number;
	}

	int getSize() {
		return size;
	}

	void setSize(int value) {
		size = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// No Content fields come first here, unlike Email and Document, because this class has no
		// superclass write. The constructor must read the same five fields in this order.
		out.writeString(sizeText);
		out.writeString(attachmentName);
		out.writeInt(size);
		out.writeInt(attachmentIndex);
		out.writeInt(messageNumber);
	}

	public static final Parcelable.Creator<EmailAttachment> CREATOR = new Parcelable.Creator<EmailAttachment>() {
		public EmailAttachment createFromParcel(Parcel in) {
			return new EmailAttachment(in);
		}

		public EmailAttachment[] newArray(int size) {
			return new EmailAttachment[size];
		}
	};

	private EmailAttachment(Parcel in) {
		sizeText = in.readString();
		attachmentName = in.readString();
		// Ints are read back in the order they were written: size, index, message number.
		size = in.readInt();
		attachmentIndex = in.readInt();
		messageNumber = in.readInt();
	}

}
