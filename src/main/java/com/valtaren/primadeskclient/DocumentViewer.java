/*
 * Opens, edits, streams, downloads and uploads documents for a rotation-aware activity, handing
 * local files to other apps through Android intents. The entry methods (viewDocument,
 * editDocument, aviaryEditDocument, downloadDocument, downloadDocuments) each pick a local target
 * and confirm it stays inside the intended folder. They then open an output stream and start one
 * of the nested async tasks. Each task fetches the bytes from ValtaRenService in the background,
 * then closes its streams on the UI thread and calls back into the viewer (openDocument,
 * openEditDocument, openAviaryEditDocument), which launches a chooser. Across these calls the
 * viewer holds the attached activity, the current document, the path of the file last handed out,
 * edit flags, and a size/date snapshot. Every method dereferences myActivity, so attach and detach
 * must follow the activity's lifecycle.
 */
package com.valtaren.primadeskclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.valtaren.primadeskclient.ValtaRenService.DocumentResult;
import com.valtaren.primadeskclient.ValtaRenService.PutDocumentResult;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The type bound requires one concrete activity that is both an Activity and a
 * RotationAwareActivity of itself. That same type is passed unchanged to every nested task
 * constructor and to RotationAwareAsyncTask.
 */
class DocumentViewer<ActivityType extends Activity & RotationAwareActivity<ActivityType>> {

    /**
     * Passed to setResult, with an empty Intent, after a successful single or multiple upload.
     */
    private final static int REQUEST_UPLOAD_FALSE = 400;
    /**
     * The single request code used for every startActivityForResult call here, so view, edit and
     * Aviary launches all come back under the same code.
     */
    static final int REQUEST_OPEN_FILE = 1;
    /**
     * Appended directly to an absolute external-storage path, so it needs the leading slash to
     * form a subfolder.
     */
    static final String SAVE_DOCUMENT_FOLDER = "/Valtaren documents";
    /**
     * Snapshot of the file's length and lastModified, stored as decimal strings, taken just before
     * an editor or Aviary is launched; both stay empty until the first launch.
     */
    public String documentOldSize = "";
    public String documentOldDate = "";
    /**
     * Set by editDocument and aviaryEditDocument only; the view and download paths leave it
     * unchanged.
     */
    public Document curDoc = null;
    /**
     * Assigned by openEditDocument, openAviaryEditDocument and the typed branch of openDocument.
     * The entry methods declare locals with the same name that shadow it.
     */
    public File file = null;
    /**
     * Set to true when an edit chooser or Aviary is started; nothing in this class sets it back to
     * false.
     */
    public boolean editMode = false;
    public boolean editModeAviary = false;
    /**
     * The get tasks set this to false before opening a downloaded copy, so openDocument and
     * openEditDocument delete a failed copy only when it was downloaded. Nothing here sets it back
     * to true.
     */
    public boolean localFile = true;
    /**
     * Null between detach and attach; any viewer method called in that window fails on the first
     * dereference.
     */
    public ActivityType myActivity;
    /**
     * Full path or private-storage name of the file last handed to another app. deleteOpenDocument
     * removes that file and resets this to null.
     */
    private String myOpenDocumentPath;
    /**
     * Every occurrence of each character is replaced with '_' by legalFileName; characters not
     * listed, such as '|', pass through unchanged.
     */
    private static final char [] ReservedChars = {'"', '\\', '?', '*', '<', '"', ':', '>', '+', '[', ']', '/', '\''};


    DocumentViewer(ActivityType activity) {
        myActivity = activity;
    }

    void attach(ActivityType a) {
        myActivity = a;
    }

    void detach() {
        myActivity = null;
    }

    /**
     * Builds a local file name from a server name. For example, "12|a/b?.pdf" becomes
     * "12|a_b_.pdf": '/' and '?' are replaced and '|' is kept. Removing '/' is what lets the
     * result be used as a single name with getFileStreamPath and openFileOutput.
     */
    public String legalFileName(String inName) 
    {
        String result = inName;
        for( char c : ReservedChars )
        {
            result = result.replace(c, '_');
        }
        return result;
    }

    /**
     * Compares canonical paths, which resolves ".." segments and symbolic links, so a name such as
     * "../x" is caught. The separator is appended so that "/s/docs" does not accept "/s/docs2/f".
     * The base itself is rejected because its canonical path lacks the trailing separator. Any
     * IOException counts as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        }
        catch (IOException e) {
            return false;
        }
    }


    /**
     * Returns true as soon as some app accepts ACTION_EDIT for the MIME type, even though a remote
     * document is still downloading then. A local document opens in its own folder. A remote one
     * is written into the empty placeholder in the tmp folder by GetEditDocumentTask, which later
     * calls openEditDocument. The result is false with a toast when the name has no extension, the
     * type is unknown, no editor matches, or the stream cannot be opened.
     */
    protected boolean editDocument(Document document) {
        boolean opened = false;
        curDoc = document;
        // This name is used only to read the extension. For content id "42" and name "report.docx"
        // it is "42_report.docx", so the extension is "docx". A name without a dot gives no
        // extension, because the dot must come after index 0.
        String path = new StringBuilder().append(document.getContentId()).append("_").append(document.getName()).toString();
        path = legalFileName(path);
        int index = path.lastIndexOf('.');
        if (index > 0) {
            String extension = path.substring(index + 1);
            String mimeType = getMimeType(extension);
            GlobalUtilities.AddAnalyticsEvent ("Edit Document  " + mimeType + "  " + document.getName() + "  " + document.getPath());
            // If we do know the mime type, check if any application is available to handle it
            if (mimeType != null) {
                PackageManager packageManager = myActivity.getPackageManager();
                Intent testIntent = new Intent(Intent.ACTION_EDIT);
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File (sdCard.getAbsolutePath() + SAVE_DOCUMENT_FOLDER + "/tmp");
                File file = new File(dir,document.getName());
                // The check runs before any folder or file is created, so a name that climbs out
                // of tmp creates nothing and shows an I/O error.
                if (!isWithin(dir, file)) {
                    RotationAwareAsyncTask.showErrorDialog(myActivity, ValtaRenService.HttpResult.ERROR_IO);
                    return false;
                }
                // A failure to create the placeholder is only logged; the intent query below still
                // uses its URI, and the stream open that follows reports the failure.
                try {
                    dir.mkdirs();
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Uri uri = Uri.fromFile(file);
                testIntent.setDataAndType(uri, mimeType);
                testIntent.setAction(Intent.ACTION_EDIT);
                List<ResolveInfo> list =
                    packageManager.queryIntentActivities(testIntent, 0);
                // The query passes 0 rather than MATCH_DEFAULT_ONLY, so any matching editor counts
                // here, unlike in viewDocument.
                if (list.size() > 0) {
                    opened = true;
                    try {
                        if ( document.isLocalFile() ) {
                            // Removing the name from the path leaves its folder, and
                            // openEditDocument joins the two with "/". For example, "/s/a/x.txt"
                            // minus "x.txt" gives "/s/a/", which becomes "/s/a//x.txt". replace
                            // removes every occurrence of the name, not only the last one.
                            openEditDocument(document.getName(), document.getPath().replace(document.getName(), ""));
                            return opened;            
                        }
                        // Opening the stream truncates the placeholder. The task owns the stream
                        // and closes it in onPostExecute.
                        FileOutputStream fos = new FileOutputStream(file);
                        // The tmp folder is passed as the task's path so that gotDocument can join
                        // it with the document name.
                        new GetEditDocumentTask<ActivityType>(myActivity, this, document, fos, dir.getAbsolutePath()).execute();
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                        RotationAwareAsyncTask.showErrorDialog(myActivity, ValtaRenService.HttpResult.ERROR_IO);
                    }
                }
            }
        }

        // This toast also covers a name without an extension or an unknown MIME type, not only the
        // case where no app matches.
        if (!opened) {
            String tmsg = "No application available to edit or view  " + document.getName();
            Toast.makeText(myActivity, tmsg, Toast.LENGTH_SHORT).show();
        }

        return opened;
    }

    /**
     * Streams video or audio by URL instead of downloading it. The URL is the service's
     * play-online base followed by the server path for remote documents, or the document path
     * as-is for local ones. Any other MIME type, a null type or a name without an extension
     * returns silently with no toast.
     */
    protected void playOnline (Document document) {

        PackageManager packageManager = myActivity.getPackageManager();

        String directUrl;
        if ( !document.isLocalFile() ) {
          // The base URI and the server path are concatenated with no separator added, so the
          // server path must supply any slash it needs.
          directUrl = APIUtilities.getPlayOnlineUri() + document.getPath();
        }
        else {
            directUrl = document.getPath();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);

        int index = document.getName().lastIndexOf('.');
        if (index > 0) {
            String extension = document.getName().substring(index + 1);
            String mimeType = getMimeType(extension);

            if (mimeType != null) {
                // Matched by substring, so "video/mp4" takes the first branch and "audio/ogg" the
                // second; video is tested first.
                if (mimeType.contains("video") || (mimeType.contains("audio"))) {

                    if (mimeType.contains("video")) {
                        GlobalUtilities.AddAnalyticsEvent ("Stream Video " + mimeType + "  " + directUrl);
                        intent.setDataAndType(Uri.parse(directUrl), mimeType);
                        List<ResolveInfo> list =
                        packageManager.queryIntentActivities(intent, 0);
                        // Checking for a handler before startActivity avoids the
                        // ActivityNotFoundException that an unmatched intent would raise.
                        if (list.size() > 0) {
                            myActivity.startActivity(intent);
                        }
                        else {
                            String tmsg = "No application available to stream  " + document.getName();
                            Toast.makeText(myActivity, tmsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (mimeType.contains("audio")) {
                        // use the generic audio type for .mp3
                        if ( extension.toLowerCase().equals("mp3") ) {
                            mimeType = "audio/*";
                        }
                        // The specific type is replaced before the intent is built, so players
                        // registered for any audio type also match an mp3.
                        GlobalUtilities.AddAnalyticsEvent ("Stream Video " + mimeType + "  " + directUrl);
                        intent.setDataAndType(Uri.parse(directUrl), mimeType);

                        List<ResolveInfo> list =
                        packageManager.queryIntentActivities(intent, 0);
                        if (list.size() > 0) {
                            myActivity.startActivity(intent);
                        }
                        else {
                            String tmsg = "No application available to stream " + document.getName();
                            Toast.makeText(myActivity, tmsg, Toast.LENGTH_SHORT).show();
                        }              
                    }
                }
            }
        }
    }


    /**
     * Always targets FeatherActivity and skips the MIME check. A local document opens in place
     * with the output set to its own URI, so Aviary writes over the original. A remote document is
     * downloaded into the tmp folder, and GetAviaryEditDocumentTask then calls
     * openAviaryEditDocument. Only the local case returns true; for a remote document this returns
     * false while the download runs.
     */
    protected boolean aviaryEditDocument(Document document) {
        boolean opened = false;
        curDoc = document;
        File sdCard = Environment.getExternalStorageDirectory();
        GlobalUtilities.AddAnalyticsEvent ("Aviary Document  " + document.getName() + "  " + document.getPath());
        File dir = new File (sdCard.getAbsolutePath() + SAVE_DOCUMENT_FOLDER + "/tmp");
        File file = new File(dir,document.getName());
        // The name is checked against the tmp folder before anything is created; a name that
        // escapes it returns false with an I/O error.
        if (!isWithin(dir, file)) {
            RotationAwareAsyncTask.showErrorDialog(myActivity, ValtaRenService.HttpResult.ERROR_IO);
            return opened;
        }
        try {
            dir.mkdirs();
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            if ( document.isLocalFile() )
            {
                // The data and "output" extras use the same URI, so the edited image replaces the
                // file it was read from.
                Intent newIntent = new Intent( myActivity , FeatherActivity.class);
                newIntent.setData(Uri.parse(document.getPath()));
                newIntent.putExtra("output", Uri.parse(document.getPath()));
                myActivity.startActivity(newIntent);
                opened = true;
                return opened;            
            }
            FileOutputStream fos = new FileOutputStream(file);
            new GetAviaryEditDocumentTask<ActivityType>(myActivity, this, document, fos, dir.getAbsolutePath()).execute();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            RotationAwareAsyncTask.showErrorDialog(myActivity, ValtaRenService.HttpResult.ERROR_IO);
        }
        return opened;
    }


    /**
     * Uploads the file at path. On success, PutDocumentTask deletes the file last handed out; on
     * failure, the base task deletes the file at path.
     */
    void putDocument(Document document, String path) {
        new PutDocumentTask<ActivityType>(myActivity, this, document, path).execute();
    }

    /**
     * Same upload as putDocument, but UploadDocumentTask keeps the local file on failure. On
     * success it sets the activity result and refreshes the list.
     */
    void uploadDocument(Document document, String path) {
        new UploadDocumentTask<ActivityType>(myActivity, this, document, path).execute();
    }

    /**
     * path may hold several local paths joined by "[?]"; each is uploaded against the same
     * Document.
     */
    void uploadDocuments(Document document, String path) {
        new UploadDocumentsTask<ActivityType>(myActivity, this, document, path).execute();
    }

    /**
     * Saves into SAVE_DOCUMENT_FOLDER on external storage, under a subfolder built from the
     * account and the parent part of the content id. When the activity is exactly
     * DocumentsActivity, the breadcrumb text is used as the subfolder instead. Returns without
     * starting anything if the target escapes the root folder or the file cannot be created.
     */
    void downloadDocument(Document document) {
        File sdCard = Environment.getExternalStorageDirectory();
        StringBuilder dirTree = new StringBuilder().append(sdCard.getAbsolutePath()).append(SAVE_DOCUMENT_FOLDER);
        String tmp=document.getAccount();
        // The account is optional: null or empty adds no folder.
        if (tmp!=null && !tmp.isEmpty()) {
            dirTree.append("/" + tmp);
        }

        // The content id must not be null here. Its "|"-separated segments, except the last,
        // become subfolders. For example, "A|B|123" has its last "|" at index 3, keeps "A|B" and
        // appends "/A/B". An id with no "|", or with "|" only at index 0, adds nothing.
        tmp=document.getContentId();
        if (!tmp.isEmpty()) {
            int lastIndex = tmp.lastIndexOf("|");
            if (lastIndex > 0) {
                tmp = tmp.substring(0,lastIndex).replace("|", "/");
                dirTree.append("/" + tmp);
            }
        }

        String crumb = null;
        // Compares exact class names, so a subclass of DocumentsActivity does not use the
        // breadcrumb.
        if (myActivity.getClass().getName().equals(DocumentsActivity.class.getName())) {
            crumb = ((DocumentsActivity)myActivity).crumbTextView.getText().toString();
        }
        File dir;
        if (crumb != null) {
            // The breadcrumb text is used verbatim as a relative path, so it may contain several
            // folders.
            dir = new File (sdCard.getAbsolutePath() + SAVE_DOCUMENT_FOLDER + "/" + crumb);
        }
        else {
            dir = new File (dirTree.toString());
        }
        File file = new File(dir,document.getName());
        // The check is against the root folder rather than dir, because the breadcrumb or content
        // id may legitimately add subfolders. A ".." in any of them that leaves the root is
        // rejected.
        if (!isWithin(new File(sdCard.getAbsolutePath() + SAVE_DOCUMENT_FOLDER), file)) {
            RotationAwareAsyncTask.showErrorDialog(myActivity, ValtaRenService.HttpResult.ERROR_IO);
            return;
        }
        // The mkdirs result is ignored; a folder that cannot be made surfaces as an exception from
        // createNewFile or the stream below.
        dir.mkdirs();
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            new DownloadDocumentTask<ActivityType>(myActivity, this, document, fos, dir.getAbsolutePath()).execute();
        }
        catch (FileNotFoundException e) {
            RotationAwareAsyncTask.showErrorDialog(myActivity, ValtaRenService.HttpResult.ERROR_IO);
            e.printStackTrace();
        } catch (IOException e) {
            RotationAwareAsyncTask.showErrorDialog(myActivity, ValtaRenService.HttpResult.ERROR_IO);
            e.printStackTrace();
        }
    }

    /**
     * Opens one stream per document, in array order, because DownloadDocumentsTask pairs each
     * document with a stream by index. If any name escapes the folder or any file cannot be
     * opened, the streams already opened are closed and no task starts.
     */
    void downloadDocuments(Document[] documents, String path) {
        File dir = new File (path);
        dir.mkdirs();
        ArrayList<FileOutputStream> fos = new ArrayList<FileOutputStream>();
        for (Document document : documents) {
            File file = new File(dir,document.getName());
            if (!isWithin(dir, file)) {
                RotationAwareAsyncTask.showErrorDialog(myActivity, ValtaRenService.HttpResult.ERROR_IO);
                // closeQuietly discards close errors so every earlier stream still gets closed
                // before returning.
                for (FileOutputStream open : fos) IOUtils.closeQuietly(open);
                return;
            }
            try {
                file.createNewFile();
                fos.add(new FileOutputStream(file));
            }
            catch (FileNotFoundException e) {
                RotationAwareAsyncTask.showErrorDialog(myActivity, ValtaRenService.HttpResult.ERROR_IO);
                e.printStackTrace();
                for (FileOutputStream open : fos) IOUtils.closeQuietly(open);
                return;
            } catch (IOException e) {
                RotationAwareAsyncTask.showErrorDialog(myActivity, ValtaRenService.HttpResult.ERROR_IO);
                e.printStackTrace();
                for (FileOutputStream open : fos) IOUtils.closeQuietly(open);
                return;
            }
        }

        // The absolute folder becomes the task's path. On a failed result the task calls delete on
        // this folder, and File.delete removes a directory only when it is empty.
        new DownloadDocumentsTask<ActivityType>(myActivity, this, documents,
            fos.toArray(new FileOutputStream[fos.size()]), dir.getAbsolutePath()).execute();
    }

    /**
     * Requires a known MIME type and more than one default-matching viewer. A local document opens
     * at its ValtaRen path. A remote one is written into a file of the app's private storage named
     * after the legal name, and GetDocumentTask then passes that same name to openDocument.
     * Returns true once a viewer was found, before the download finishes, and shows a toast
     * otherwise.
     */
    boolean viewDocument(Document document) {
        String path = new StringBuilder().append(document.getContentId()).append("_").append(document.getName()).toString();
        path = legalFileName (path);

        int index = path.lastIndexOf('.');
        boolean opened = false;
        if (index > 0) {
            String extension = path.substring(index + 1);
            String mimeType = getMimeType(extension);

            // If we do know the mime type, check if any application is available to handle it
            if (mimeType != null) {
                PackageManager packageManager = myActivity.getPackageManager();
                Intent testIntent = new Intent(Intent.ACTION_VIEW);

                // getFileStreamPath rejects a name that contains a path separator; legalFileName
                // has already replaced '/', so this name is accepted.
                File file = myActivity.getFileStreamPath(path);
                Uri uri = Uri.fromFile(file);

                testIntent.setDataAndType(uri, mimeType);
                testIntent.setAction(Intent.ACTION_VIEW);
                GlobalUtilities.AddAnalyticsEvent ("View Document  " + mimeType + "  " + document.getName() + "  " + document.getPath());
                List<ResolveInfo> list =
                    packageManager.queryIntentActivities(testIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                // Requires at least two matching activities under MATCH_DEFAULT_ONLY; a single
                // match counts as no viewer.
                if (list.size() > 1) {
                    opened = true;
                    try {
                        if ( document.isLocalFile() ) {
                            openDocument(document.getName(),document.getValtaRenPath());
                            return opened;            
                        }
                        // MODE_PRIVATE creates the file or truncates an existing one in the app's
                        // files folder. The task owns the stream and closes it.
                        FileOutputStream fos = myActivity.openFileOutput(path, Context.MODE_PRIVATE);
                        new GetDocumentTask<ActivityType>(myActivity, this, document, fos, path).execute();
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                        RotationAwareAsyncTask.showErrorDialog(myActivity, ValtaRenService.HttpResult.ERROR_IO);
                    }
                }
            }
        }

        if (!opened) {
            String tmsg = "No application available to edit or view  " + document.getName();
            Toast.makeText(myActivity, tmsg, Toast.LENGTH_SHORT).show();
        }

        return opened;
    }

    /**
     * Same download-then-open flow for an entry of recent content, with no local-file branch, no
     * analytics event and no toast when nothing opens. The extension goes to MimeTypeMap as-is,
     * without lowercasing or the comic-archive fallback of getMimeType.
     */
    boolean viewDocument(RecentContent content) {
        String path = new StringBuilder().append(content.getContentId()).append("_").append(content.getDocumentName()).toString();
        path = legalFileName (path);

        int index = path.lastIndexOf('.');
        boolean opened = false;
        if (index > 0) {
            String extension = path.substring(index + 1);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // If we do know the mime type, check if any application is available to handle it
            if (mimeType != null) {
                // The PackageManager comes from the activity returned by getActivity rather than
                // from myActivity directly.
                PackageManager packageManager = myActivity.getActivity().getPackageManager();
                Intent testIntent = new Intent(Intent.ACTION_VIEW);
                File file = myActivity.getFileStreamPath(path);
                Uri uri = Uri.fromFile(file);
                testIntent.setDataAndType(uri, mimeType);
                testIntent.setAction(Intent.ACTION_VIEW);
                List<ResolveInfo> list =
                    packageManager.queryIntentActivities(testIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 1) {
                    opened = true;
                    try {
                        FileOutputStream fos = myActivity.openFileOutput(path, Context.MODE_PRIVATE);
                        new GetRecentContentDocumentTask<ActivityType>(myActivity, this, content, fos, path).execute();
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                        RotationAwareAsyncTask.showErrorDialog(myActivity, ValtaRenService.HttpResult.ERROR_IO);
                    }
                }
            }
        }
        return opened;
    }


    /**
     * Lowercases before the lookup, so "PDF" and "pdf" get the same type. Every comic archive
     * extension that MimeTypeMap does not know maps to one type; for example, "CB7" becomes "cb7"
     * and then "application/x-cbr". Any other unknown extension returns null, which callers treat
     * as an unknown type.
     */
    public String getMimeType(String extension) 
    {
        String low_ext = extension.toLowerCase();
        // first check in MimeTypeMap
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(low_ext);

        // fall back for comic book archive extensions
        if (mimeType == null) { 
            if (low_ext.equals("cbr") || low_ext.equals ("cbz") || low_ext.equals ("cbt") || low_ext.equals ("cba") || low_ext.equals ("cb7") ) { 
                mimeType = "application/x-cbr";
            }
        }
        return (mimeType);
    }


    /**
     * Base for single-file downloads; the task owns the stream it is given. onPostExecute closes
     * the stream first. On HTTP 200 it calls gotDocument; on another status it deletes the
     * private-storage file named by myPath and shows the error. It always detaches at the end.
     */
    private abstract static class AbstractGetDocumentTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>>
    extends RotationAwareAsyncTask<ActivityType, Void, Void, DocumentResult> {

        DocumentViewer<ActivityType> myViewer;
        FileOutputStream myFileOutputStream;
        String myPath;

        AbstractGetDocumentTask(ActivityType a, DocumentViewer<ActivityType> viewer, FileOutputStream fos, String path) {
            myViewer = viewer;
            myFileOutputStream = fos;
            myPath = path;
            // The activity is attached in the constructor, before execute; onPostExecute treats a
            // null getActivity() as an error.
            attach(a);
        }

        DocumentViewer<ActivityType> getViewer() {
            return myViewer;
        }

        @Override
        public int getProgressMessageId() {
            return R.string.documents_get;
        }

        @Override
        protected void onPostExecute(DocumentResult result) {
            try {
                // Closing first means the downloaded file is complete and its descriptor released
                // before gotDocument hands it to another app or the file is deleted.
                myFileOutputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // A null result or a missing activity shows a generic error and leaves the partial
            // file in place.
            if ( (result == null) || (getActivity() == null) ) {
                showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
            }
            else {
                if ( result.getHttpStatus() == HttpStatus.SC_OK ) {
                    gotDocument();
                }
                else {
                    try {
                        // getFileStreamPath throws IllegalArgumentException for a path containing
                        // a separator. The catch below absorbs it, so for the edit and Aviary
                        // tasks, whose path is a folder, nothing is deleted here.
                        File file = getActivity().getFileStreamPath(myPath);
                        if ( file.exists() ) {
                            file.delete();
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    showErrorDialog(result.getHttpStatus(), result.getExtendedStatus());
                }
            }
            detach();
        }

        abstract void gotDocument();
    }

    /**
     * Multi-file version of the download base. It closes every stream, calls gotDocument on HTTP
     * 200, and on another status deletes File(myPath) directly, because this path is an absolute
     * folder rather than a private-storage name.
     */
    private abstract static class AbstractGetDocumentsTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>>
    extends RotationAwareAsyncTask<ActivityType, Void, Void, DocumentResult> {

        DocumentViewer<ActivityType> myViewer;
        FileOutputStream[] myFileOutputStreams;
        String myPath;

        AbstractGetDocumentsTask(ActivityType a, DocumentViewer<ActivityType> viewer, FileOutputStream[] fos, String path) {
            myViewer = viewer;
            myFileOutputStreams = fos;
            myPath = path;
            attach(a);
        }

        DocumentViewer<ActivityType> getViewer() {
            return myViewer;
        }

        @Override
        public int getProgressMessageId() {
            return R.string.documents_get;
        }

        @Override
        protected void onPostExecute(DocumentResult result) {
            // Each close has its own try, so one failing stream does not leave the later ones
            // open.
            for (FileOutputStream stream : myFileOutputStreams) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if ( (result == null) || (getActivity() == null) ) {
                showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
            }
            else {
                if ( result.getHttpStatus() == HttpStatus.SC_OK ) {
                    gotDocument();
                }
                else {
                    File file = new File(myPath);
                    if ( file.exists() ) {
                        file.delete();
                    }
                    showErrorDialog(result.getHttpStatus(), result.getExtendedStatus());
                }
            }
            detach();
        }

        abstract void gotDocument();
    }

    /**
     * Base for uploads; it holds no stream. The doc argument is not stored here, and subclasses
     * keep their own copy. On a status other than 200 it deletes the local file at myPath before
     * showing the error.
     */
    private abstract static class AbstractPutDocumentTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>>
    extends RotationAwareAsyncTask<ActivityType, Void, Void, PutDocumentResult> {

        DocumentViewer<ActivityType> myViewer;
        String myPath;

        AbstractPutDocumentTask(ActivityType a, DocumentViewer<ActivityType> viewer, Document doc, String path) {
            myViewer = viewer;
            myPath = path;
            attach(a);
        }

        DocumentViewer<ActivityType> getViewer() {
            return myViewer;
        }

        @Override
        public int getProgressMessageId() {
            return R.string.documents_get;
        }

        @Override
        protected void onPostExecute(PutDocumentResult result) {

            if ( (result == null) || (getActivity() == null) ) {
                showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
            }
            else {
                if ( result.getHttpStatus() == HttpStatus.SC_OK ) {
                    putDocument();
                }
                else {
                    File file = new File(myPath);
                    if ( file.exists() ) {
                        file.delete();
                    }
                    showErrorDialog(result.getHttpStatus(), result.getExtendedStatus());
                }
            }
            detach();
        }

        abstract void putDocument();
    }

    /**
     * Download to external storage; success only shows a toast through the viewer's activity.
     */
    public static class DownloadDocumentTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>>
    extends AbstractGetDocumentTask<ActivityType> {

        Document myDocument;

        DownloadDocumentTask(ActivityType a, DocumentViewer<ActivityType> viewer, Document doc, FileOutputStream fos, String path) {
            super(a, viewer, fos, path);
            myDocument = doc;
        }

        @Override
        protected DocumentResult doInBackground(Void... args) {
            return ValtaRenService.getDocument(myDocument, myFileOutputStream);
        }

        @Override
        public void gotDocument() {
            Toast.makeText(this.getViewer().myActivity, "Document "+ myDocument.getName() + " saved to sd", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * myPath here shadows the base field of the same name; both receive the same folder path.
     */
    public static class DownloadDocumentsTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>>
    extends AbstractGetDocumentsTask<ActivityType> {

        Document[] myDocuments;
        String myPath;

        DownloadDocumentsTask(ActivityType a, DocumentViewer<ActivityType> viewer, Document[] docs, FileOutputStream[] fos, String path) {
            super(a, viewer, fos, path);
            myDocuments = docs;
            myPath = path;
        }

        @Override
        protected DocumentResult doInBackground(Void... args) {
            // Combines the per-file statuses into one result. With 200, 404 and 200, the result
            // becomes 200, then 404, and stays 404. An empty array leaves null, which the base
            // turns into a generic error.
            DocumentResult result = null;
            int i=0;
            for (Document document : myDocuments) {
                // The index ties each document to the stream that downloadDocuments opened for it
                // in the same order.
                DocumentResult got = ValtaRenService.getDocument(document, myFileOutputStreams[i]);
                // the first failure is kept, so a later success does not hide it
                if (result == null || result.getHttpStatus() == HttpStatus.SC_OK)
                    result = got;
                i++;
            }
            return result;
        }

        @Override
        public void gotDocument() {
            // The cast requires the attached activity to be a DocumentsActivity.
            Toast.makeText(this.getViewer().myActivity, R.string.doc_saved, Toast.LENGTH_SHORT).show();
            ((DocumentsActivity)getActivity()).refreshDocuments();
        }
    }


    /**
     * Downloads into the tmp folder, then opens the copy in Aviary. myPath is that folder, and
     * openAviaryEditDocument joins the document name onto it.
     */
    public static class GetAviaryEditDocumentTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>>
    extends AbstractGetDocumentTask<ActivityType> {

        Document myDocument;

        GetAviaryEditDocumentTask(ActivityType a, DocumentViewer<ActivityType> viewer, Document doc, FileOutputStream fos, String path) {
            super(a, viewer, fos, path);
            myDocument = doc;
        }

        @Override
        protected DocumentResult doInBackground(Void... args) {
            return ValtaRenService.getDocument(myDocument, myFileOutputStream);
        }

        @Override
        public void gotDocument() {
            this.getViewer().localFile = false;
            this.getViewer().openAviaryEditDocument(myDocument.getName(), myPath);
        }
    }

    /**
     * myPath is a bare private-storage name, which openDocument resolves with getFileStreamPath.
     */
    public static class GetDocumentTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>>
    extends AbstractGetDocumentTask<ActivityType> {

        Document myDocument;

        GetDocumentTask(ActivityType a, DocumentViewer<ActivityType> viewer, Document doc, FileOutputStream fos, String path) {
            super(a, viewer, fos, path);
            myDocument = doc;
        }

        @Override
        protected DocumentResult doInBackground(Void... args) {
            return ValtaRenService.getDocument(myDocument, myFileOutputStream);
        }

        @Override
        public void gotDocument() {
            this.getViewer().localFile = false;
            this.getViewer().openDocument(myDocument.getName(), myPath);
        }

    }

    /**
     * myPath is the tmp folder; openEditDocument joins the document name onto it.
     */
    public static class GetEditDocumentTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>>
    extends AbstractGetDocumentTask<ActivityType> {

        Document myDocument;

        GetEditDocumentTask(ActivityType a, DocumentViewer<ActivityType> viewer, Document doc, FileOutputStream fos, String path) {
            super(a, viewer, fos, path);
            myDocument = doc;
        }

        @Override
        protected DocumentResult doInBackground(Void... args) {
            return ValtaRenService.getDocument(myDocument, myFileOutputStream);
        }

        @Override
        public void gotDocument() {
            this.getViewer().localFile = false;
            this.getViewer().openEditDocument(myDocument.getName(), myPath);
        }
    }

    /**
     * Same as GetDocumentTask, but fetches by recent-content entry and opens it under the entry's
     * document name.
     */
    private static class GetRecentContentDocumentTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>>
    extends AbstractGetDocumentTask<ActivityType> {

        RecentContent myContent;

        GetRecentContentDocumentTask(ActivityType a, DocumentViewer<ActivityType> viewer, RecentContent content, FileOutputStream fos, String path) {
            super(a, viewer, fos, path);
            myContent = content;
        }

        @Override
        protected DocumentResult doInBackground(Void... args) {
            return ValtaRenService.getDocument(myContent, myFileOutputStream);
        }

        @Override
        public void gotDocument() {
            this.getViewer().localFile = false;
            this.getViewer().openDocument(myContent.getDocumentName(), myPath);
        }

    }

    /**
     * On success, deletes the file recorded by the last open call, which is not necessarily the
     * file at myPath.
     */
    public static class PutDocumentTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>>
    extends AbstractPutDocumentTask<ActivityType> {

        Document myDocument;

        PutDocumentTask(ActivityType a, DocumentViewer<ActivityType> viewer, Document doc, String path) {
            super(a, viewer, doc, path);
            myDocument = doc;
        }

        @Override
        protected PutDocumentResult doInBackground(Void... args) {
            return ValtaRenService.putDocument(myDocument, myPath);
        }

        @Override
        public void putDocument() {
            this.getViewer().deleteOpenDocument();
        }

    }

    /**
     * Overrides onPostExecute so a failed upload keeps the local file; the inherited version would
     * delete it.
     */
    public static class UploadDocumentTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>>
    extends AbstractPutDocumentTask<ActivityType> {

        Document myDocument;

        UploadDocumentTask(ActivityType a, DocumentViewer<ActivityType> viewer, Document doc, String path) {
            super(a, viewer, doc, path);
            myDocument = doc;
        }

        @Override
        protected PutDocumentResult doInBackground(Void... args) {
            return ValtaRenService.putDocument(myDocument, myPath);
        }

        @Override
        public void putDocument() {
            // Shows only the part after the last "/": "/s/x/a.pdf" gives "a.pdf". A path with no
            // "/" gives index -1 + 1 = 0, so the whole path is shown.
            Toast.makeText(this.getViewer().myActivity, "Document " + myPath.substring(myPath.lastIndexOf("/")+1, myPath.length()) + " uploaded to server", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            this.getViewer().myActivity.setResult(REQUEST_UPLOAD_FALSE, intent);
            ((DocumentsActivity)getActivity()).refreshDocuments();
        }

        @Override
        protected void onPostExecute(PutDocumentResult result) {

            if ( (result == null) || (getActivity() == null) ) {
                showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
            }
            else {
                if ( result.getHttpStatus() == HttpStatus.SC_OK ) {
                    putDocument();
                }
                else {
                    showErrorDialog(result.getHttpStatus(), result.getExtendedStatus());
                }
            }
            detach();
        }

    }

    /**
     * Uploads several local files against one Document. Like UploadDocumentTask, it keeps every
     * local file on failure.
     */
    public static class UploadDocumentsTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>>
    extends AbstractPutDocumentTask<ActivityType> {

        Document myDocument;

        UploadDocumentsTask(ActivityType a, DocumentViewer<ActivityType> viewer, Document doc, String path) {
            super(a, viewer, doc, path);
            myDocument = doc;
        }

        @Override
        protected PutDocumentResult doInBackground(Void... args) {
            PutDocumentResult result=null;
            // paths are joined with a "[?]" separator
            String[] separated = myPath.split("\\[\\?\\]");
            for (String tmp : separated) {
                PutDocumentResult put = ValtaRenService.putDocument(myDocument, tmp);
                // the first failure is kept, so a later success does not hide it
                if (result == null || result.getHttpStatus() == HttpStatus.SC_OK)
                    result = put;
            }
            return result;
        }

        @Override
        public void putDocument() {
            Toast.makeText(this.getViewer().myActivity, R.string.doc_uploaded, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            this.getViewer().myActivity.setResult(REQUEST_UPLOAD_FALSE, intent);
            ((DocumentsActivity)getActivity()).refreshDocuments();
        }

        @Override
        protected void onPostExecute(PutDocumentResult result) {

            if ( (result == null) || (getActivity() == null) ) {
                showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
            }
            else {
                if ( result.getHttpStatus() == HttpStatus.SC_OK ) {
                    putDocument();
                }
                else {
                    showErrorDialog(result.getHttpStatus(), result.getExtendedStatus());
                }
            }
            detach();
        }

    }

    /**
     * path is either a private-storage name, from the get tasks, or a full path, for local
     * documents; it is recorded as the open document first. With an unknown MIME type, every other
     * app that takes an untyped VIEW of the file is offered. With a known type, the file must be
     * non-empty. A downloaded copy that no app opened is deleted.
     */
    private void openDocument (String name, String path) {
        boolean opened = false;

        myOpenDocumentPath = path;

        int index = myOpenDocumentPath.lastIndexOf('.');
        if (index > 0) {
            String extension = myOpenDocumentPath.substring(index + 1);
            String mimeType = getMimeType(extension);

            if (mimeType == null) {
                // create a chooser from all of the intents
                Intent myIntent = new Intent(Intent.ACTION_VIEW);

                // This branch always resolves the path as a name in the app's private storage.
                File file = myActivity.getFileStreamPath(myOpenDocumentPath);

                myIntent.setData(Uri.fromFile(file));
                final List<Intent> targetedOpenIntents = new ArrayList<Intent>();
                final List<ResolveInfo> resInfo = myActivity.getPackageManager().queryIntentActivities(myIntent, 0);
                for (ResolveInfo resolveInfo : resInfo) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    // leave this application itself out
                    if (!packageName.equals(myActivity.getApplicationContext().getPackageName())) {
                        Intent openintent = new Intent(Intent.ACTION_VIEW);
                        openintent.setPackage(packageName);
                        openintent.setData(Uri.fromFile(file));
                        targetedOpenIntents.add(openintent);
                    }
                }
                // The first collected intent becomes the chooser's main target and the rest go in
                // EXTRA_INITIAL_INTENTS, so each other app appears once and this app is left out.
                Intent chooserIntent = Intent.createChooser(targetedOpenIntents.remove(0), "Choose an application to open with:");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedOpenIntents.toArray(new Parcelable[] {}));

                // Launch intent chooser
                myActivity.startActivityForResult(chooserIntent, REQUEST_OPEN_FILE);
                opened = true;
            } else {
                try {
                    // Assigns the shared file field. A full path contains a separator, so
                    // getFileStreamPath throws and the path is used as given.
                    file = myActivity.getFileStreamPath(myOpenDocumentPath);
                }
                catch (IllegalArgumentException e) {
                    file = new File(myOpenDocumentPath);
                }

                if (GlobalUtilities.isDebugBuild())
                {
                    Log.d("ValtaRenService", "openDocument " + myOpenDocumentPath + " exists=" + file.exists() + " size=" + file.length());
                }
                // A missing file also has length 0, so it takes the "no data" branch too.
                if (file.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.fromFile(file);
                    intent.setDataAndType(uri, mimeType);

                    // create a chooser from all of the intent
                    final List<Intent> targetedOpenIntents = new ArrayList<Intent>();
                    final List<ResolveInfo> resInfo = myActivity.getPackageManager().queryIntentActivities(intent, 0);
                    for (ResolveInfo resolveInfo : resInfo) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        // leave this application itself out
                        if (!packageName.equals(myActivity.getApplicationContext().getPackageName())) {
                            Intent openintent = new Intent(Intent.ACTION_VIEW);
                            openintent.setDataAndType(uri, mimeType);
                            openintent.setPackage(packageName);
                            targetedOpenIntents.add(openintent);
                        }
                    }
                    Intent chooserIntent = Intent.createChooser(targetedOpenIntents.remove(0), "Choose an application to open with:");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedOpenIntents.toArray(new Parcelable[] {}));
                    try {
                        myActivity.startActivityForResult(chooserIntent, REQUEST_OPEN_FILE);
                        opened = true;
                    }
                    catch (ActivityNotFoundException e) {
                        String tmsg = "No application is available to view or edit  " + name;
                        Toast.makeText(myActivity, tmsg, Toast.LENGTH_SHORT).show();                      
                    }
                }
                else {
                    Toast.makeText(myActivity, "File " + name + " contains no data", Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
            String tmsg = "No application is available to view or edit  " + name;
            Toast.makeText(myActivity, tmsg, Toast.LENGTH_SHORT).show();
        }
        // Local files are never deleted here; only copies the get tasks downloaded are removed
        // when no app took them.
        if (!opened && !localFile) {
            deleteOpenDocument();
        }
    }

    /**
     * path is a folder, and the joined full path is recorded as the open document and stored in
     * the file field. With a known type, a non-empty file gets an ACTION_EDIT chooser plus the
     * size/date snapshot. With an unknown type, a VIEW chooser without a type is started, even for
     * an empty file. A downloaded copy that could not be launched is deleted.
     */
    private void openEditDocument (String name, String path) {
        boolean opened = false;

        myOpenDocumentPath = path + "/" + name;

        int index = myOpenDocumentPath.lastIndexOf('.');
        if (index > 0) {
            String extension = myOpenDocumentPath.substring(index + 1);
            String mimeType = getMimeType(extension);

            file = new File(myOpenDocumentPath);

            if (mimeType != null) {
                if (GlobalUtilities.isDebugBuild())
                {
                    Log.d("ValtaRenService", "openDocument " + myOpenDocumentPath + " exists=" + file.exists() + " size=" + file.length());
                }
                if (file.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    Uri uri = Uri.fromFile(file);
                    intent.setDataAndType(uri, mimeType);
                    Intent myintent = Intent.createChooser(intent, "Choose an application to edit with:");

                    try {
                        // editMode is set before the launch attempt, so it stays true even when
                        // ActivityNotFoundException is caught.
                        editMode = true;
                        // The snapshot is taken right before launch, so it reflects the file as
                        // downloaded, before any editor writes to it.
                        documentOldSize = String.valueOf(file.length());
                        documentOldDate = String.valueOf(file.lastModified());
                        myActivity.startActivityForResult(myintent, REQUEST_OPEN_FILE);
                        opened = true;
                    }
                    catch (ActivityNotFoundException e) {
                        String tmsg = "No application is available to view or edit  " + name;
                        Toast.makeText(myActivity, tmsg, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(myActivity, "File " + name + " contains no data", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);

                myIntent.setData(Uri.fromFile(file));
                Intent intent = Intent.createChooser(myIntent, "Choose an application to edit with:");
                myActivity.startActivityForResult(intent, REQUEST_OPEN_FILE);
                opened = true;
            }
        }
        else {
            String tmsg = "No application is available to view or edit  " + name;
            Toast.makeText(myActivity, tmsg, Toast.LENGTH_SHORT).show();
        }
        if (!opened && !localFile) {
            deleteOpenDocument();
        }

    }


    /**
     * The input and output URIs are the same file, and the output format is JPEG, so Aviary
     * rewrites the downloaded copy as JPEG. On failure the copy is deleted without checking
     * localFile; this method is reached only from GetAviaryEditDocumentTask, which has already set
     * localFile to false.
     */
    private void openAviaryEditDocument (String name, String path) {
        boolean opened = false;

        myOpenDocumentPath = path + "/" + name;
        file = new File(myOpenDocumentPath);

        if (GlobalUtilities.isDebugBuild())
        {
            Log.d("ValtaRenService", "openDocument " + myOpenDocumentPath + " exists=" + file.exists() + " size=" + file.length());
        }
        if (file.length() > 0) {
            Uri uri = Uri.fromFile(file);

            // Create a new Intent that will launch the Aviary.
            Intent newIntent = new Intent( myActivity , FeatherActivity.class);
            newIntent.setData(uri);
            newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
            newIntent.putExtra("output", uri);
            try {
                // Both flags and the snapshot are set before the launch attempt, so they remain
                // set if the launch throws.
                editMode = true;
                editModeAviary = true;
                documentOldSize = String.valueOf(file.length());
                documentOldDate = String.valueOf(file.lastModified());
                myActivity.startActivityForResult(newIntent, REQUEST_OPEN_FILE);
                opened = true;
            }
            catch (ActivityNotFoundException e) {
                String tmsg = "No application is available to view or edit  " + name;
                Toast.makeText(myActivity, tmsg, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(myActivity, "File " + name + " contains no data", Toast.LENGTH_SHORT).show();
        }

        if (!opened) {
            deleteOpenDocument();
        }

    }

    /**
     * Does nothing when no file is recorded. The path is cleared after the attempt whether or not
     * delete succeeded, so a second call is harmless.
     */
    void deleteOpenDocument() {
        if (myOpenDocumentPath != null){
            // a bare name is a file of the app's private storage, as openDocument reads it
            File file = new File(myOpenDocumentPath);
            if (!file.isAbsolute()) file = myActivity.getFileStreamPath(myOpenDocumentPath);
            // The boolean from delete is ignored, so a file that could not be removed is left
            // behind silently.
            file.delete();
            myOpenDocumentPath = null;
        }
    }
}
