/*
 * Handles both ends of a document hand-off over Android Beam. Started with a MESSAGE_TO_WRITE
 * extra, it shows a cancel screen and pushes that string as a one-record NDEF message, then
 * finishes once the push completes. Started any other way, it reads the beamed string from the
 * intent and treats it as a download URL. DownloadFileAsync fetches the file into a tmp folder on
 * external storage while a managed progress dialog tracks the bytes received. When the download
 * ends it offers the file to a viewer chosen by the MIME type of its extension, and the activity
 * finishes on every outcome.
 */
package com.valtaren.primadeskclient;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import uk.co.jasonfry.android.tools.util.NfcUtil;

public class NFCActivity extends Activity {

	/**
	 * Created in onCreateDialog and updated from onProgressUpdate, so it exists only after
	 * showDialog(DIALOG_DOWNLOAD_PROGRESS) has run in onPreExecute.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Appended to the external storage root; downloads go into its tmp subfolder.
	 */
	static final String SAVE_DOCUMENT_FOLDER = "/Valtaren documents";
	/**
	 * Id for the managed dialog; onPreExecute shows and onPostExecute dismisses this same id.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valtaren_splash);
        
        // The new object is not kept; the static NfcUtil.nfcAdapter used below is read only after
        // this call.
        new NfcUtil(getApplicationContext());
		
		if (getIntent() != null) {
			// Sender mode is chosen only by the presence of this extra; without it the intent is
			// handled as an incoming beam.
			if (getIntent().getStringExtra("MESSAGE_TO_WRITE") != null) 
			{
				setContentView(R.layout.activity_nfc);
				
				Button button = (Button)findViewById(R.id.cancelButton);
            	button.setOnClickListener(new Button.OnClickListener()
            	{
					@Override
					public void onClick(View v) 
					{
						finish();
						
					}
	
            		
            	});
				String messageToWrite = getIntent().getStringExtra(
						"MESSAGE_TO_WRITE");
				// The message is built once and offered whenever another device comes in range
				// while this activity is in the foreground.
				NfcUtil.nfcAdapter.setNdefPushMessage(createNdefMessage(messageToWrite), this);
				NfcUtil.nfcAdapter.setOnNdefPushCompleteCallback(new NfcAdapter.OnNdefPushCompleteCallback(){

					@Override
					public void onNdefPushComplete(NfcEvent event) {
					    // handle push complete
						NFCActivity.this.runOnUiThread(new Runnable() {
				            public void run() {
				            	Toast.makeText(getApplicationContext(), getString(R.string.nfc_success),Toast.LENGTH_LONG).show();
						    	finish();
				            }
				        });
						
					}
					
				}, this);
			} 
			else
				processIntent(getIntent());
		}
    }

	/**
	 * Wraps the text as a single MIME-media record whose type is NfcUtil.MESSAGE_MIME_TYPE and
	 * whose id is empty. The payload uses the platform default charset, the same one processIntent
	 * decodes with.
	 */
	private NdefMessage createNdefMessage(String messageToBeam) {
		NdefRecord ndefRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, NfcUtil.MESSAGE_MIME_TYPE.getBytes(Charset.forName("UTF-8")), new byte[0], messageToBeam.getBytes());
		 
		NdefMessage ndefMessage = new NdefMessage(new NdefRecord[] { 
		        ndefRecord
		    });
		 
		return ndefMessage;
	}
    
    /**
     * Only the first record of the first message is read; its payload is decoded to a String and
     * handed to DownloadFileAsync as the URL. With no NDEF extra the activity just finishes.
     */
    void processIntent(Intent intent) {
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
        NfcAdapter.EXTRA_NDEF_MESSAGES);
        // only one message sent during the beam
        if (rawMsgs != null) {
        	//We have only one message in the contents, so we take rawMsgs[0]
        	NdefMessage msg = (NdefMessage) rawMsgs[0];
        	//We have only one record in the message the send the url of the file, so we take record [0]
        	String message = new String(msg.getRecords()[0].getPayload());
        	
        	new DownloadFileAsync().execute(message);
        }
        else
        	finish();

    	
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Returning false keeps the options menu from being shown.
        return false;
    }	
    
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Called by showDialog the first time id 0 is requested. The horizontal, non-cancelable
	    // dialog gives onProgressUpdate a 0-100 bar and stays up until onPostExecute dismisses it.
	    switch (id) {
	    case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
	        mProgressDialog = new ProgressDialog(this);
	        mProgressDialog.setMessage(getString(R.string.documents_get));
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mProgressDialog.setCancelable(false);
	        mProgressDialog.show();
	        return mProgressDialog;
	    default:
	        return null;
	    }
	}
	
	/**
	 * Keeps only the last path segment, so the file is always created directly inside the tmp
	 * folder. For example "../x/report.pdf" gives "report.pdf", while "", "." or ".." give
	 * "unknown".
	 */
	private static String baseName(String name) {
		String base = new File(name).getName();
		if (base.length() == 0 || base.equals(".") || base.equals(".."))
			return "unknown";
		return base;
	}

	/**
	 * Lowercases the extension before the platform lookup, so "PDF" and "pdf" map alike.
	 * Comic-archive extensions the map lacks (cbr, cbz, cbt, cba, cb7) fall back to
	 * application/x-cbr, and any other unknown extension returns null.
	 */
	public String getMimeType(String extension){
			String low_ext = extension.toLowerCase();
			
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(low_ext);
			if (mimeType==null){
				if (low_ext.equals("cbr") || low_ext.equals("cbz") || low_ext.equals("cbt") || low_ext.equals("cba") || low_ext.equals("cb7"))
				mimeType = "application/x-cbr";
			}
	    return mimeType;
	}	

	/**
	 * Works on the enclosing activity: it shows and updates the activity's managed dialog and
	 * finishes the activity in onPostExecute. Its argument is the beamed string, and its result is
	 * the saved file's absolute path, or null on any failure.
	 */
	class DownloadFileAsync  extends AsyncTask<String, String, String> {
	    	
		
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		    showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}
			@Override
	    protected String doInBackground(String... aurl) 
			{
				// We will receive xxx|xxx|xxx. we want to know the file name
				// So we will take the url till "/" is found 
				String tmpurl = aurl[0].replace("|", "/"); 
    		// Pipe characters are read as separators only to pick a default name. For
    		// "a|b|doc.pdf" the slash form is "a/b/doc.pdf", the index is 3 and the name becomes
    		// "doc.pdf"; an index of 0 or -1 leaves "unknown".
    		int index = tmpurl.lastIndexOf('/');
    		File myOpenDocumentFile =null;
    		File sdCard = Environment.getExternalStorageDirectory();
    		File dir = new File (sdCard.getAbsolutePath() + SAVE_DOCUMENT_FOLDER+"/tmp");
    	    String documentName = "unknown";
    	    //If the url has a "/"
    		if (index>0)
    		   	documentName = tmpurl.substring(index+1);
    		
	        int count;
	        try {
	            // The URL itself is built from the original string, with only spaces escaped as
	            // %20.
	            URL url = new URL(aurl[0].replaceAll(" ", "%20"));
	            URLConnection con= url.openConnection();
	            con.connect();
	            String contentDisposition = con.getHeaderField("Content-Disposition");
	            // A Content-Disposition header overrides the guessed name with whatever follows
	            // its last "="; for "attachment; filename=report.pdf" that is "report.pdf".
	            if (contentDisposition!=null && contentDisposition.indexOf("=")!=-1) {
	            	String[] dispositionParts = contentDisposition.split("=");
	            	if (dispositionParts.length>1)
	            	  documentName = dispositionParts[dispositionParts.length-1];
	            }
	            myOpenDocumentFile = new File(dir, baseName(documentName));

	             // Used only to scale progress. The connection supplies the header and length,
	             // while the body is read through a second stream from url.openStream().
	             int lengthOfFile = con.getContentLength();
	            InputStream input = new BufferedInputStream(url.openStream());
	            
	         	
	            // The folder is created just before the file, after the network calls have
	            // succeeded.
	            dir.mkdirs();
	            myOpenDocumentFile.createNewFile();
	            OutputStream output = new FileOutputStream(myOpenDocumentFile);

	            byte data[] = new byte[1024];

	            long total = 0;

	            // Copies in 1 KB chunks, and each chunk publishes the cumulative percentage; for
	            // example, 512 of 2048 bytes gives (512*100)/2048 = 25.
	            while ((count = input.read(data)) != -1) {
	                total += count;
	                // publishing the progress....
	                publishProgress(""+(int)((total*100)/lengthOfFile));
	                output.write(data, 0, count);
	            }
	    
	            output.flush();
	            output.close();
	            input.close();	
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	return null;
	        }
	        return myOpenDocumentFile.getAbsolutePath();
	    }
	    /**
	     * Runs on the UI thread with the percentage string published in doInBackground.
	     */
	    protected void onProgressUpdate(String... progress) {
	         //Set the progress bar
	         mProgressDialog.setProgress(Integer.parseInt(progress[0]));
	    }

	    @Override
		protected void onPostExecute(String myOpenDocumentPath) 
	    {
	    	
	    // The dialog is dismissed before any outcome is handled, so it never covers the chooser or
	    // the toasts.
	    dismissDialog(DIALOG_DOWNLOAD_PROGRESS);	
		if (myOpenDocumentPath!=null)
		{
			int index;
			File file = new File(myOpenDocumentPath);
			// We check if file contains a dot
		    index = myOpenDocumentPath.lastIndexOf('.');
		    if (index>0)
		    {
		    	String extension = myOpenDocumentPath.substring(index+1);
		    	String mimeType = getMimeType(extension);
		    	if (mimeType!=null)
		    	{
		    		// A zero-length file is reported as empty instead of being opened.
		    		if (file.length()>0)
		    		{
		    			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);  
				      	Uri uri = Uri.fromFile(file);
				        intent.setDataAndType(uri, mimeType); 
				        Intent myintent = Intent.createChooser(intent, getString(R.string.choose_an_application));
			            // If no installed app accepts the URI with this MIME type, the start fails
			            // and a toast says so.
			            try 
			        	{
							startActivity(myintent);
				    	}
			        	catch (ActivityNotFoundException e) 
			            {
				             // No application can open the file
			            	Toast.makeText(NFCActivity.this, getString(R.string.no_available_application),Toast.LENGTH_SHORT).show();
				        }
		    		}
		    		else
		    			Toast.makeText(NFCActivity.this, getString(R.string.empty_file),Toast.LENGTH_SHORT).show();
		    	}
		    	else
		    	{
		    		// With no known MIME type the file is still offered, set as data only, so the
		    		// chooser lists apps matching the bare file URI.
		    		Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
		        	Uri myUri = Uri.fromFile(file);
		        	myIntent.setData(myUri);
		        	
		        	Intent intent = Intent.createChooser(myIntent, getString(R.string.choose_an_application));

					NFCActivity.this.startActivity(intent);
		    	}    	
		    }
		    else
		    	// Impossible to execute the file, a mime type cannot be associated with it
		    Toast.makeText(NFCActivity.this, getString(R.string.cannot_view),Toast.LENGTH_SHORT).show();
		}
		else
			Toast.makeText(NFCActivity.this, getString(R.string.download_error),Toast.LENGTH_SHORT).show();
		// Reached on every outcome, so the activity closes once the chooser is launched or a
		// message is shown.
		finish();
	    }
 
	}

}
