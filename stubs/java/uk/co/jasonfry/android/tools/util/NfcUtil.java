package uk.co.jasonfry.android.tools.util;

import android.content.Context;
import android.nfc.NfcAdapter;

/**
 * Stand-in for NfcUtil of Jason Fry's Android tools library: it looks up the device's NFC adapter
 * and names the MIME type the app beams its photo links under (the type NFCActivity takes in the
 * manifest).
 */
public class NfcUtil {

	public static final String MESSAGE_MIME_TYPE = "application/vnd.com.valtaren.primadeskclient.beam";

	public static NfcAdapter nfcAdapter;
	public static boolean isNfcAvialable;

	public NfcUtil(Context context) {
		nfcAdapter = NfcAdapter.getDefaultAdapter(context);
		isNfcAvialable = nfcAdapter != null;
	}
}
