/*
 * Builds the HTTP endpoint strings the client calls by appending a fixed path, and sometimes
 * encoded arguments, to the shared static BASE_URI at call time. BASE_URI starts with a built-in
 * default and is replaced by setBaseUri from a string resource. setBaseUri must therefore run
 * before any builder is used, and strings built earlier keep the old host. Many builders write
 * their result to the debug log when GlobalUtilities reports a debug build. getSearchUri also
 * reads ValtaRenService's recent flag to choose between a date-range query and a text query.
 */
package com.valtaren.primadeskclient;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class APIUtilities {
    private static final String LOG_TAG = "Valtaren APIUtilities";
    /**
     * Mutable state shared by every builder; since each path is appended without a leading slash,
     * any value put here must end in "/", as the default does.
     */
    static String BASE_URI = "https://www.cloudportal.example/";

    public static void setBaseUri(Context context)
    {
        // Reads the resource on each call, so calling it again after a resource change updates
        // every URI built afterwards.
        BASE_URI = context.getString(R.string.valtaren_uri);
    }

    public static String getPhotoAccountsUri() {
        String uri = BASE_URI + "valtaren/rs/content/photos";
        if (GlobalUtilities.isDebugBuild())
            Log.d(LOG_TAG, uri);
        return uri;
    }

    public static String getUserInfoUri() {
        String uri = BASE_URI + "valtaren/rs/api/admin/users/me/info";
        if (GlobalUtilities.isDebugBuild())
            Log.d(LOG_TAG, uri);
        return uri;
    }

    public static String getAlbumUri(String providerId) {
        String uri = BASE_URI + "valtaren/rs/content/photos/";
        // Plain Uri.encode escapes "/" too, so an id such as "a/b" becomes "a%2Fb" and stays a
        // single path segment.
        providerId = Uri.encode(providerId);
        uri += providerId;

        if (GlobalUtilities.isDebugBuild())
            Log.d(LOG_TAG, uri);
        return uri;
    }

    public static String getPhotosUri(String providerId, String album) {
        String uri = BASE_URI + "valtaren/rs/content/photos/";
        providerId = Uri.encode(providerId);
        album = Uri.encode(album);
        // Provider id and album are encoded separately, so the "/" added here is the only
        // unescaped separator between them.
        uri += providerId + "/" + album;

        if (GlobalUtilities.isDebugBuild())
            Log.d(LOG_TAG, uri);
        return uri;
    }

    public static String getPhotosDeleteUri() {
        // Same endpoint as getPhotosCopyUri, but this builder does not log it.
        String uri = BASE_URI + "valtaren/rs/photoTreeNode";
        return uri;
    }

    public static String getPlayOnlineUri() {
        // Ends inside the filePath query value; the caller appends the rest of the path, and
        // nothing here encodes it.
        String uri = BASE_URI + "valtaren/getStream.action?filePath=pd/";
        return uri;
    }

    public static String getPhotosCopyUri() {
        String uri = BASE_URI + "valtaren/rs/photoTreeNode";
        if (GlobalUtilities.isDebugBuild())
            Log.d(LOG_TAG, uri);
        return uri;
    }

    public static String getProvidersUri() {
        String uri = BASE_URI
                + "valtaren/rs/providerAccount/allProviders?includeSpace=true";
        if (GlobalUtilities.isDebugBuild())
            Log.d(LOG_TAG, uri);
        return uri;
    }

    public static String getPasswordRecoveryUri() {
        // Ends with "email=", so the caller must append the address and do any encoding itself.
        String uri = BASE_URI
                + "valtaren/rs/api/account/forgotPassword?email=";
        if (GlobalUtilities.isDebugBuild())
            Log.d(LOG_TAG, uri);
        return uri;
    }

    public static String getAccountProvidersUri() {
        String uri = BASE_URI
                + "valtaren/rs/providerAccount/allProviderAccounts?includeSpace=false";
        if (GlobalUtilities.isDebugBuild())
            Log.d(LOG_TAG, uri);
        return uri;
    }

    public static String getAddProviderUri() {
        String uri = BASE_URI + "valtaren/rs/addProviders";
        if (GlobalUtilities.isDebugBuild())
            Log.d(LOG_TAG, uri);
        return uri;
    }

    public static String getPhotosUploadUri() {
        String uri = BASE_URI + "valtaren/upload";
        if (GlobalUtilities.isDebugBuild())
            Log.d(LOG_TAG, uri);
        return uri;
    }

    public static String getRegisterUri() {
        String uri = BASE_URI + "valtaren/rs/api/admin/users/createx";
        if (GlobalUtilities.isDebugBuild())
            Log.d(LOG_TAG, uri);
        return uri;
    }

    public static String getProfileEditUri() {
        String uri = BASE_URI + "valtaren/rs/userSettings";
        if (GlobalUtilities.isDebugBuild())
            Log.d(LOG_TAG, uri);
        return uri;
    }

    // ================================================================================================
    // Gets the URI for the registered accounts of a user.
    static String getDocumentAccountsUri() {
        return BASE_URI + "valtaren/rs/api/content/me/docs";
    }

    // ================================================================================================
    /**
     * Gets the URI for the content at the given path.
     */
    static String getDocumentContentUri(String path) {
        // Passing "/" as allowed keeps a multi-level path segmented while other characters are
        // escaped, e.g. "me/docs/My File" becomes "me/docs/My%20File".
        String encodedPath = Uri.encode(path, "/");

        String uri = BASE_URI;
        uri += "valtaren/rs/api/content/";
        uri += encodedPath;
        return uri;
    }

    /**
     * Builds exactly the same string as getDocumentContentUri for the same path.
     */
    static String getDocumentsContentUri(String path) {
        String encodedPath = Uri.encode(path, "/"); // no need to encode the "/"

        String uri = BASE_URI;
        uri += "valtaren/rs/api/content/";
        uri += encodedPath;

        return uri;
    }

    static String getProviderRootContentUri(String accountId) {
        String uri = BASE_URI;
        uri += "valtaren/rs/api/content/me/docs/~/";
        // The account id is appended unencoded, so it must already be URL-safe.
        uri += accountId;
        return uri;
    }

    static String getProviderContentUri(String providerId) {
        String uri = BASE_URI;
        uri += "valtaren/rs/api/content/me/docs/";
        uri += providerId;
        return uri;
    }

    static String getSearchUri(String query, int filter) {
        // The query is encoded even in recent mode, where it is then left out of the URI.
        query = Uri.encode(query);
        // Recent? Use special query and default filter to get recent content
        String uri = BASE_URI;
        String filtered;

        // Media = 1
        // Email = 2
        // Document = 4
        // (default is All)=7
        switch (filter) {
            // Handles combined or unknown masks by testing each bit; filter 5 gives
            // "type=MEDIA;DOC;", and its trailing ";" becomes "&", giving "type=MEDIA;DOC&". A
            // value with none of the three bits, such as 0 or 8, falls back to all types.
            default:
                filtered = "type=";
                if ((filter & 1) != 0)
                    filtered += "MEDIA;";
                if ((filter & 2) != 0)
                    filtered += "EMAIL;";
                if ((filter & 4) != 0)
                    filtered += "DOC;";
                // check if any filters were added. if no filter, add all
                if (filtered.equals("type="))
                    filtered = "type=EMAIL;DOC;MEDIA&";
                else
                    filtered = filtered.substring(0, filtered.length() - 1)
                            + '&';
                break;
            case 1:
                filtered = "type=MEDIA&";
                break;
            case 2:
                filtered = "type=EMAIL&";
                break;
            case 4:
                filtered = "type=DOC&";
                break;
            case 7:
                filtered = "type=EMAIL;DOC;MEDIA&";
                break;
        }

        // In recent mode the text query is dropped, and the request covers the last month, capped
        // at 100 rows.
        if (ValtaRenService.getisRecentOn()) {
            GregorianCalendar currentTime = new GregorianCalendar();
            // ZONE_OFFSET is in milliseconds and excludes daylight saving; UTC+2 gives 7200000 /
            // 60000 = 120 minutes.
            int offset = (currentTime.get(Calendar.ZONE_OFFSET)) / (1000 * 60); // in
            // minutes

            uri += "valtaren/rs/api/content/me/search?";
            uri += filtered;
            uri += "fromDate=NOW-1MONTH&toDate=NOW&timeZoneOffset=" + offset
                    + "&rows=" + 100;

        } else {
            uri += "valtaren/rs/api/content/me/search?";
            uri += filtered;
            uri += "q=";
            uri += query;

        }
        return uri;
    }

    // Gets the metadata of a file.
    static String getDocumentMetadataUri(String fileId) {
        String uri = BASE_URI + "valtaren/rs/api/content/me/docs/" + fileId
                + "/metadata";
        return uri;
    }

    static String getDocumentDeleteUri() {
        String uri = BASE_URI + "valtaren/rs/api/content/me/docs/delete";
        return uri;
    }

    static String getDocumentCopyUri() {
        String uri = BASE_URI + "valtaren/rs/api/content/me/docs/copy";
        return uri;
    }

    // ================================================================================================
    // URI to create a share of a content.
    static String getShareUri() {
        String uri = BASE_URI + "valtaren/rs/api/share/me";
        return uri;
    }

    static String getShareViewUri(String shareId) {
        String uri = BASE_URI + "valtaren/viewshare.action?ref=" + shareId;

        return uri;
    }

    static String getPrivateCommentUri() {
        String uri = BASE_URI + "valtaren/rs/content/sendPrivateComment";
        return uri;
    }

    static String getRecentContentUri(int num) {

        GregorianCalendar currentTime = new GregorianCalendar();
        // Same minute offset as in getSearchUri; num sets the row count, and start=0 always
        // requests the first page.
        int offset = currentTime.get(Calendar.ZONE_OFFSET) / (1000 * 60);

        String uri = BASE_URI + "valtaren/rs/api/content/me/search"
                + "?type=DOC;EMAIL;MEDIA&fromDate=NOW-1MONTH&toDate=NOW&timeZoneOffset=" + offset
                + "&rows=" + num + "&textOnly&start=0";
        return uri;
    }

    static String getDocumentDownloadUrl(RecentContent item) {
        // Only the content id is encoded; the provider id and the slashes go into the path query
        // value as they are.
        String path = "pd/me/docs/" + item.getProviderId() + "/"
                + Uri.encode(item.getContentId());
        String url = BASE_URI + "valtaren/rs/docsTreeNode/download";
        url += "?path=" + path;
        return url;
    }

    // The last path segment is the e-mail date in milliseconds.
    static String getEmailUri(String providerId, String uid, Date date) {
        // The date must be non-null; its epoch milliseconds become the last path segment.
        long time = date.getTime();
        String uri = BASE_URI + "valtaren/rs/api/content/me/email/"
                + providerId + "/" + uid + "/" + time;
        return uri;
    }

    static String getDeleteProviderUri(Account account) {
        String uri = BASE_URI + "valtaren/rs/providerAccount";
        return uri;
    }

    public static String getCreateFolderUri(String path) {
        // Keeps "/" unescaped so that nested folder paths stay separate segments before
        // "/createFolder" is appended.
        path = Uri.encode(path, "/");

        String uri = BASE_URI
                + "valtaren/rs/api/content/" + path + "/createFolder";
        if (GlobalUtilities.isDebugBuild())
            Log.d(LOG_TAG, uri);

        return uri;
    }

    public static String getAnalyticsUri() {
        String uri = BASE_URI + "valtaren/rs/api/analytics/me/events";
        if (GlobalUtilities.isDebugBuild())
            Log.d(LOG_TAG, uri);

        return uri;
    }
}
