/*
 * Holds one email message on top of the shared Content fields: addresses, subject, body, read
 * state and attachments. It passes between components as a Parcelable. The writer and the private
 * Parcel constructor must handle fields in the same order, with attachments last as a typed list
 * of EmailAttachment.
 */
package com.valtaren.primadeskclient;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Email extends Content implements Parcelable {

    private String sender;
    private String from;
    private String to;
    private String cc;
    private String subject;
    private String body;
    private boolean seen;
    /**
     * Set independently of the attachments list; nothing here keeps the flag and the list in
     * agreement.
     */
    private boolean hasAttachments;
    private List<EmailAttachment> attachments;

    Email() {

    }

    void setSender(String value) {
        sender = value;
    }

    String getSender() {
        return sender;
    }

    void setFrom(String value) {
        from = value;
    }

    String getFrom() {
        return from;
    }

    void setTo(String value) {
        to = value;
    }

    String getTo() {
        return to;
    }

    void setCc(String value) {
        cc = value;
    }

    String getCc() {
        return cc;
    }

    void setSubject(String value) {
        subject = value;
    }

    String getSubject() {
        return subject;
    }

    void setSeen(boolean value) {
        seen = value;
    }

    boolean getSeen() {
        return seen;
    }

    void setHasAttachments(boolean value) {
        hasAttachments = value;
    }

    boolean getHasAttachments() {
        return hasAttachments;
    }

    void setAttachments(List<EmailAttachment> value) {
        attachments = value;
    }

    List<EmailAttachment> getAttachments() {
        return attachments;
    }

    void setBody(String value) {
        body = value;
    }

    String getBody() {
        return body;
    }

    boolean isHtml() {
        // email bodies are always treated as HTML
        return true;
    }

    @Override
    int getType() {
        return TYPE_EMAIL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(sender);
        out.writeString(from);
        out.writeString(to);
        out.writeString(cc);
        out.writeString(subject);
        // Booleans go out as 1 or 0 and are read back by comparing with 1.
        out.writeInt(seen ? 1 : 0);
        out.writeInt(hasAttachments ? 1 : 0);
        out.writeString(body);
        // Each attachment is written by its own writeToParcel, so EmailAttachment's field order
        // governs this tail of the parcel.
        out.writeTypedList(attachments);
    }

    public static final Parcelable.Creator<Email> CREATOR = new Parcelable.Creator<Email>() {
        public Email createFromParcel(Parcel in) {
            return new Email(in);
        }

        public Email[] newArray(int size) {
            return new Email[size];
        }
    };

    private Email(Parcel in) {
        super(in);
        // A fresh list is created first because readTypedList fills an existing list rather than
        // returning one.
        attachments = new ArrayList<EmailAttachment>();
        sender = in.readString();
        from = in.readString();
        to = in.readString();
        cc = in.readString();
        subject = in.readString();
        seen = in.readInt() == 1;
        hasAttachments = in.readInt() == 1;
        body = in.readString();
        // Reading with EmailAttachment.CREATOR mirrors writeTypedList in writeToParcel, and it
        // must stay the last read.
        in.readTypedList(attachments, EmailAttachment.CREATOR);
    }
}
