/*
 * Client layer for a remote content server that holds photo albums, documents, emails, search
 * results and shares, built on Apache HttpClient and org.json. Almost every operation takes a
 * fresh client from getHttpClient, hands it the session cookie store kept in UserMgr, usually adds
 * credential headers, and passes the response to a ResponseHandler that fills a subclass of
 * HttpResult; transport failures are turned into the negative codes defined in HttpResult. The
 * cookie store is written back only after a successful photo account fetch, so that call sets up
 * the session that later calls send. Server paths carry a leading "pd/" which is cut off when
 * results are read and added again when requests are built. Shared state is static (cached photo
 * and document account lists, the recent flag) or lives on the singleton (photos and documents
 * selected for copy and move), and background AsyncTask wrappers near the end run some of these
 * calls off the UI thread.
 */
package com.valtaren.primadeskclient;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValtaRenService implements PhotoServiceInterface{

	static final String LOG_TAG = "ValtaRenService";
	/**
	 * Header names under which addUserCredentialsToRequest sends the user name and the Base64
	 * password, and addFacebookCredentialsToRequest sends the token.
	 */
	private final static String PRIMADESKUSER = "primadeskuser";
	private final static String PRIMADESKPASSWORD2 = "primadeskpassword2";
	private final static String FBTOKEN = "fbtoken";
	/**
	 * Static, so every caller in the process sees the same value through getisRecentOn and
	 * setisRecentOn.
	 */
	private static boolean isRecentOn = false;

	// Column indexes of a search result item
	public static final int kProviderIdAndId = 0;
	/**
	 * Positions inside each inner array of a search response, read by ContentSearchListResult;
	 * position 0 holds "accountId.fileId", which is split at the first dot.
	 */
	public static final int kProviderUniqueId = 1;
	public static final int kAccountName = 2;
	public static final int kResultType = 3;
	public static final int kDescription = 4;
	public static final int kDate = 5;
	public static final int kThumbnailUrl = 6;
	public static final int kActualImageUrl = 7;
	public static final int kAccessUrl = 8;
	public static final int kDetails = 9;
	public static final int kEmailBody = 10;
	public static final int kTag = 11;

	// cached photo and document and account lists
	private static List<Account> myPhotoAccountList = new ArrayList<Account>();
	/**
	 * Static caches filled by callers through the setters below; hasPhotoAccounts,
	 * hasDocumentAccounts and the find methods read them, and logout empties them in place.
	 */
	private static List<Account> myDocumentAccountsList = new ArrayList<Account>();

	public static boolean getisRecentOn() {
		return isRecentOn;		
	}
	public static void setisRecentOn(boolean isrecent) {
		isRecentOn = isrecent;
	}
	
	/**
	 * Returns the cached list itself and not a copy, so clear() in logout and any edits a caller
	 * makes act directly on the cache.
	 */
	public static List<Account> getPhotoAccountList() {
		return myPhotoAccountList;
	}

	/**
	 * Swaps the reference, so a list a caller fetched earlier keeps its old contents and no longer
	 * tracks the cache.
	 */
	public static void setPhotoAccountList(List<Account> accounts) {
		myPhotoAccountList = accounts;
	}

	public static List<Account> getDocumentAccountsList() {
		return myDocumentAccountsList;
	}

	public static void setDocumentAccountsList(List<Account> accounts) {
		myDocumentAccountsList = accounts;
	}
	/**
	 * The lists are cleared in place rather than replaced, so references handed out earlier become
	 * empty too.
	 */
	void logout() {
		// Clear cached account lists and selection
		getPhotoAccountList().clear();
		getDocumentAccountsList().clear();
		mySelectedDocuments = null;
	}

	/*****************************************************************
	 * Photo/Copy/Delete operations API
	 *****************************************************************/

	/**
	 * Default Constructor - Private
	 */
	private ValtaRenService() {}

	/**
	 * Created eagerly when the class loads; with the private constructor and clone throwing, this
	 * is the only instance, and it holds the selection lists used for copy and move.
	 */
	static final private ValtaRenService sInstance = new ValtaRenService();

	/**
	 * Get ValtaRenService Instance
	 *
	 * @return This
	 */
	public static ValtaRenService getInstance() {
		return(sInstance);
	}

	/**
	 * Clone - Not Supported.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Throwing here stops a second instance from being made by cloning the singleton.
		throw new CloneNotSupportedException();
	}

	/**
	 * The store lives in UserMgr because each call builds a new client, so cookies survive only by
	 * being handed to every client.
	 */
	private static CookieStore getCookieStore(){

		return UserMgr.getInstance().getCookieStore();
	}

	/**
	 * Only getPhotoAccountList calls this, and only after a 200 response.
	 */
	private static void setCookieStore(CookieStore cookieStore){

		UserMgr.getInstance().setCookieStore(cookieStore);
	}
	/**
	 * A new client is built for every request, so nothing is pooled between calls. In a release
	 * build the default client is used; otherwise a scheme registry is set up with https on port
	 * 443 through the default SSLSocketFactory and http on port 80, and wrapped in a
	 * SingleClientConnManager that shares the parameters of a throwaway client.
	 */
	private static DefaultHttpClient getHttpClient() {

		DefaultHttpClient httpClient = null;
		if (GlobalUtilities.isReleaseBuild())
		{
			httpClient = new DefaultHttpClient();
		}
		else
		{
			DefaultHttpClient defaultHttpClient = 
					new DefaultHttpClient();
			SchemeRegistry registry = new SchemeRegistry();
			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			registry.register(new Scheme("https", socketFactory, 443));
			registry.register(new 
					Scheme("http", PlainSocketFactory.getSocketFactory(), 
							80));
			// A SingleClientConnManager holds one connection at a time, which fits because each
			// client here serves one request or, in getUserInfoFromServer, two requests in a row.
			SingleClientConnManager mgr = new SingleClientConnManager(
					defaultHttpClient.getParams(), registry);
			httpClient = new DefaultHttpClient(mgr, defaultHttpClient.getParams());

		}
		return(httpClient);
	}

	@Override
	public List<Album> getAlbums(Context context, String accountId) {
		List<Album> albumList = new ArrayList<Album>();
		String uri = APIUtilities.getAlbumUri(accountId);
		HttpGet get_request = new HttpGet(uri);
		DefaultHttpClient httpClient = getHttpClient();
		HttpResponse response = null;
		BasicHttpContext localContext = new BasicHttpContext();

		try
		{
			httpClient.setCookieStore(getCookieStore());
			response = httpClient.execute(get_request, localContext);
			// Reads the whole body into memory as UTF-8 before parsing.
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			JSONArray jsonArray = new JSONArray(result);
			JSONObject obj = null;
			for (int i = 0; i < jsonArray.length(); i++)
			{   
				obj = jsonArray.getJSONObject(i);
				Album album = new Album();
				album.setAlbumId(obj.getString("albumId"));
				album.setalbumName(obj.getString("albumName"));
				album.setThumbnailImageURL(obj.getString("thumbnail"));
				//  Skip the leading "pd/" of the path
				String path = obj.getString("path");
				path = path.substring(3);
				album.setValtaRenPath(path);
				albumList.add(album);

				// Each album is logged at info level with its raw path, including the "pd/"
				// prefix.
				Log.i(LOG_TAG, "Album Name :" + obj.getString("albumName"));
				Log.i(LOG_TAG, "thumbnail :" + obj.getString("thumbnail"));
				Log.i(LOG_TAG, "Album Id :" + obj.getString("albumId"));
				Log.i(LOG_TAG, "Path :" + obj.getString("path"));

			}

		}
		catch (ClientProtocolException e) {

			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return(albumList);
	}

	private String lastError;

	public  String getLastError() {

		return lastError;
	}

	/**
	 * Creates a folder either on local storage or on the server, chosen by AccountType, which must
	 * not be null. For "SDCARD", parent is a filesystem path and mkdirs also creates missing
	 * intermediate directories; the status is 200 whenever the folder is a directory afterwards,
	 * so a folder that already existed also counts as success, and ERROR_IO otherwise. For any
	 * other type, a JSON body with folderName and privacy is POSTed to a URI built from parent,
	 * and the response becomes a CreateFolderResult through JSONResult.
	 */
	static CreateFolderResult CreateFolder(String foldername, String priv, String parent, String AccountType) {
		CreateFolderResult result = new CreateFolderResult();

		if (GlobalUtilities.isDebugBuild()) {
			Log.w(LOG_TAG, "Create folder result =" + parent + " " + foldername + "AT = " + AccountType );
		}

		// Create the folder in local storage

		if(AccountType.equals("SDCARD"))
		{
			File dir  = new File(parent);
			File subdir = new File(dir, foldername);

			subdir.setReadable(true);
			subdir.setWritable(true);

			subdir.mkdirs();
			// Mark success locally where the folder now stands
			result.setHttpStatus(subdir.isDirectory() ? 200 : HttpResult.ERROR_IO);
		}

		else
		{

			String uri = APIUtilities.getCreateFolderUri(parent);
			HttpPost request = new HttpPost(uri);
			DefaultHttpClient httpClient = getHttpClient();
			BasicHttpContext localContext = new BasicHttpContext();
			// Populate Postdata with params for createFolder API
			JSONObject postData = new JSONObject();

			try {
				postData.put("folderName", foldername);
				postData.put("privacy", priv);


			} catch (JSONException e) {
				e.printStackTrace();

				// A body that cannot be built returns status 0, which is ERROR_UNKNOWN, without
				// any network call.
				result = new CreateFolderResult(0);
				return(result);
			}

			try {
				request.addHeader("Content-Type", "application/json");
				StringEntity entity = new StringEntity(postData.toString(), HTTP.UTF_8);
				entity.setContentType("application/json");
				request.setEntity(entity); 

				httpClient.setCookieStore(getCookieStore());
				// The handler builds a new result that replaces the one above, so the catch blocks
				// below only ever touch the original empty result.
				result = httpClient.execute(request, new CreateFolderResponseHandler(), localContext);
			} catch (ClientProtocolException e) {
				e.printStackTrace();                     
				// setErrorStatus(int) changes only the code, while setHttpStatus in the IO branch
				// below also writes the extended text "HTTP status -2".
				result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
			} catch (IOException e) {
				e.printStackTrace();                     
				result.setHttpStatus(HttpResult.ERROR_IO);
			}
		}
		return(result);
	}

	/**
	 * Registers a new account. Unlike most calls here, no cookie store and no credential headers
	 * are attached. The password is sent as both password and confirmPassword, and the two
	 * own-question fields are always empty strings. On a non-200 response, RegisterUserResult
	 * keeps the raw response body as the registration error.
	 */
	static RegisterUserResult registerUser(String firstName, String lastName, String email, String password, 
			String hintQuestion1, String hintAnswer1, String hintQuestion2, String hintAnswer2,String  timeZone) {
		RegisterUserResult result = new RegisterUserResult();

		String uri = APIUtilities.getRegisterUri();
		HttpPost request = new HttpPost(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("firstName", firstName);
			jsonObj.put("lastName", lastName);
			jsonObj.put("password", password);
			jsonObj.put("confirmPassword", password);
			jsonObj.put("email", email);
			jsonObj.put("primaryHintQuestion", hintQuestion1);
			jsonObj.put("primaryHintQuestionAnswer", hintAnswer1);
			jsonObj.put("secondaryHintQuestion", hintQuestion2);
			jsonObj.put("secondaryHintQuestionAnswer", hintAnswer2);
			jsonObj.put("primaryOwnQuestion", "");
			jsonObj.put("secondaryOwnQuestion", "");
			jsonObj.put("timeZone", timeZone);

		} catch (JSONException e) {
			e.printStackTrace();
			// JSON assembly failure returns status 0 without sending anything.
			result = new RegisterUserResult(0);
			return(result);

		}
		try {
			request.addHeader("Content-Type", "application/json");
			StringEntity entity = new StringEntity(jsonObj.toString(), HTTP.UTF_8);
			entity.setContentType("application/json");
			request.setEntity(entity); 
			result = httpClient.execute(request, new RegisterUserResponseHandler(), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();            
			result.setHttpStatus(HttpResult.ERROR_IO);
		}
		return(result);
	}


	/**
	 * Updates the profile of the signed-in user: the fields are nested under
	 * "userSettingsInfoData" and sent with credential headers and the session cookie, unlike
	 * registerUser. The response goes through the same RegisterUserResponseHandler, so a non-200
	 * body ends up in getRegistrationError.
	 */
	static RegisterUserResult editUser(String firstName, String lastName, String email, String password, 
			String hintQuestion1, String hintAnswer1, String hintQuestion2, String hintAnswer2,String  timeZone) {
		RegisterUserResult result = new RegisterUserResult();

		String uri = APIUtilities.getProfileEditUri();
		HttpPost request = new HttpPost(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		JSONObject jsonObj = new JSONObject();
		JSONObject userJsonObj = new JSONObject();
		try {
			userJsonObj.put("firstName", firstName);
			userJsonObj.put("lastName", lastName);
			userJsonObj.put("password", password);
			userJsonObj.put("confirmPassword", password);
			userJsonObj.put("email", email);
			userJsonObj.put("primaryHintQuestion", hintQuestion1);
			userJsonObj.put("primaryHintQuestionAnswer", hintAnswer1);
			userJsonObj.put("timeZone", timeZone);
			jsonObj.put("userSettingsInfoData", userJsonObj);

		} catch (JSONException e) {
			e.printStackTrace();
			result = new RegisterUserResult(0);
			return(result);
		}
		addCredentialsToRequest(request);
		try {
			// Send the session cookie
			httpClient.setCookieStore(getCookieStore());

			request.addHeader("Content-Type", "application/json");
			StringEntity entity = new StringEntity(jsonObj.toString(), HTTP.UTF_8);
			entity.setContentType("application/json");
			request.setEntity(entity); 
			result = httpClient.execute(request, new RegisterUserResponseHandler(), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();            
			result.setHttpStatus(HttpResult.ERROR_IO);
		}
		return(result);
	}

	/**
	 * Renames a provider account with a PUT to the add-provider URI, always with enableSearch and
	 * saveOnly set to true. Returns the raw HttpResponse, or null if the JSON cannot be built or
	 * the request throws, so callers must check for null before reading the status or entity.
	 */
	static HttpResponse editAccount(String id, String name) {
		HttpResponse result = null;
		String uri = APIUtilities.getAddProviderUri();
		HttpPut request = new HttpPut(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		JSONObject jsonObj = new JSONObject();
		JSONObject accountJsonObj = new JSONObject();
		try {
			accountJsonObj.put("id", id);
			accountJsonObj.put("displayName", name);
			accountJsonObj.put("enableSearch", true);
			accountJsonObj.put("saveOnly", true);
			jsonObj.put("providerAccountInfoData", accountJsonObj);

		} catch (JSONException e) {
			e.printStackTrace();
			return(null);
		}
		addCredentialsToRequest(request);
		try {
			// Send the session cookie
			httpClient.setCookieStore(getCookieStore());
			request.addHeader("Content-Type", "application/json");
			StringEntity entity = new StringEntity(jsonObj.toString(), HTTP.UTF_8);
			entity.setContentType("application/json");
			request.setEntity(entity); 

			result = httpClient.execute(request);
		} catch (ClientProtocolException e) {
			e.printStackTrace();            
		} catch (IOException e) {
			e.printStackTrace();            
		}
		return(result);
	}


	@Override
	public ArrayList<Photo> getPhotos(Context context, String accountId, String albumId) {
		ArrayList<Photo> photoList = new ArrayList<Photo>();
		String uri = APIUtilities.getPhotosUri(accountId, albumId);
		DefaultHttpClient httpClient = getHttpClient();

		HttpResponse response = null;
		BasicHttpContext localContext = new BasicHttpContext();

		HttpGet get_request = new HttpGet(uri);

		try
		{
			httpClient.setCookieStore(getCookieStore());
			response = httpClient.execute(get_request, localContext);
			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			JSONArray jsonArray = new JSONArray(result);
			JSONObject obj = null;
			for (int i = 0; i < jsonArray.length(); i++)
			{   
				obj = jsonArray.getJSONObject(i);
				Photo photo = new Photo();
				photo.setDisplayText(obj.getString("photoName"));
				photo.setThumbnailURL(obj.getString("thumbnail"));
				photo.setPhotoURL(obj.getString("photoURL"));
				photo.setProviderId(accountId);
				photo.setAlbumId(albumId);
				photo.setContentId(obj.getString("albumId"));//use photoAlbumid here, instead of albumId

				//  Skip the leading "pd/" of the path
				String path = obj.getString("path");
				path = path.substring(3);
				photo.setValtaRenPath(path);
				photoList.add(photo);

				Log.i(LOG_TAG, "photo Name :" + obj.getString("photoName"));
				Log.i(LOG_TAG, "thumbnail :" + obj.getString("thumbnail"));
				Log.i(LOG_TAG, "path :" + obj.getString("path"));


			}

		}
		catch (ClientProtocolException e) {

			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return(photoList);
	}


	/**
	 * Builds a UserInfo from two GETs on the same client and context: the user info URI gives
	 * email and first name, and the profile edit URI gives last name, hint question, password and
	 * hint answer. Returns null on a 401 at either step, on any other non-200 status, and on any
	 * exception, since Throwable is caught. The first body is read to the end before the second
	 * request is sent on the same client.
	 */
	static UserInfo getUserInfoFromServer() {
		try 
		{
			String uri = APIUtilities.getUserInfoUri();
			HttpGet get_request = new HttpGet(uri);
			UserInfo info;
			JSONObject userObj;
			String result;
			HttpGet get_user = new HttpGet(APIUtilities.getProfileEditUri());
			DefaultHttpClient httpClient = getHttpClient();
			HttpResponse response = null;
			BasicHttpContext localContext = new BasicHttpContext();
			httpClient.setCookieStore(getCookieStore());
			response = httpClient.execute(get_request, localContext);
			int status = response.getStatusLine().getStatusCode();
			// Cache is no more valid, login again
			if (status == 401)
				return null;
			// Success
			if (status == 200) {
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
				userObj = new JSONObject(result);
				userObj = userObj.getJSONObject("userInfo");
				info = new UserInfo();
				info.setEmail(userObj.getString("email"));
				info.setFirstName(userObj.getString("firstName"));
				response = httpClient.execute(get_user, localContext);
				status = response.getStatusLine().getStatusCode();
				// Cache is no more valid, login again
				if (status == 401) return null;
				if (status == 200) {
					result = EntityUtils.toString(response.getEntity(), "UTF-8");
					userObj = new JSONObject(result);
					userObj = userObj.getJSONObject("data");
					info.setLastName(userObj.optString("lastName"));
					info.setHintQuestion(userObj.optString("primaryHintQuestion"));
					info.setPasswordNotChange(userObj.optString("password"));
					info.setHintQuestionAnswerNotChange(userObj.optString("primaryHintQuestionAnswer"));
					return(info);
				}    
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Throwable e) 
		{
			// Ignore an invalid user info object
			e.printStackTrace();
		}
		return(null);
	}

	/**
	 * Indicate whether there are any non-album, non-backup accounts for documents.
	 * @return
	 */
	static boolean hasDocumentAccounts() {
		// More than three cached document accounts always count as true without checking ids. With
		// three or fewer, the result is true only if some account has a unique id outside 133,
		// 136, 1, 0 and 155. For example, unique ids [1, 133] give false, [1, 42] give true, and
		// an empty list gives false.
		boolean hasAccounts = true;
		List<Account> acList = getDocumentAccountsList();
		if (acList.size() <= 3)  // only built-in accounts may be present
		{
			for (Account account: getDocumentAccountsList()) {
				int uniqueId = account.getProviderUniqueId();
				if (uniqueId == 133) continue;
				if (uniqueId == 136) continue;
				if (uniqueId == 1) continue;
				if (uniqueId == 0) continue;
				if (uniqueId == 155) continue;
				return(hasAccounts);
			}
			hasAccounts = false;
		}
		return(hasAccounts);
	}

	/**
	 * Indicate whether there are any remote accounts for photos.
	 * @return
	 */
	static boolean hasPhotoAccounts() {
		// True as soon as any cached photo account has a unique id other than 1; an empty list, or
		// one holding only the entry made by addLocalAccount with unique id 1, gives false.
		boolean hasAccounts = true;
		for (Account account: getPhotoAccountList()) {
			int uniqueId = account.getProviderUniqueId();
			if (uniqueId != 1) return(hasAccounts);
		}
		hasAccounts = false;
		return(hasAccounts);
	}

	/**
	 * Appends one entry for external storage, but only when storage is mounted read-write or
	 * read-only. Quota and used space are set only when the total is positive, and used is total
	 * minus free; for example, a total of 16,000,000,000 bytes with 6,000,000,000 free records
	 * 10,000,000,000 used. The entry gets provider id and unique id "1", which hasPhotoAccounts
	 * ignores.
	 */
	private static void addLocalAccount(List<Account> accounts) {
		//Adding SDcard Accounts to Documents
		String mediastatus = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(mediastatus) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediastatus) ) {  
			//account list
			Account account = new Account();
			String accountPath= Environment.getExternalStorageDirectory().getAbsolutePath();
			long freespace = new File(accountPath).getFreeSpace();
			long totalspace = new File(accountPath).getTotalSpace();
			long usablespace = new File(accountPath).getUsableSpace();

			long usedspace = totalspace - freespace;

			if(totalspace > 0)
			{
				account.setspaceQuota(totalspace);
				account.setspaceUsed(usedspace);
			}

			account.setProviderId(Integer.toString(1));
			account.setProviderUniqueId(Integer.toString(1));
			account.setName("SDCard");
			account.setType("SDCard");

			accounts.add(account);
		}
	}


	/**
	 * The token goes in a single header; no user name or password is sent with it.
	 */
	private static void addFacebookCredentialsToRequest(HttpRequestBase request, String token) {
		request.addHeader(FBTOKEN, token);
	}


	/**
	 * Sends the user name as given and the password as Base64 of its UTF-8 bytes. If UTF-8
	 * encoding throws, only the user name header is added. The password must not be null.
	 */
	private static void addUserCredentialsToRequest(HttpRequestBase request, String username, String password) {
		request.addHeader(PRIMADESKUSER, username);
		try {
			// encode byte[] to string
			String base64pw = Base64.encodeToString(password.getBytes("UTF8"), Base64.DEFAULT).trim();
			request.addHeader(PRIMADESKPASSWORD2, base64pw);
		} catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
	}

	/**
	 * Same choice as the one-argument version, but it uses the Credentials passed in instead of
	 * those held by UserMgr; cr must not be null.
	 */
	private static void addCredentialsToRequest(HttpRequestBase request, Credentials cr) {
		if (cr.isFacebook()){
			String token = cr.getFacebook().getAccessToken();
			addFacebookCredentialsToRequest(request, token);
		} else {
			String username = cr.getUserName();
			String password = cr.getPassword();

			addUserCredentialsToRequest(request, username, password);
		}
	}

	/**
	 * When UserMgr holds no credentials, no header is added and the request depends only on the
	 * session cookie.
	 */
	private static void addCredentialsToRequest(HttpRequestBase request) {
		Credentials cr = UserMgr.getInstance().getCredentials();
		if (cr != null){
			if (cr.isFacebook()){
				String token = cr.getFacebook().getAccessToken();
				addFacebookCredentialsToRequest(request, token);
			} else {
				String username = cr.getUserName();
				String password = cr.getPassword();
				addUserCredentialsToRequest(request, username, password);
			}
		}
	}




	/**
	 * Download a document into the given stream
	 * @return
	 */
	static DocumentResult getDocument(Document document, FileOutputStream fos) {
		DocumentResult result = new DocumentResult();


		String uri = APIUtilities.getDocumentContentUri(document.getValtaRenPath());
		HttpGet request = new HttpGet(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		addCredentialsToRequest(request);
		try {
			httpClient.setCookieStore(getCookieStore());
			result = httpClient.execute(request, new DocumentResponseHandler(fos), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();            
			result.setHttpStatus(HttpResult.ERROR_IO);
		}
		return(result);
	}

	/**
	 * Same download flow as the Document version, but the URL comes from
	 * APIUtilities.getDocumentDownloadUrl for a recent-content item, and fos is closed under the
	 * same conditions.
	 */
	static DocumentResult getDocument(RecentContent content, FileOutputStream fos) {
		DocumentResult result = new DocumentResult();

		String uri = APIUtilities.getDocumentDownloadUrl(content);
		HttpGet request = new HttpGet(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		addCredentialsToRequest(request);
		try {
			httpClient.setCookieStore(getCookieStore());
			result = httpClient.execute(request, new DocumentResponseHandler(fos), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();            
			result.setHttpStatus(HttpResult.ERROR_IO);
		}
		return(result);
	}

	/**
	 * Upload a document
	 * @return
	 */
	static PutDocumentResult putDocument(Document document, String fromPath) {
		PutDocumentResult result = new PutDocumentResult();

		HttpPost request = new HttpPost(APIUtilities.getPhotosUploadUri());

		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		addCredentialsToRequest(request);
		try {
			httpClient.setCookieStore(getCookieStore());
			File f = new File(fromPath);
			MultipartEntity reqEntity = new MultipartEntity();

			String path = document.getPath();
			// Prefix the path with pd/; folders also get a trailing "/"
			if (document.isFolder())
				path = "pd" + "/" + path + "/";
			else
			{
				path = path.replace(document.getContentId(), "");
				path = "pd" + "/" + path;
			}


			reqEntity.addPart("path", new StringBody(path));
			reqEntity.addPart("UploadedFile", new FileBody(f));
			request.setEntity(reqEntity);

			result = httpClient.execute(request, new PutDocumentResponseHandler(), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_IO);
		}
		return(result);
	}


	/**
	 * Get the document account list
	 * @return
	 */
	static DocumentAccountListResult getDocumentAccountList() {
		DocumentAccountListResult result = new DocumentAccountListResult();

		String uri = APIUtilities.getDocumentAccountsUri();
		HttpGet request = new HttpGet(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		addCredentialsToRequest(request);
		try {
			httpClient.setCookieStore(getCookieStore());
			result = httpClient.execute(request, new DocumentAccountListResponseHandler(), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();            
			result.setHttpStatus(HttpResult.ERROR_IO);
		}
		return(result);
	}

	/**
	 * Get the photo account list
	 * @return
	 */
	static PhotoAccountListResult getPhotoAccountList(Credentials cr) {
		PhotoAccountListResult result = new PhotoAccountListResult();

		String uri = APIUtilities.getPhotoAccountsUri();
		HttpGet request = new HttpGet(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();

		//for authentication 
		if (cr == null)
			addCredentialsToRequest(request);
		else
			addCredentialsToRequest(request, cr);
		try {
			httpClient.setCookieStore(getCookieStore());
			result = httpClient.execute(request, new PhotoAccountListResponseHandler(), localContext);
			// Saving only on 200 keeps the previous store after a failed attempt. If UserMgr held
			// no store, the client creates one when asked for it, so the first successful call
			// stores a new store.
			if (result.getHttpStatus() == 200)
				setCookieStore(httpClient.getCookieStore());   // save cookie  to Singleton UserMgr 
		} catch (ClientProtocolException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();            
			result.setHttpStatus(HttpResult.ERROR_IO);
		}
		return(result);
	}

	/**
	 * Get the account list
	 * @return
	 */
	static AccountListResult getAccountList() {
		AccountListResult result = new AccountListResult();

		String uri = APIUtilities.getAccountProvidersUri();
		HttpGet request = new HttpGet(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		addCredentialsToRequest(request);
		try {
			httpClient.setCookieStore(getCookieStore());
			result = httpClient.execute(request, new AccountListResponseHandler(), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();            
			result.setHttpStatus(HttpResult.ERROR_IO);
		}
		return(result);
	}

	/**
	 * Sends a GET to the given URL with credentials and cookies, and reads "redirectUrl" from a
	 * JSON body whose "success" is true. Transport failures return a new result carrying only the
	 * negative code.
	 */
	static GetOAuthRedirectUrlResult getOAuthRedirectUrl(String redirectUrl) {
		HttpGet request = new HttpGet(redirectUrl);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		addCredentialsToRequest(request);
		GetOAuthRedirectUrlResult result;
		try {
			httpClient.setCookieStore(getCookieStore());
			result = httpClient.execute(request, new GetOAuthRedirectUrlResponseHandler(), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = new GetOAuthRedirectUrlResult(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();
			result = new GetOAuthRedirectUrlResult(HttpResult.ERROR_IO);
		}
		return(result);		
	}

	/*	 Handle the oauth call back URL by calling it once.
	 * 
	 */
	static HttpResult handleOAuthCallback(String url)
	{
		HttpGet request = new HttpGet(url);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		addCredentialsToRequest(request);
		HttpResult result;
		try {
			httpClient.setCookieStore(getCookieStore());
			HttpResponse response = httpClient.execute(request, localContext);
			result = new HttpResult(response.getStatusLine().getStatusCode());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = new HttpResult(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();
			result = new HttpResult(HttpResult.ERROR_IO);
		}
		return(result);
	}

	/**
	 * Get the documents at a given path
	 * @return
	 */
	static DocumentListResult getDocuments(String folderOrProviderPath) {
		DocumentListResult result = new DocumentListResult();

		String uri = APIUtilities.getDocumentsContentUri(folderOrProviderPath);
		HttpGet request = new HttpGet(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		addCredentialsToRequest(request);
		try {
			httpClient.setCookieStore(getCookieStore());
			result = httpClient.execute(request, new DocumentListResponseHandler(), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();            
			result.setHttpStatus(HttpResult.ERROR_IO);
		}
		return(result);
	}

	/**
	 * Strips tags with a non-greedy match from "<" to the next ">", so "<b>Hi</b> there" becomes
	 * "Hi there", while an unmatched "a < b" is left as is. A null input throws inside the try and
	 * returns "".
	 */
	private static String flattenHtml(String htmlString)
	{
		String result="";

		try
		{
			result = htmlString.replaceAll("\\<.*?\\>", "");

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Get the contents related to query string
	 * @return
	 */
	static ContentSearchListResult searchContent(String query, int type) {
		ContentSearchListResult result = new ContentSearchListResult();

		String uri = APIUtilities.getSearchUri(query, type);
		HttpGet request = new HttpGet(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		addCredentialsToRequest(request);
		try {
			httpClient.setCookieStore(getCookieStore());
			result = httpClient.execute(request, new ContentSearchListResponseHandler(), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();
			result.setHttpStatus(HttpResult.ERROR_IO);
		}
		return(result);
	}



	/**
	 * Delete documents from a folder
	 * @return
	 */
	static DocumentsDeleteResult deleteDocuments(List<Document> documents) {
		DocumentsDeleteResult result = new DocumentsDeleteResult();

		JSONObject json = new JSONObject();
		try {
			JSONArray jsonArray = new JSONArray();
			for (Document document : documents) {
				JSONObject docObj = new JSONObject();
				docObj.put("sourceUrl", "pd" + "/" + document.getValtaRenPath());
				jsonArray.put(docObj);
			}
			json.put("nodes", jsonArray);

			String uri = APIUtilities.getDocumentDeleteUri();
			HttpPost request = new HttpPost(uri);
			DefaultHttpClient httpClient = getHttpClient();
			BasicHttpContext localContext = new BasicHttpContext();
			StringEntity entity = new StringEntity(json.toString(), HTTP.UTF_8);
			addCredentialsToRequest(request);

			httpClient.setCookieStore(getCookieStore()); //credentials here are for Cookie
			request.addHeader("Content-Type", "application/json");
			entity.setContentType("application/json");
			request.setEntity(entity);
			result = httpClient.execute(request, new DocumentsDeleteResponseHandler(), localContext);

		} catch (ClientProtocolException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_IO);
		} catch (JSONException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_JSON);
		}
		return(result);
	}

	/**
	 * Creates a share for a mix of Document and Photo items in one POST. Documents send name,
	 * "pd/" path and type "docs"; photos also send their download and thumbnail URLs with type
	 * "photo"; any other object adds an empty JSON object to "items". ShareResult reads the new
	 * share id from the response.
	 */
	static ShareResult shareContents(List<Object> objectsToShare, String to, 
			String expirationDays, String password, boolean notifyDownload, String comments) {
		ShareResult result = new ShareResult();
		JSONObject json = new JSONObject();

		String uri = APIUtilities.getShareUri();
		HttpPost request = new HttpPost(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		addCredentialsToRequest(request);
		try {
			json.put("expirationDays", expirationDays);
			json.put("password", password);
			json.put("notifyDownload", notifyDownload);
			json.put("permissions", new JSONArray());
			json.put("attachments", "");
			json.put("to", to);
			json.put("comment", comments);
			JSONArray itemsArray = new JSONArray();
			for (Object obj : objectsToShare) {
				JSONObject item = new JSONObject();
				if (obj instanceof Document) {
					Document document = (Document)obj;
					item.put("name", document.getName());
					item.put("path", "pd/" + document.getValtaRenPath());
					item.put("type", "docs");
				} else if (obj instanceof Photo) {
					Photo photo = (Photo)obj;
					item.put("name", photo.getDisplayText());
					item.put("path", "pd" + "/" + photo.getValtaRenPath());
					item.put("downloadUrl", photo.getPhotoURL());
					item.put("thumbnailUrl", photo.getThumbnailURL());
					item.put("type", "photo");
				}
				itemsArray.put(item);
			}

			json.put("items",itemsArray);

			StringEntity entity = new StringEntity(json.toString(), HTTP.UTF_8);


			httpClient.setCookieStore(getCookieStore());
			request.addHeader("Content-Type", "application/json");
			entity.setContentType("application/json");
			request.setEntity(entity);
			result = httpClient.execute(request, new ShareResponseHandler(), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_IO);
		} catch (JSONException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_JSON);
		}
		return(result);
	}

	/**
	 * Copy documents from source folder to destination folder
	 * @return
	 */
	static DocumentsCopyResult copyDocuments(List<Document> documents, String toFolder) {
		DocumentsCopyResult result = new DocumentsCopyResult();
		JSONObject json = new JSONObject();

		String uri = APIUtilities.getDocumentCopyUri();
		HttpPost request = new HttpPost(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		addCredentialsToRequest(request);
		try {
			JSONArray pathsArray = new JSONArray();
			for (Document document : documents) {
				JSONObject jsonfile = new JSONObject();
				String fullpath = document.getValtaRenPath();
				String folderpath = fullpath.substring(0, fullpath.lastIndexOf('/') + 1);
				if (GlobalUtilities.isDebugBuild()) 
				{
					Log.d(LOG_TAG, "Folder found Fullpath = " + fullpath);
					Log.d(LOG_TAG, "Folder name = " +document.getName());
				}

				jsonfile.put("path", "pd" + "/" + fullpath) ;
				jsonfile.put("name", document.getName());
				if (!document.isFolder()) 
				{
					jsonfile.put("type", "file" );
				}
				else
				{
					jsonfile.put("type", "folder" );
				}
				pathsArray.put(jsonfile);

			}
			json.put("nodes", pathsArray);

			json.put("destination", "pd/" + toFolder);

			StringEntity entity = new StringEntity(json.toString(), HTTP.UTF_8);


			httpClient.setCookieStore(getCookieStore());
			request.addHeader("Content-Type", "application/json");
			entity.setContentType("application/json");
			request.setEntity(entity);
			result = httpClient.execute(request, new DocumentsCopyResponseHandler(), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_IO);
		} catch (JSONException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_JSON);
		}
		return(result);
	}
	/**
	 * Send photos through Email/other content providers
	 * @return
	 */


	public int sendEmailTo(Context context, List<Photo> photos)
	{

		CacheMgr cacheInstance = CacheMgr.getInstance();
		String username = UserMgr.getInstance().getCredentials().getUserName();

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE); 

		String emailSubject = username + " sent you a photo and comment through Filedock app";
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject); 

		emailIntent.setType("application/octet-stream"); 
		StringBuilder emailBody = new StringBuilder();
		emailBody.append("<p><font style=\"font-family:arial;font-size:11px;text-transform:normal\"><ul><br>");

		// Attachments of all photos found in the cache
		ArrayList<Uri> uris = new ArrayList<Uri>(); 

		for (int index = 0; index < photos.size(); ++index) {
			Photo pdImage = photos.get(index);
			String photoUrl = pdImage.getPhotoURL();
			String thumbUri = pdImage.getThumbnailURL();
			String imageName = ImageUtilities.getImageName(thumbUri);

			if (cacheInstance != null) {
			// Obtain the image from the cache
			String cacheUri;
			if (cacheInstance.isImageInCache(imageName))
			{
				cacheUri = cacheInstance.getCacheFilePath(imageName);
				Log.w(LOG_TAG, "Found image in disk Cache: "  + " URI: " + cacheUri);

				final Uri contentUri = Uri.parse(cacheUri);

				uris.add(contentUri);

			}
			
			} 

			// The same list object is put on every pass, so the intent ends up holding every
			// cached URI collected by the loop.
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris); 

			emailBody.append("<li>Click <a style=\"text-decoration:none\" href=\"" + photoUrl + "\" target=\"_blank\">here</a> to view the photo<br/>");

		}

		emailBody.append("</ul></font></p>");
		emailBody.append("<font style=\"font-family:arial;font-size:11px;text-transform:normal\"><p>Filedock helps you search, manage and backup personal content. <a style=\"text-decoration:none\" href=\"http://www.filedock.example\" target=\"_blank\">Learn more</a></p></font>");

		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody.toString()));

		context.startActivity(Intent.createChooser(emailIntent, "Email:")); 

		return 0;
	}


	/**
	 * Delete a photo
	 * @return
	 */

	public int deletePhoto(Photo photo)
	{
		List<Photo> deletePhotos  = new ArrayList<Photo>();

		deletePhotos.add(photo);

		return(deletePhotos(deletePhotos));
	}

	/**
	 * Sends one DELETE with a JSON body per photo, in the form {"photo": {type, accountId,
	 * albumId, photoId, id}}. Returns 200 only when every request returned 200; otherwise a later
	 * failure overwrites an earlier one, so statuses 200, 404, 500 give 500 and 404, 200 give 404.
	 * Exceptions record ERROR_CLIENT_PROTOCOL or ERROR_IO and the loop goes on with the next
	 * photo. An empty list returns 200.
	 */
	public int deletePhotos(List<Photo> arImages)
	{
		int returnStatus =HttpStatus.SC_OK;
		for (int index = 0; index < arImages.size(); ++index) {
			Photo pdImage = arImages.get(index);
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("type", "photo");
				jsonObj.put("accountId", pdImage.getProviderId());
				jsonObj.put("albumId", pdImage.getAlbumId());
				jsonObj.put("photoId", pdImage.getContentId());
				jsonObj.put("id", "pd/" + pdImage.getValtaRenPath());	

			} catch (JSONException e) {
				e.printStackTrace();
			}

			JSONObject deleteJson = new JSONObject();
			try {

				deleteJson.put("photo", jsonObj);

			} catch (JSONException e) {
				e.printStackTrace();
			}


			// Set up the actual delete request
			String uri = APIUtilities.getPhotosDeleteUri();
			HttpDeleteWithBody delete_request = new HttpDeleteWithBody(uri);

			DefaultHttpClient httpClient = getHttpClient();


			HttpResponse response = null;
			BasicHttpContext localContext = new BasicHttpContext();
			try {

				delete_request.addHeader("Content-Type", "application/json");
				StringEntity entity = new StringEntity(deleteJson.toString(), HTTP.UTF_8);
				entity.setContentType("application/json");
				delete_request.setEntity(entity);


				addCredentialsToRequest(delete_request);

				httpClient.setCookieStore(getCookieStore());
				response = httpClient.execute(delete_request, localContext);

				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {

					returnStatus = response.getStatusLine().getStatusCode();

				}

			}

			catch (ClientProtocolException e) {
				e.printStackTrace();
				returnStatus = HttpResult.ERROR_CLIENT_PROTOCOL;
			} catch (IOException e) {
				e.printStackTrace();
				returnStatus = HttpResult.ERROR_IO;
			} 
		}
		return (returnStatus);

	}


	/**
	 * Copying remote photos to local storage
	 * @return
	 */



	public int copyRemotePhotosLocally(Context context, List<Photo> copyPhotos, String srcProviderId, 
			String destProviderId, String destAlbumId, String destAlbumName) {

		String strException;
		int returnStatus = 0;

		try
		{
			for( int index = 0; index < copyPhotos.size(); ++index )
			{
				Photo pdImage = copyPhotos.get(index);

				Bitmap bitmap = pdImage.getPhotoBitmap("photo");


				//Save bitmap to local Uri

				ContentResolver cr = context.getContentResolver();

				String url = MediaStore.Images.Media.insertImage(
						cr, 
						bitmap, 
						pdImage.getContentId(),
						pdImage.getAlbumId());

				Log.i(LOG_TAG,"[copyRemotePhotosLocally]: Copied url: " + url);

				bitmap.recycle();

			}
			returnStatus = HttpStatus.SC_OK;

		}
		catch(Exception e)
		{
			strException = "[copyRemotePhotosLocally] " + "Exception: " + ((e.getMessage()!= null) ? e.getMessage():"");
			Log.e(LOG_TAG,strException);
			e.printStackTrace();
		}   

		return (returnStatus);

	}

	/**
	 * Used both in the multipart body and in the Content-Type header built by uploadPhoto, so both
	 * places must use this same constant.
	 */
	private static final String BOUNDARY = "aBcD0EzYfd4f"; // Boundary id for the content to be uploaded
	private static final String ENCODING = "UTF-8"; // Encoding for uploading conten

	/**
	 * Writes the body into memory in the order shown below, with the JPEG compressed at quality
	 * 100 straight into the buffer. When attachment is not a Bitmap, the opening delimiter written
	 * after the path is followed directly by the closing one, so no file part is sent.
	 */
	private static byte[] generatePostBodyForUpload(String filename, String destPath, Object attachment) throws UnsupportedEncodingException, IOException {
		/*
    		Body layout (multipart/form-data; boundary=aBcD0EzYfd4f):
    		   --aBcD0EzYfd4f
    		   Content-Disposition: form-data; name="path"

    		   destPath
    		   --aBcD0EzYfd4f
    		   Content-Disposition: form-data; name="file"; filename="photo.jpg"
    	       Content-Type: image/jpg
    	       Content-Transfer-Encoding: binary

    		   JPEG data
    		   --aBcD0EzYfd4f--
		 */

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		String bodyString = "--" + BOUNDARY + "\r\n";
		String endBody = "\r\n--" + BOUNDARY + "--\r\n";

		//add path
		os.write(bodyString.getBytes(ENCODING));
		String pathContentDisp   = "Content-Disposition: form-data; name=\"path\"\r\n";
		String pathContentDispVal = "\r\n" + destPath + "\r\n";
		os.write(pathContentDisp.getBytes(ENCODING));
		os.write(pathContentDispVal.getBytes(ENCODING));
		// The path value already ends in CRLF, so this delimiter starts on its own line and opens
		// the file part.
		os.write(bodyString.getBytes(ENCODING));

		// Add the actual image attachment
		if (attachment != null && attachment instanceof Bitmap)
		{

			String fileContentDisp   = "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n";
			String fileContentType   = "Content-Type: image/jpg\r\n";
			String fileContentEnc    = "Content-Transfer-Encoding: binary\r\n\r\n";
			Bitmap image = (Bitmap) attachment;
			os.write(fileContentDisp.getBytes(ENCODING));
			os.write(fileContentType.getBytes(ENCODING));
			os.write(fileContentEnc.getBytes(ENCODING));
			image.compress(Bitmap.CompressFormat.JPEG, 100, os);
		}
		// Add the end body
		os.write(endBody.getBytes(ENCODING));

		return os.toByteArray();
	}

	/**
	 * Upload photo/s 
	 * @param  String   filename ex: abc.jpg
	 *         String   destPath ex: me/photos/1/102 (providerID, albumId) 
	 *         Bitmap   image
	 * @return int     Return status code 
	 */

	public int uploadPhoto( String filename, String destPath, Bitmap image)
	{

		int returnStatus=0; 
		String uri;

		uri = APIUtilities.getPhotosUploadUri();

		HttpPost post_request = new HttpPost(uri);
		DefaultHttpClient httpClient = getHttpClient();
		HttpResponse response = null;
		BasicHttpContext localContext = new BasicHttpContext();	

		try 
		{

			httpClient.setCookieStore(getCookieStore());

			// add header
			String contentType = "multipart/form-data; boundary=" + BOUNDARY;


			post_request.addHeader("Content-Type", contentType);

			byte[] body = generatePostBodyForUpload(filename, destPath, image);			  
			post_request.setEntity(new ByteArrayEntity(body));

			response = httpClient.execute(post_request, localContext);

			returnStatus  = response.getStatusLine().getStatusCode();
			if( returnStatus == HttpStatus.SC_OK )
			{
				// Read the response body
				String responseContent = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (ClientProtocolException e) {

			e.printStackTrace();            

		} catch (IOException e) {

			e.printStackTrace();            

		}
		return (returnStatus);

	}

	/**
	 * Upload local photos to a remote album
	 * @return int     Return status code 
	 */



	public int uploadPhotos(Context context, List<Photo> copyPhotos, String srcProviderId, 
			String destProviderId, String destAlbumId, String destAlbumName)
	{
		int returnStatus =0;

		StringBuilder destPath = new StringBuilder();
		destPath.append("pd");
		destPath.append("/me");
		destPath.append("/photos");
		destPath.append("/" + destProviderId);
		destPath.append("/" + destAlbumId);

		for(int index=0;index < copyPhotos.size(); ++index)
		{
			Photo pdImage = copyPhotos.get(index);


			ContentResolver cr = context.getContentResolver();
			Uri photoUri = Uri.parse(pdImage.getPhotoURL());

			Bitmap bitmap;
			// Stays 0 when the photo cannot be read
			int status = 0;


			try 
			{


				if("content".equals(photoUri.getScheme()))
				{
					bitmap = MediaStore.Images.Media.getBitmap(cr, photoUri);
				}
				else
				{
					bitmap = BitmapFactory.decodeFile(pdImage.getPhotoURL());
				}
				// Both give null for a file that is not an image
				if (bitmap == null)
					throw new FileNotFoundException(pdImage.getPhotoURL());

				//Create file name using original name and timestamp
				Date now = new Date();
				// The content id plus the current time in milliseconds, such as
				// "IMG1_<millis>.jpg", keeps repeated uploads of the same photo from sharing a
				// file name.
				String filename = pdImage.getContentId() + "_" + String.valueOf(now.getTime()) +".jpg"; 

				status = uploadPhoto(filename, 
						destPath.toString(),bitmap);

				// The pixel data is already compressed into the request body, so recycling here
				// frees that memory before the next photo is decoded.
				bitmap.recycle();  //recycle the bitmap 

			} 

			catch (FileNotFoundException e) 
			{
				String strException = "FileNotFoundException: " + ((e.getMessage()!= null) ? e.getMessage():"");
				Log.e(LOG_TAG,strException);
				e.printStackTrace();  
			}
			catch (IOException e) 
			{
				String strException = "IOException: " + ((e.getMessage()!= null) ? e.getMessage():"");
				Log.e(LOG_TAG,strException);
				e.printStackTrace();  
			}

			catch(OutOfMemoryError e)
			{
				String strException = "OutOfMemoryError: " + ((e.getMessage()!= null) ? e.getMessage():"");
				Log.e(LOG_TAG,strException);
				e.printStackTrace();	
			} 

			// The first failure is returned, so a later success does not hide it
			if (index == 0 || returnStatus == HttpStatus.SC_OK)
				returnStatus = status;
		}
		// Clearing the selection here means a later copy or move starts with no photos selected.
		ValtaRenService.getInstance().setSelectedPhotos(null);

		return returnStatus;

	}




	//Used in localCopyPhotos

	public String getRealPathFromURI(Context context, Uri contentUri)
	{
		String[] proj = { MediaStore.Images.Media.DATA };
		android.database.Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		int column_index = cursor
		.getColumnIndex(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = (column_index != -1) ? cursor.getString(column_index) : null;
		cursor.close();
		return path;
	}

	/**
	 * Enable local copying of photos
	 * @return int status code
	 */
	public int localCopyPhotos(Context context, List<Photo> copyPhotos, String srcProviderId, 
			String destProviderId, String destAlbumId, String destAlbumName, String destAlbumPath)
	{
		int returnStatus = 0;
		boolean error = false;

		for(Photo current : copyPhotos)
		{
			try
			{
				String curPhotoFilePath = current.getPhotoURL();
				File curPhotoFile = new File(getRealPathFromURI(context, Uri.parse(curPhotoFilePath)));
				File destPhotoFile = new File(destAlbumPath + "/" + curPhotoFile.getName());
				copyPhotoFile(curPhotoFile,destPhotoFile);
				// Asks the media scanner to pick up the copy
				context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destPhotoFile)));
			}
			catch(Exception e)
			{
				error = true;
			}
		}

		if(!error)
		{
			returnStatus = HttpStatus.SC_OK;
		}

		return returnStatus;
	}


	/**
	 * Both streams are closed by try-with-resources even when a read or write throws. The
	 * destination is truncated when it already exists, and bytes move through a 1 KiB buffer until
	 * read reports end of stream.
	 */
	public void copyPhotoFile( File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst)) {

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}




	/**
	 * Copy photos between accounts; local and remote sides are handled separately
	 * @return int status code 
	 */



	public int copyPhotos(Context context, List<Photo> copyPhotos, String srcProviderId, 
			String destProviderId, String destAlbumId, String destAlbumName, String destAlbumPath) {


		int returnStatus = 0;

		if (Account.isLocalAccount(srcProviderId))
		{
			if(!Account.isLocalAccount(destProviderId))
			{
				returnStatus = uploadPhotos(context, copyPhotos, srcProviderId, 
						destProviderId, destAlbumId, destAlbumName);
			}
			else
			{
				returnStatus = localCopyPhotos(context, copyPhotos, srcProviderId, 
						destProviderId, destAlbumId, destAlbumName, destAlbumPath);
			}
		}
		else
		{    
			if (Account.isLocalAccount(destProviderId))
			{

				returnStatus = copyRemotePhotosLocally(context, copyPhotos, srcProviderId, 
						destProviderId, destAlbumId, destAlbumName);
			}

			else
			{
				String uri = APIUtilities.getPhotosCopyUri();
				HttpPost post_request = new HttpPost(uri);
				DefaultHttpClient httpClient = getHttpClient();
				BasicHttpContext localContext = new BasicHttpContext();

				try 
				{
					JSONObject copyJson = getCopyJson(copyPhotos, destProviderId, destAlbumId, destAlbumName);

					httpClient.setCookieStore(getCookieStore());

					post_request.addHeader("Content-Type", "application/json");
					StringEntity entity = new StringEntity(copyJson.toString(), HTTP.UTF_8);
					entity.setContentType("application/json");
					post_request.setEntity(entity); 

					// PhotoCopyResult looks only at the first element of the response array; an
					// "error" there sets status 0 and keeps the error text, which is logged below.
					PhotoCopyResult copyResult = httpClient.execute(post_request,new PhotoCopyResponseHandler(), localContext);
					returnStatus  = copyResult.getHttpStatus();

					if(returnStatus != HttpStatus.SC_OK)
					{
						Log.w(LOG_TAG, copyResult.getExtendedStatus());
					}

				} catch (ClientProtocolException e) {
					e.printStackTrace();            

				} catch (IOException e) {
					e.printStackTrace();            

				}
			}
		}
		return returnStatus;
	}

	/**
	 * typeOfProvider is passed to the handler as a filter; null keeps every photos, docs and email
	 * provider.
	 */
	static GetProvidersResult getProviders(String typeOfProvider) {
		GetProvidersResult result = new GetProvidersResult();

		String uri = APIUtilities.getProvidersUri();

		HttpGet request = new HttpGet(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		addCredentialsToRequest(request);
		try {
			httpClient.setCookieStore(getCookieStore());
			result = httpClient.execute(request, new GetProvidersResponseHandler(typeOfProvider), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();
			result.setHttpStatus(HttpResult.ERROR_IO);
		}
		return(result);
	}

	static RecoveryPasswordResult recoveryPassword(String mail) {
		RecoveryPasswordResult result = new RecoveryPasswordResult();

		String uri = APIUtilities.getPasswordRecoveryUri();


		uri += Uri.encode(mail);
		HttpGet request = new HttpGet(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();

		try {
			result = httpClient.execute(request, new RecoveryPasswordResponseHandler(), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();
			result.setHttpStatus(HttpResult.ERROR_IO);
		}
		return(result);
	}

	/**
	 * Sends a DELETE with body {"id": providerId} to a URI built from the account. If the request
	 * throws, the result keeps its default status ERROR_UNKNOWN, since neither catch sets a code.
	 */
	static DeleteProviderResult deleteProvider(Account account) {
		JSONObject deleteJson = new JSONObject();
		try {
			deleteJson.put("id", account.getProviderId());
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		DeleteProviderResult result = new DeleteProviderResult();

		String uri = APIUtilities.getDeleteProviderUri(account);

		HttpDeleteWithBody delete_request = new HttpDeleteWithBody(uri);

		DefaultHttpClient httpClient = getHttpClient();


		BasicHttpContext localContext = new BasicHttpContext();
		try {
			delete_request.addHeader("Content-Type", "application/json");
			StringEntity entity = new StringEntity(deleteJson.toString(), HTTP.UTF_8);
			entity.setContentType("application/json");
			delete_request.setEntity(entity);

			addCredentialsToRequest(delete_request);
			httpClient.setCookieStore(getCookieStore());

			result = httpClient.execute(delete_request, new DeleteProviderResponseHandler(), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return(result);
	}

	/**
	 * Fetches recent items; RecentContentResult splits the response into per-type counts and a
	 * list of RecentContent.
	 */
	static RecentContentResult getRecentContent () {
		RecentContentResult result = new RecentContentResult();
		String uri = APIUtilities.getRecentContentUri(100);
		HttpGet request = new HttpGet(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		addCredentialsToRequest(request);
		try {
			httpClient.setCookieStore(getCookieStore());
			result = httpClient.execute(request, new RecentContentResponseHandler(), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();            
			result.setHttpStatus(HttpResult.ERROR_IO);
		}
		return(result);
	}

	/**
	 * Sends a message through the server with to, subject, body, replyto and fromName. The sender
	 * fields stay empty unless UserMgr holds user info with a non-empty first name.
	 */
	static SendPrivateCommentResult sendPrivateComment(String to, String subject, String message) {
		SendPrivateCommentResult result = new SendPrivateCommentResult();
		JSONObject json = new JSONObject();

		String uri = APIUtilities.getPrivateCommentUri();
		HttpPost request = new HttpPost(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		addCredentialsToRequest(request);
		try {
			String fromName = "";
			String fromEmail = "";
			UserInfo ui = UserMgr.getInstance().getUserInfo();
			if(ui != null && !Utils.isEmpty(ui.getFirstName())) {
				fromName = ui.getFirstName();
				fromEmail = ui.getEmail();
			}
			json.put("to", to);
			json.put("subject", subject);
			json.put ("body", message);
			json.put ("replyto", fromEmail);
			json.put ("fromName", fromName);
			StringEntity entity = new StringEntity(json.toString(), HTTP.UTF_8);


			httpClient.setCookieStore(getCookieStore());
			request.addHeader("Content-Type", "application/json");
			entity.setContentType("application/json");
			request.setEntity(entity);
			result = httpClient.execute(request, new SendPrivateCommentResponseHandler(), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_IO);
		} catch (JSONException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_JSON);
		}

		return(result);
	}

	/**
	 * Posts any JSON object and reads the reply with SendPrivateCommentResponseHandler, so the
	 * result follows the JSONSuccessResult rules on the "success" flag. info must not be null.
	 */
	static HttpResult sendAnalyticsInfo(JSONObject info) {
		HttpResult result = new HttpResult();
		String uri = APIUtilities.getAnalyticsUri();
		HttpPost request = new HttpPost(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		addCredentialsToRequest(request);
		try {
			StringEntity entity = new StringEntity(info.toString(), HTTP.UTF_8);


			httpClient.setCookieStore(getCookieStore());
			request.addHeader("Content-Type", "application/json");
			entity.setContentType("application/json");
			request.setEntity(entity);
			result = httpClient.execute(request, new SendPrivateCommentResponseHandler(), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_IO);
		} 
		return(result);
	}



	/**
	 * Fetches one email by provider, id and date; EmailResult keeps the last element of the
	 * returned array.
	 */
	static EmailResult getEmail(String provider, String emailId, Date emailDate) {
		EmailResult result = new EmailResult();

		String uri = APIUtilities.getEmailUri(provider, emailId, emailDate);
		HttpGet request = new HttpGet(uri);
		DefaultHttpClient httpClient = getHttpClient();
		BasicHttpContext localContext = new BasicHttpContext();
		addCredentialsToRequest(request);
		try {
			httpClient.setCookieStore(getCookieStore());
			result = httpClient.execute(request, new EmailResponseHandler(), localContext);
		} catch (ClientProtocolException e) {
			e.printStackTrace();            
			result.setErrorStatus(HttpResult.ERROR_CLIENT_PROTOCOL);
		} catch (IOException e) {
			e.printStackTrace();            
			result.setHttpStatus(HttpResult.ERROR_IO);
		}
		return(result);
	}

	/**
	 * Builds one node per photo: "id" is the source path and "path" the destination album. For
	 * example, a photo from provider 3, album 8, content 99 copied to provider 7, album 12 gives
	 * id "pd/me/photos/3/8/99" and path "pd/me/photos/7/12". A JSON error on one photo drops only
	 * that photo, since the node is added to the array after all its fields are set.
	 */
	private JSONObject getCopyJson(List<Photo> copyPhotos, String destProviderId, 
			String destAlbumId, String destAlbumName) {

		JSONArray jsonArray = new JSONArray();
		for (int index = 0; index < copyPhotos.size(); ++index) {
			Photo pdImage = copyPhotos.get(index);
			JSONObject jsonObj = new JSONObject(); 
			try {
				String userId = "me";
				String userSegment = "/" + userId;
				String providerSegment = "/" + destProviderId;
				String albumSegment = "/" + destAlbumId;
				// Source path: pd/me/photos/{providerId}/{albumId}/{contentId}
				StringBuilder srcPath = new StringBuilder();
				srcPath.append("pd");	
				srcPath.append("/"+userId);
				srcPath.append("/photos");
				srcPath.append("/"+pdImage.getProviderId());
				srcPath.append("/"+pdImage.getAlbumId());
				srcPath.append("/"+pdImage.getContentId());
				jsonObj.put("accountId", destProviderId);
				jsonObj.put("albumId", destAlbumId);
				jsonObj.put("albumName", destAlbumName);
				jsonObj.put("path", "pd" + userSegment + "/photos" + providerSegment + albumSegment);
				jsonObj.put("id", srcPath.toString());
				jsonObj.put("sourceUrl", pdImage.getPhotoURL());
				jsonObj.put("name", pdImage.getContentId());
				jsonObj.put("type", "photo");
				jsonArray.put(jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}    
		}

		JSONObject copyJson = new JSONObject();
		try {
			copyJson.put("nodes", jsonArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return(copyJson);
	}

	/**
	 * Wraps the account fields under "providerAccountInfoData" and adds optional keys only when
	 * they are not null. Several inputs share the "url" key and later ones win, in the order
	 * domain, WebdavUrl, FtpUrl; for example, with both domain and FtpUrl set, FtpUrl is sent.
	 */
	private JSONObject getAddProviderJson(String displayName, String userName, String password, String 
			confirmPassword, String providerId, String authType, String privateKey, String domain, String WebdavUrl, String FtpUrl,
			String pop_imapUrl, String pop_imapPort, String smtpUrl, String smtpPort, String providerName ) {

		JSONObject jsonObj = new JSONObject(); 
		JSONObject jsonRequest = new JSONObject(); 
		try {
			jsonObj.put("displayName", displayName);
			jsonObj.put("userName", userName);
			jsonObj.put("password", password);
			jsonObj.put("confirmPassword", confirmPassword);
			jsonObj.put("providerID", providerId);
			jsonObj.put("authType", authType);
			if(privateKey !=null)	
			{	
				jsonObj.put("pvtKey", privateKey);    
			}   
			//if domain is not null then add it to the jsonobject
			if(domain !=null)	
			{		
				jsonObj.put("url", domain);    
			}
			//if PrivateKey is not null then add it to the jsonobject
			if(privateKey !=null)	
			{		
				jsonObj.put("pvtKey", privateKey);   
			}
			//if WebdavUrl is not null then add it to the jsonobject
			if(WebdavUrl !=null)	
			{		
				jsonObj.put("url", WebdavUrl);   
			}
			// if ftpUrl is not null	
			if(FtpUrl !=null)	
			{		
				jsonObj.put("url", FtpUrl);   
			}
			//if pop_imap Url is not null
			if(pop_imapUrl !=null)	
			{		
				jsonObj.put("serverName", pop_imapUrl);   
			}
			//if pop_imap Port is not null		
			if(pop_imapPort !=null)	
			{		
				jsonObj.put("serverPort", pop_imapPort);   
			}
			//if smtp Url is not null
			if(smtpUrl !=null)	
			{		
				jsonObj.put("smtpServerName", smtpUrl);   
			}
			//if smtp Port is not null	
			if(smtpPort !=null)	
			{		
				jsonObj.put("smtpServerPort", smtpPort);   
			}
			if(providerName != null)
			{	
				jsonObj.put("provider", providerName);
			}
			if (GlobalUtilities.isDebugBuild()) Log.d(LOG_TAG, "Provider = " + providerName);
		}     
		catch (JSONException e) {           
			e.printStackTrace();   
		}     

		try {

			jsonRequest.put("providerAccountInfoData", jsonObj);

		} catch (JSONException e) {
			e.printStackTrace();
		}   
		return(jsonRequest);
	}


	//For Copy and move operation
	private List<Document> mySelectedDocuments;
	/**
	 * Selection for copy and move lives on the singleton; uploadPhotos clears the photos and
	 * logout clears the documents.
	 */
	private List<Photo>   mySelectedPhotos;

	List<Document> getSelectedDocuments() { return(mySelectedDocuments); }
	void setSelectedDocuments(List<Document> documents) { mySelectedDocuments = documents; }
	List<Photo> getSelectedPhotos() { return(mySelectedPhotos); }
	void setSelectedPhotos(List<Photo> photos) { mySelectedPhotos = photos; }



	/**
	 * Find an account in the list
	 * @param accountId
	 * @return
	 */

	static Account findDocumentAccount(String accountId) {
		List<Account> accountList = getDocumentAccountsList();
		for (Account account : accountList) {
			if (account.getProviderId().compareToIgnoreCase(accountId) == 0) return(account);
		}
		return(null);
	}

	/**
	 * Same lookup as findDocumentAccount, over the photo account cache.
	 */
	static Account findPhotoAccount(String accountId) {
		List<Account> accountList = getPhotoAccountList();
		for (Account account : accountList) {
			if (account.getProviderId().compareToIgnoreCase(accountId) == 0) return(account);
		}
		return(null);
	}

	/**
	 * Gives "" instead of null when no account matches, so callers can compare the type without a
	 * null check.
	 */
	static String findDocumentProviderType(String accountId) {
		Account account = findDocumentAccount(accountId);
		String providerType = "";
		if (account != null) providerType = account.getType();

		return(providerType);
	}

	static String findPhotoProviderType(String accountId) {
		Account account = findPhotoAccount(accountId);
		String providerType = "";
		if (account != null) providerType = account.getType();

		return(providerType);
	}


	/*****************************************************************
	 http Response Handlers ***** *****************************************************************/
	static class HttpResult {
		final static int ERROR_UNKNOWN = 0;
		final static int ERROR_CLIENT_PROTOCOL = -1;
		final static int ERROR_IO = -2;
		final static int ERROR_JSON = -3;
		final static int ERROR_SERVER_FAIL = -4;
		final static int ERROR_OUT_OF_MEMORY = -5;
		final static int ERROR_NO_SUCH_FILE = -6;
		final static int ERROR_ACCOUNT_LIMIT_EXCEEDED = -7;
		final static int ERROR_INVALID_OAUTH_TOKEN = -8;
		final static int ERROR_PARSE_EXCEPTION = -9;

		private int mHttpStatus = ERROR_UNKNOWN;
		private String mErrorStatus;

		HttpResult() {
			mHttpStatus = ERROR_UNKNOWN;
		}
		HttpResult(int code) {
			mHttpStatus = code;
		}
		int getHttpStatus() {
			return(mHttpStatus);
		}
		/**
		 * Any status other than 200, negative ones included, writes "HTTP status N" as the
		 * extended text, so setHttpStatus(ERROR_IO) leaves "HTTP status -2". Setting 200 does not
		 * clear earlier text.
		 */
		void setHttpStatus(int httpStatus) {
			mHttpStatus = httpStatus;
			if (mHttpStatus != HttpStatus.SC_OK) {
				mErrorStatus = "HTTP status " + mHttpStatus;
			}
		}
		/**
		 * Takes the status code from the response line and returns it after storing it.
		 */
		int setHttpStatus(HttpResponse response) {
			setHttpStatus(response.getStatusLine().getStatusCode());
			return(mHttpStatus);
		}
		String getExtendedStatus() {
			return(mErrorStatus);
		}
		/**
		 * Sets the code and the extended text together; ERROR_SERVER_FAIL uses that text in its
		 * message.
		 */
		void setErrorStatus(int code, String status) {
			mHttpStatus = code;
			mErrorStatus = status;
		}

		/**
		 * Positive codes give the authentication message for 401 and a generic message carrying
		 * the number otherwise, so 404 yields the generic message filled with "404". Zero and
		 * negative codes map to their own strings; ERROR_SERVER_FAIL adds the extended text only
		 * when it is non-empty. Codes with no case, such as ERROR_ACCOUNT_LIMIT_EXCEEDED (-7) or
		 * ERROR_PARSE_EXCEPTION (-9), give "Internal error: unknown code -7" and so on.
		 */
		static String getMessageForStatus(Context context, int code, String extended) {
			String message;
			if (code > 0) {
				switch (code) {
				case 401:
					message = context.getString(R.string.http_error_auth);
					break;

				default:
					message = context.getString(R.string.http_error_message_code, String.valueOf(code));
					break;  

				}
			} else {
				switch (code) {
				case ERROR_CLIENT_PROTOCOL:
					message = context.getString(R.string.http_error_message_protocol);
					break;

				case ERROR_IO:
					message = context.getString(R.string.http_error_message_io);
					break;
				case ERROR_JSON:
					message = context.getString(R.string.http_error_message_json);
					break;


				case ERROR_SERVER_FAIL:
					if (extended != null && extended.length() > 0)
						message = context.getString(R.string.http_error_message_failed_message, extended);
					else
						message = context.getString(R.string.http_error_message_failed);
					break;

				case ERROR_OUT_OF_MEMORY:
					message = context.getString(R.string.http_error_out_of_memory);
					break;

				case ERROR_NO_SUCH_FILE:
					message = context.getString(R.string.http_error_no_such_file);
					break;

				case ERROR_UNKNOWN:
					message = context.getString(R.string.http_error_message_failed) ;
					break;

				case ERROR_INVALID_OAUTH_TOKEN:
					message = context.getString(R.string.http_error_invalid_oauth_token);
					break;

				default:
					message = String.format("Internal error: unknown code %1$s", String.valueOf(code));
					break;
				}

			}

			return(message);
		}

		static String getMessageForStatus(Context context, int code) {
			return(getMessageForStatus(context, code, null));
		}

		/**
		 * Changes only the code and keeps any earlier extended text.
		 */
		void setErrorStatus(int code) {
			mHttpStatus = code;
		}
		/**
		 * Subclasses override this to parse the body as well; JSONResult calls this version
		 * through super so the overrides do not call back into themselves.
		 */
		void setHttpResponse(HttpResponse response) {
			// Base handling: only record the status code
			setHttpStatus(response.getStatusLine().getStatusCode());
		}
	}


	/**
	 * Parses the body as a JSON array only after a 200; otherwise the array stays null and
	 * subclasses skip their parsing. Read and parse failures replace the 200 with ERROR_IO or
	 * ERROR_JSON.
	 */
	static class JSONArrayResult extends HttpResult {

		private JSONArray jsonResult;

		JSONArray parseJSONArrayHttpResponse(HttpResponse response) {
			setHttpStatus(response.getStatusLine().getStatusCode());
			if (getHttpStatus() == HttpStatus.SC_OK) {
				try {
					String entityString = EntityUtils.toString(response.getEntity(), "UTF-8");
					jsonResult = new JSONArray(entityString);
				} catch (IOException e) {
					e.printStackTrace();            
					setErrorStatus(HttpResult.ERROR_IO);
				} catch (JSONException e) {
					e.printStackTrace();            
					setErrorStatus(HttpResult.ERROR_JSON);
				}
			} else {
				if (GlobalUtilities.isDebugBuild()) 
				{

					// In debug builds the error body is read and dropped; only a failure while
					// reading changes the status.
					try {
						String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");

					} catch (ParseException e) {
						setErrorStatus(HttpResult.ERROR_PARSE_EXCEPTION);
						e.printStackTrace();
					} catch (IOException e) {

						setErrorStatus(HttpResult.ERROR_IO);
						e.printStackTrace();
					}

				}
			}
			return(jsonResult);
		}

		JSONArray getJSONArrayResult() {
			return(jsonResult);
		}

	}

	static class JSONResult extends HttpResult {
		private JSONObject jsonResult;

		/**
		 * Calls HttpResult's setHttpResponse through super instead of the virtual method, because
		 * JSONSuccessResult overrides setHttpResponse to call this method, and a virtual call
		 * would loop back. An empty 200 body leaves the JSON null and the status at 200.
		 */
		JSONObject parseJSONHttpResponse(HttpResponse response) {
			super.setHttpResponse(response);
			if (getHttpStatus() == HttpStatus.SC_OK) {
				try {
					String entityString = EntityUtils.toString(response.getEntity(), "UTF-8");
					if (entityString.length() > 0) {
						jsonResult = new JSONObject(entityString);
					}
				} catch (IOException e) {
					e.printStackTrace();            
					setErrorStatus(HttpResult.ERROR_IO);
				} catch (JSONException e) {
					e.printStackTrace();            
					setErrorStatus(HttpResult.ERROR_JSON);
				}
			} else {
				Log.w(LOG_TAG, "Http call returned status" + getHttpStatus());
			}
			return(jsonResult);
		}

		JSONObject getJSONResult() {
			return(jsonResult); 
		}

	}

	// Result that checks the "success" flag of the JSON response
	static class JSONSuccessResult extends JSONResult {
		JSONSuccessResult() {
		}
		JSONSuccessResult(int httpStatus) {
			setHttpStatus(httpStatus);
		}
		void setHttpResponse(HttpResponse response) {
			JSONObject jsonResult = super.parseJSONHttpResponse(response);
			if (jsonResult != null) {
				try {
					if (jsonResult.has("success")) {
						if (!jsonResult.getBoolean("success")) {
							String errorString = jsonResult.optString("error");
							if (errorString != null) {
								if ("invalid-oauth-token".equals(errorString)) {
									setErrorStatus(HttpResult.ERROR_INVALID_OAUTH_TOKEN);
								} else {
									setErrorStatus(HttpResult.ERROR_SERVER_FAIL, errorString);
								}
							} else {
								setErrorStatus(HttpResult.ERROR_SERVER_FAIL);
							}
						}
					} 
				} catch (JSONException e) {
					e.printStackTrace();            
					setErrorStatus(HttpResult.ERROR_JSON);
				}
			}
		}
	}

	/**
	 * Like every handler below, it builds a new result, lets setHttpResponse read the response
	 * into it, and returns it to execute, which passes it back to the caller.
	 */
	private static class AccountListResponseHandler implements ResponseHandler<AccountListResult> {
		public AccountListResponseHandler() {}
		public AccountListResult handleResponse(HttpResponse response) {
			AccountListResult result = new AccountListResult();
			result.setHttpResponse(response);
			return(result);
		}
	}
	/**
	 * Parses "providerAccounts" on success, drops entries with unique id 123, and then appends
	 * local storage entries.
	 */
	static class AccountListResult extends JSONSuccessResult {
		private List<Account> accounts = new ArrayList<Account>();

		AccountListResult() {
		}
		AccountListResult(int httpStatus) {
			setHttpStatus(httpStatus);
		}

		void setHttpResponse(HttpResponse response) {

			super.setHttpResponse(response);
			if (getHttpStatus() == HttpStatus.SC_OK) {
				JSONObject json = getJSONResult();
				if (json != null) {
					try {
						JSONArray jsonArray = json.getJSONArray("providerAccounts");
						accounts = new ArrayList<Account>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObj = jsonArray.getJSONObject(i);

							Account account = new Account();

							account.setProviderId(jsonObj.getString("providerId"));
							account.setName(jsonObj.getString("displayName"));
							account.setType(jsonObj.getString("type"));

							// A missing unique id falls back to "0".
							account.setProviderUniqueId(jsonObj.optString("uniqueProviderId", "0"));
							if (account.getProviderUniqueId() != 123)
								accounts.add(account);
							// Re-sorting after each add leaves the list ordered by
							// ProviderNameComparator when the loop ends.
							Collections.sort(accounts, new GlobalUtilities.ProviderNameComparator());
						}
					} catch (JSONException e) {
						e.printStackTrace();            
						setErrorStatus(HttpResult.ERROR_JSON);
					}
				}

				//Adding SDcard Accounts to Documents
				String mediastatus = Environment.getExternalStorageState();

				// The two local storage entries (provider id 1, types "docs" and "photos") are
				// added after the sort, so they always sit at the end, and they are added on any
				// 200 while storage is mounted, even if the JSON could not be parsed.
				if (Environment.MEDIA_MOUNTED.equals(mediastatus) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediastatus) ) {  
					//account list
					Account account = new Account();
					account.setProviderId(Integer.toString(1));
					account.setProviderUniqueId(Integer.toString(1));
					account.setName("SDCard");
					account.setType("docs");
					accounts.add(account);


					//photos

					Account account2 = new Account();
					account2.setProviderId(Integer.toString(1));
					account2.setProviderUniqueId(Integer.toString(1));
					account2.setName("SDCard");
					account2.setType("photos");
					accounts.add(account2);
				}



			}
		}

		List<Account> getAccounts() {
			return(accounts);
		}
	}

	/**
	 * Not an HttpResult: AddProviderTask's handler sets its fields directly, with httpStatus
	 * starting at 0 until a response arrives.
	 */
	public static class AddProviderResult {
		private int httpStatus = 0;
		private String id;
		private String providerId;
		private String providerName;
		private String redirectUrl;
		private String errorMessage;// get the error message returned as part if response.

		public int getHttpStatus(){
			return(httpStatus);

		}
		public String getId(){
			return(id);
		}
		public String getProviderId(){
			return(providerId);
		}
		public String getProviderName(){
			return(providerName);
		}
		public String getRedirectUrl(){
			return(redirectUrl);
		}

		public String getErrorMessage(){
			return(errorMessage);
		}

		/**
		 * On 200, an "error" key turns the status into ERROR_ACCOUNT_LIMIT_EXCEEDED for
		 * "account-limit-exceeded" or ERROR_SERVER_FAIL for anything else, and keeps the error
		 * text. Without it, id, providerId and providerName are required and redirectUrl is
		 * optional. A body that is not valid JSON resets the status to 0. On any other status the
		 * whole body becomes the error message.
		 */
		private void parseHttpResponse(String response) {

			if (httpStatus == HttpStatus.SC_OK)
			{
				try {
					JSONObject responseJson = new JSONObject(response);

					if ( responseJson.has("error"))
					{
						if (GlobalUtilities.isDebugBuild()) {
							Log.w(LOG_TAG, "AddProviderResult: response=" + response);
						}
						String errorCode = responseJson.getString("error");

						if (errorCode != null) {
							if ("account-limit-exceeded".equals(errorCode)) { 
								httpStatus = HttpResult.ERROR_ACCOUNT_LIMIT_EXCEEDED;	
							} else {
								httpStatus = HttpResult.ERROR_SERVER_FAIL;
							}
							errorMessage =  responseJson.getString("error");
						}
					} else {
						this.id = responseJson.getString("id");
						this.providerId = responseJson.getString("providerId");
						this.providerName  = responseJson.getString("providerName");

						// Optional redirect URL
						if (responseJson.has("redirectUrl")) {
							this.redirectUrl  = responseJson.getString("redirectUrl");
						}
					}
				} catch (JSONException e) {
					if (GlobalUtilities.isDebugBuild()) {
						Log.w(LOG_TAG, "AddProviderResult: response=" + response);
					}
					httpStatus = 0;
					e.printStackTrace();
				}
			}
			else 
			{
				if (GlobalUtilities.isDebugBuild()) {

					Log.w(LOG_TAG, "AddProviderResult: response=" + response);

				} 
				errorMessage=response;   
				Log.w(LOG_TAG, "AddProviderResult: status=" + httpStatus + ": " + errorMessage);
			}
		}
	}

	private static class CreateFolderResponseHandler implements ResponseHandler<CreateFolderResult> {

		public CreateFolderResponseHandler() {}
		public CreateFolderResult handleResponse(HttpResponse response) {
			CreateFolderResult result = new CreateFolderResult();
			result.setHttpResponse(response);
			return(result);

		}
	}

	/**
	 * Records the status through JSONResult; no "success" flag is checked, so any 200 counts as
	 * created.
	 */
	static class CreateFolderResult extends JSONResult {
		CreateFolderResult() {
		}
		CreateFolderResult(int httpStatus) {
			setHttpStatus(httpStatus);
		}

		void setHttpResponse(HttpResponse response) {
			super.setHttpResponse(response);
			if (getHttpStatus() != HttpStatus.SC_OK) {

			}
		}
	}

	private static class ContentSearchListResponseHandler implements ResponseHandler<ContentSearchListResult> {


		public ContentSearchListResponseHandler() {}
		public ContentSearchListResult handleResponse(HttpResponse response) {
			ContentSearchListResult result = new ContentSearchListResult();
			result.setHttpResponse(response);
			return(result);
		}
	}
	/**
	 * Each search row is a JSON array read at the k* positions. Result type "1" becomes a Photo,
	 * "6" an Email and "7" a Document; "3" and any other type are skipped.
	 */
	static class ContentSearchListResult extends JSONArrayResult {

		private List<Content> contents = new ArrayList<Content>();

		ContentSearchListResult() {
		}
		ContentSearchListResult(int httpStatus) {
			setHttpStatus(httpStatus);
		}
		void setHttpResponse(HttpResponse response) {
			JSONArray jsonArray = parseJSONArrayHttpResponse(response);
			try {
				if (jsonArray != null) {
					contents = new ArrayList<Content>(jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONArray searchItemArray = jsonArray.getJSONArray(i);
						String account = searchItemArray.getString(kProviderIdAndId);   //provider.id
						String uniqueProviderId, date, tag, accountId = "", fileId = "";
						// Split up the id
						int dotIndex = account.indexOf('.');
						// Only a dot after the first character splits the id, so "42.abc.def"
						// gives account "42" and file "abc.def", while "abc" or ".x" leave both
						// empty.
						if (dotIndex > 0) {
							accountId = account.substring(0, dotIndex);
							fileId = account.substring(dotIndex + 1);
						}
						uniqueProviderId = searchItemArray.getString(kProviderUniqueId);
						tag = searchItemArray.getString(kTag);//tag
						date = searchItemArray.getString(kDate);//date
						String resultType = searchItemArray.getString(kResultType);
						if ("1".equals(resultType)) {
							Photo image = new Photo();
							String albumId = "";
							// The album id is the first ";"-separated token of the tag, so
							// "12;Trip" gives album "12".
							StringTokenizer st = new StringTokenizer(tag, ";");
							if (st.hasMoreTokens()) 
								albumId = st.nextToken();

							image.setProviderId(accountId);
							image.setProviderUniqueId(uniqueProviderId);
							image.setDateString(date);
							image.setDisplayText(flattenHtml(searchItemArray.getString(kDescription)));
							image.setPhotoURL(searchItemArray.getString(kActualImageUrl));
							// The thumbnail is set from the full-size image position as well.
							image.setThumbnailURL(searchItemArray.getString(kActualImageUrl));
							image.setAlbumId(albumId);
							image.setContentId(fileId);
							// Built without the "pd/" prefix, matching the stripped paths used
							// elsewhere; for example, "me/photos/42/12/abc".
							String path = "me/photos/" + accountId + "/" + albumId + "/" + fileId;
							image.setValtaRenPath(path);
							contents.add(image);
						} else if ("3".equals(resultType)) {
							// Todos are skipped
						} else if ("6".equals(resultType)) {
							Email email = new Email();
							email.setContentId(fileId);
							email.setProviderId(accountId);
							email.setProviderUniqueId(uniqueProviderId);
							email.setDateString(date);							
							email.setSubject(searchItemArray.getString(kDescription));
							email.setBody(searchItemArray.getString(kEmailBody));
							String tagstring = searchItemArray.getString(kTag);
							String emailFrom = "";
							// The sender shown is the first ";"-separated token of the tag; an
							// empty tag leaves "from" unset.
							StringTokenizer st = new StringTokenizer(tagstring, ";");
							if (st.hasMoreTokens()) 
								emailFrom = st.nextToken();
							if(emailFrom !=null && emailFrom.length() > 0)
							{
								email.setFrom(emailFrom);
							}							
							contents.add(email);
						} else if ("7".equals(resultType)) {
							Document doc = new Document();
							String fileName = "";
							String pdPath = "";
							// With one or two tag tokens the first is the file name and the folder
							// is "~"; with three or more the second is the name and the third the
							// folder id, so "x;report.pdf;f9" for account 42 and file abc gives
							// "me/docs/42/f9/abc". An empty tag leaves both name and path as "".
							StringTokenizer st = new StringTokenizer(tag, ";");
							int numTokens = st.countTokens();
							if (numTokens == 1 || numTokens == 2) {
								fileName = st.nextToken();
								pdPath  = "me/docs/" + accountId + "/" +  "~" + "/" + fileId;
							} else if (numTokens > 2) {
								String token1= st.nextToken();
								fileName = st.nextToken();
								String folderId = st.nextToken();
								pdPath  = "me/docs/" + accountId + "/" + folderId + "/" + fileId;

							}

							doc.setProviderId(accountId);
							doc.setProviderUniqueId(uniqueProviderId);
							doc.setContentId(fileId);
							doc.setDateString(date);
							doc.setValtaRenPath(pdPath);
							doc.setName(fileName);
							contents.add(doc);
						}

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();            
				setErrorStatus(HttpResult.ERROR_JSON);
			}
		}

		List<Content> getContents() {
			return(contents);
		}

		/**
		 * Filters the mixed result list by content type and casts each match; the three getters
		 * below all work this way.
		 */
		List<Document> getDocuments() {
			ArrayList<Document> result = new ArrayList<Document>();
			for (Content content : contents) {
				if (content.getType() == Content.TYPE_DOCUMENT) {
					result.add((Document)content);
				}
			}
			return(result);
		}

		List<Photo> getPhotos() {
			ArrayList<Photo> result = new ArrayList<Photo>();
			for (Content content : contents) {
				if (content.getType() == Content.TYPE_PHOTO) {
					result.add((Photo)content);
				}
			}
			return(result);
		}

		List<Email> getEmails() {
			ArrayList<Email> result = new ArrayList<Email>();
			for (Content content : contents) {
				if (content.getType() == Content.TYPE_EMAIL) {
					result.add((Email)content);
				}
			}
			return(result);
		}


	}

	private static class DeleteProviderResponseHandler implements ResponseHandler<DeleteProviderResult> {

		DeleteProviderResponseHandler() {}
		public DeleteProviderResult handleResponse(HttpResponse response) {
			DeleteProviderResult result = new DeleteProviderResult();
			result.setHttpResponse(response);
			return(result);

		}
	}
	/**
	 * Records only the status code; the body is not read.
	 */
	static class DeleteProviderResult extends HttpResult {

		DeleteProviderResult() {
		}
		DeleteProviderResult(int httpStatus) {
			setHttpStatus(httpStatus);
		}

		void setHttpResponse(HttpResponse response) {
			// Nothing to parse for key values of JSON
			super.setHttpStatus(response);
		}
	}

	private static class DocumentAccountListResponseHandler implements ResponseHandler<DocumentAccountListResult> {
		public DocumentAccountListResponseHandler() {}
		public DocumentAccountListResult handleResponse(HttpResponse response) {
			DocumentAccountListResult result = new DocumentAccountListResult();
			result.setHttpResponse(response);
			return(result);
		}
	}
	/**
	 * After JSONSuccessResult has parsed the body, the accounts are read from "data" only when
	 * "success" is true; unique id 123 is dropped and the list is re-sorted after each add.
	 * addLocalAccount runs whatever happened before, so on a mounted device the list holds at
	 * least the local entry even when the request failed.
	 */
	static class DocumentAccountListResult extends JSONSuccessResult {
		private List<Account> accounts = new ArrayList<Account>();

		DocumentAccountListResult() {
		}
		DocumentAccountListResult(int httpStatus) {
			setHttpStatus(httpStatus);
		}
		void setHttpResponse(HttpResponse response) {
			super.setHttpResponse(response);
			JSONObject json = getJSONResult();
			if (json != null) {
				try {
					if (json.getBoolean("success")) {
						JSONArray jsonArray = json.getJSONArray("data");
						accounts = new ArrayList<Account>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObj = jsonArray.getJSONObject(i);
							Account account = new Account();
							String path = jsonObj.getString("id");
							// Drops the first three characters of the id, so "pd/me/docs/5" is
							// stored as "me/docs/5".
							path = path.substring(3);
							account.setPath(path);
							account.setProviderId(jsonObj.getString("providerId"));
							account.setName(jsonObj.getString("displayName"));
							account.setType(jsonObj.getString("cls"));
							// optLong gives 0 for a missing quota or usage.
							account.setspaceQuota(jsonObj.optLong("spaceQuota"));
							account.setspaceUsed(jsonObj.optLong("spaceUsed"));
							account.setProviderUniqueId(jsonObj.getString("uniqueProviderId"));
							if (account.getProviderUniqueId() != 123)
								accounts.add(account);
							Collections.sort(accounts, new GlobalUtilities.ProviderNameComparator());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();            
					setErrorStatus(HttpResult.ERROR_JSON);
				}
			}

			addLocalAccount(accounts);

		}

		List<Account> getAccounts() {
			return(accounts);
		}
	}

	private static class DocumentListResponseHandler implements ResponseHandler<DocumentListResult> {
		public DocumentListResponseHandler() {}
		public DocumentListResult handleResponse(HttpResponse response) {
			DocumentListResult result = new DocumentListResult();
			result.setHttpResponse(response);
			return(result);
		}
	}
	/**
	 * Parses a folder listing and, on failure, tells an expired provider token apart from other
	 * errors.
	 */
	static class DocumentListResult extends JSONSuccessResult {
		private List<Document> documents = new ArrayList<Document>();
		private String accountId;
		private String oauthRenewalUrl;

		DocumentListResult() {
		}
		DocumentListResult(int httpStatus) {
			setHttpStatus(httpStatus);
		}

		public String getAccountId()
		{
			return accountId;
		}
		public String getOauthRenewalUrl()
		{
			return oauthRenewalUrl;
		}

		void setHttpResponse(HttpResponse response) {
			super.setHttpResponse(response);

			JSONObject json = getJSONResult();
			try {

				if (json != null) {
					if (json.getBoolean("success")) {
						JSONArray jsonArray = json.getJSONArray("data");
						documents = new ArrayList<Document>(jsonArray.length());
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObj = jsonArray.getJSONObject(i);
							Document doc = new Document();

							// For an id like "pd/me/docs/5/f1/abc", the stored path is
							// "me/docs/5/f1/abc" and the content id "abc"; an id without "/" keeps
							// the whole id as the content id.
							String id = jsonObj.getString("id");
							String path = id;
							path = path.substring(3);

							int slash = id.lastIndexOf('/');
							String documentId = id.substring(slash + 1);

							doc.setValtaRenPath(path);
							doc.setContentId(documentId);

							// An entry counts as a folder when isFolder is true or its type is
							// "album" or "folder", and folders take their name from "albumName"
							// instead of "name".
							if (jsonObj.optBoolean("isFolder") ||
									"album".equals(jsonObj.optString("type")) ||
									"folder".equals(jsonObj.optString("type"))) {
								doc.setName(jsonObj.getString("albumName"));
								doc.setIsFolder(true);
							} else {
								doc.setName(jsonObj.getString("name"));
							}

							doc.setDateString(jsonObj.optString("update"));
							doc.setSize(jsonObj.optString("size"));
							doc.setProviderId(jsonObj.optString("provider"));
							doc.setProviderUniqueId(jsonObj.optString("uniqueProviderId"));
							doc.setAccount(jsonObj.optString("account"));

							doc.seticonUrl(jsonObj.optString("url"));
							// Restore missing file extensions for this provider
							if (doc.getProviderUniqueId() == 121) {
								add_ext(doc);
							}
							documents.add(doc);
						}
					} else {
						// This overrides the status JSONSuccessResult set. An
						// "invalid-oauth-token" error records the account id and renewal URL; any
						// other error leaves status 0 with the error text. A missing "error" key
						// ends in ERROR_JSON.
						String error = json.getString("error");
						if (error.equals("invalid-oauth-token")) {
							// This is an OAUTH error

							// provider id of the account
							accountId = json.getString("accountId");

							// renewal URL
							oauthRenewalUrl = json.getString("renewalUrl");
							// this is how the caller differentiates between an OAUTH error and a simple success/failure list operation.
							setErrorStatus(HttpResult.ERROR_INVALID_OAUTH_TOKEN);
						} else {
							setErrorStatus(0, error); 
						}
					}
				}  
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				setErrorStatus(HttpResult.ERROR_JSON);
			}
		}

		List<Document> getDocuments() {
			return(documents);
		}

		// add extension
		private boolean add_ext(Document doc) {
			boolean renamed = false;
			// Check if doc has an extension
			int index = doc.getName().lastIndexOf('.');
			String extension = "";
			if (index <= 0) {
				// Append extension based on icon type
				String iconurl = doc.geticonUrl();
				int index1;
				index = iconurl.lastIndexOf('/');
				index1 = iconurl.lastIndexOf('.');
				if ((index1 > 0) && (index > 0)) {
					String type = iconurl.substring(index+1,index1);
					if (type.equals("excel"))
						extension = "xlsx";
					else if (type.equals("ppt"))
						extension = "pptx";
					else if (type.equals("word"))
						extension = "docx";
					else if (type.equals("pdf"))
						extension = "pdf";
					else if (type.equals("psd"))
						extension = "psd";
					else if (type.equals("img"))
						extension = "image";
					else if (type.equals("zip"))
						extension = "zip";
					if (!extension.equals("")) {
						String name = doc.getName();
						doc.setName(name + "." + extension);
						renamed = true;
					}
				}

			}
			return renamed;
		}
	}

	private static class DocumentsCopyResponseHandler implements ResponseHandler<DocumentsCopyResult> {
		public DocumentsCopyResponseHandler() {}
		public DocumentsCopyResult handleResponse(HttpResponse response) {
			DocumentsCopyResult result = new DocumentsCopyResult();
			result.setHttpResponse(response);
			return(result);
		}
	}
	/**
	 * Only the JSONSuccessResult check on "success" applies; the body carries nothing else that is
	 * read.
	 */
	static class DocumentsCopyResult extends JSONSuccessResult {

		DocumentsCopyResult() {
		}
		DocumentsCopyResult(int httpStatus) {
			super(httpStatus);
		}
	}

	private static class DocumentsDeleteResponseHandler implements ResponseHandler<DocumentsDeleteResult> {
		public DocumentsDeleteResponseHandler() {}
		public DocumentsDeleteResult handleResponse(HttpResponse response) {
			DocumentsDeleteResult result = new DocumentsDeleteResult();
			result.setHttpResponse(response);
			return(result);
		}
	}
	/**
	 * Same as DocumentsCopyResult: the status reflects the HTTP code and the "success" flag.
	 */
	static class DocumentsDeleteResult extends JSONSuccessResult {
		DocumentsDeleteResult() {
		}
		DocumentsDeleteResult(int httpStatus) {
			super(httpStatus);
		}
	}

	/**
	 * The stream is passed into the result before setHttpResponse runs, because that method writes
	 * the body into it.
	 */
	private static class DocumentResponseHandler implements ResponseHandler<DocumentResult> {
		private FileOutputStream mFileOutputStream;
		DocumentResponseHandler(FileOutputStream fos) {
			mFileOutputStream = fos;
		}
		public DocumentResult handleResponse(HttpResponse response) {
			DocumentResult result = new DocumentResult();
			result.mFileOutputStream = mFileOutputStream;
			result.setHttpResponse(response);
			return(result);

		}
	}
	/**
	 * On a 200, the body is copied into mFileOutputStream through a 64 KiB buffer; the finally
	 * block then closes the input, closes the caller's output stream and consumes the entity.
	 * Other statuses write nothing and leave the stream open.
	 */
	static class DocumentResult extends HttpResult {
		private static final int IO_BUFFER_SIZE = 64 * 1024;
		FileOutputStream mFileOutputStream;
		DocumentResult() {}

		DocumentResult(int httpStatus) {
			setHttpStatus(httpStatus);
		}
		/**
		 * Returns the number of bytes copied; every chunk is written before any check, so the
		 * check below never stops the copy.
		 */
		private long copy(InputStream in, OutputStream out) throws IOException {
			long totalSize = 0;
			byte[] b = new byte[IO_BUFFER_SIZE];
			int read;
			while ((read = in.read(b)) != -1) {
				out.write(b, 0, read);
				totalSize += read;

				// Quick and dirty check for no such file
				if (totalSize == 12) {
					StringBuffer contents = new StringBuffer();
					for (int i = 0; i < totalSize; i++) 
					{
						contents.append((char)b[i]);
					}
					if ("no such file".equals(contents.toString())) {
						setHttpStatus(HttpResult.ERROR_NO_SUCH_FILE);
					}
				}
			}
			return(totalSize);
		}
		void setHttpResponse(HttpResponse response) {
			setHttpStatus(response.getStatusLine().getStatusCode());
			if (getHttpStatus() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					try {
						inputStream = entity.getContent();
						copy(inputStream, mFileOutputStream);
						mFileOutputStream.flush();
					} catch (OutOfMemoryError ex) {

						String strException = "DocumentResult: OutOfMemoryError: " + ((ex.getMessage()!=null) ? ex.getMessage() : "");
						Log.e(LOG_TAG,strException);
						ex.printStackTrace();
						setErrorStatus(HttpResult.ERROR_OUT_OF_MEMORY);
					}  
					catch (IllegalStateException ex) { 							
						ex.printStackTrace();                     
						setErrorStatus(HttpResult.ERROR_UNKNOWN);
					} catch (IOException ex) {
						ex.printStackTrace();                     
						setErrorStatus(HttpResult.ERROR_IO);
					} finally {
						try {
							if (inputStream != null) {
								inputStream.close();
							}
							if (mFileOutputStream != null) {
								mFileOutputStream.close();
							}
							entity.consumeContent();
						} catch (OutOfMemoryError ex) {
							String strException = "DocumentResult: OutOfMemoryError: " + ((ex.getMessage()!=null) ? ex.getMessage() : "");
							Log.e(LOG_TAG,strException);
							ex.printStackTrace();

							setErrorStatus(HttpResult.ERROR_OUT_OF_MEMORY);
						}  
						catch (IllegalStateException ex) { 							
							ex.printStackTrace();                     
							setErrorStatus(HttpResult.ERROR_UNKNOWN);
						} 
						catch (IOException ex) {
							ex.printStackTrace();                     
							setErrorStatus(HttpResult.ERROR_IO);
						}
					}
				}
			}
		}
	}

	private static class EmailResponseHandler implements ResponseHandler<EmailResult> {
		EmailResponseHandler() {}
		public EmailResult handleResponse(HttpResponse response) {
			EmailResult result = new EmailResult();
			result.setHttpResponse(response);
			return(result);
		}
	}
	/**
	 * Each array element builds a new Email that replaces the previous one, so only the last
	 * element is returned. Fields that are null or missing are skipped, but "attachmentList" is
	 * required: without it the status becomes ERROR_JSON while the partly filled email stays set.
	 */
	static class EmailResult extends JSONArrayResult {
		private Email email;
		Email getEmail() { return(email); }

		EmailResult() {
		}

		EmailResult(int httpStatus) {
			setHttpStatus(httpStatus);
		}

		void setHttpResponse(HttpResponse response) {
			JSONArray jsonArray = parseJSONArrayHttpResponse(response);

			try {
				if (jsonArray != null) {
					for (int emailIndex = 0; emailIndex < jsonArray.length(); emailIndex++) 
					{
						JSONObject jsonEmail = jsonArray.getJSONObject(emailIndex);

						email = new Email();

						if (!jsonEmail.isNull("sender")) 
							email.setSender(jsonEmail.getString("sender"));

						if (!jsonEmail.isNull("from")) 
							email.setFrom(jsonEmail.getString("from"));

						if (!jsonEmail.isNull("to")) 
							email.setTo(jsonEmail.getString("to"));

						if (!jsonEmail.isNull("cc")) 
							email.setCc(jsonEmail.getString("cc"));

						if (!jsonEmail.isNull("date")) 
							email.setDateString(jsonEmail.getString("date"));

						if (!jsonEmail.isNull("subject")) 
							email.setSubject(jsonEmail.getString("subject"));

						if (jsonEmail.has("seen"))
							email.setSeen(jsonEmail.getBoolean("seen"));

						if (jsonEmail.has("hasAttachment"))
							email.setHasAttachments(jsonEmail.getBoolean("hasAttachment"));

						if (!jsonEmail.isNull("body")) 
							email.setBody(jsonEmail.getString("body"));

						JSONArray jsonAttachments = jsonEmail.getJSONArray("attachmentList");

						ArrayList<EmailAttachment> attachments = new ArrayList<EmailAttachment>(jsonAttachments.length());
						for (int i = 0; i < jsonAttachments.length(); i++) 
						{
							JSONObject jsonAttachment = jsonAttachments.getJSONObject(i);
							EmailAttachment attachment = new EmailAttachment();
							attachment.setSizeText(jsonAttachment.getString("sizeText"));
							attachment.setAttachmentName(jsonAttachment.getString("attachmentName"));
							attachment.setAttachmentIndex(jsonAttachment.getInt("attachmentIndex"));
							attachment.setSize(jsonAttachment.getInt("size"));
							attachment.setMessageNumber(jsonAttachment.getInt("messageNumber"));
							attachments.add(attachment);
						}
						email.setAttachments(attachments);

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();            
				setErrorStatus(HttpResult.ERROR_JSON);
			}
		}
	}

	private static class GetOAuthRedirectUrlResponseHandler implements ResponseHandler<GetOAuthRedirectUrlResult> {
		public GetOAuthRedirectUrlResponseHandler() {}
		public GetOAuthRedirectUrlResult handleResponse(HttpResponse response) {
			GetOAuthRedirectUrlResult result = new GetOAuthRedirectUrlResult();
			result.setHttpResponse(response);
			return(result);
		}
	}
	/**
	 * Extends JSONResult directly, so there is no general "success" check; redirectUrl is read
	 * only when "success" is true, and a missing "success" gives ERROR_JSON.
	 */
	static class GetOAuthRedirectUrlResult extends JSONResult {
		private String redirectUrl;
		public String getOAuthRedirectUrl()
		{
			return redirectUrl;
		}
		public GetOAuthRedirectUrlResult() {
		}
		GetOAuthRedirectUrlResult(int httpStatus) {
			setHttpStatus(httpStatus);
		}
		void setHttpResponse(HttpResponse response) {
			JSONObject json = super.parseJSONHttpResponse(response);
			if (json != null) {
				try {
					if (json.getBoolean("success")) {
						redirectUrl = json.getString("redirectUrl");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					setErrorStatus(HttpResult.ERROR_JSON);
				}
			}
		}
	}

	/**
	 * Copies the filter into the result before parsing, since GetProvidersResult.setHttpResponse
	 * reads it.
	 */
	private static class GetProvidersResponseHandler implements ResponseHandler<GetProvidersResult> {
		String providerTypeFilter;
		GetProvidersResponseHandler(String type)
		{
			providerTypeFilter = type;
		}

		public GetProvidersResult handleResponse(HttpResponse response) {
			GetProvidersResult result = new GetProvidersResult();
			result.providerTypeFilter = providerTypeFilter;
			result.setHttpResponse(response);
			return(result);
		}
	}
	/**
	 * Keeps providers of type photos, docs or email, except those named "Backup" or with unique id
	 * 123. A non-null filter must match the type ignoring case, so "DOCS" keeps "docs". The list
	 * is re-sorted with ProviderDisplayNameComparator after each add.
	 */
	static class GetProvidersResult extends JSONResult {
		String providerTypeFilter;
		private ArrayList<Provider> providerList = new ArrayList<Provider>();

		GetProvidersResult() {

		}
		GetProvidersResult(int httpStatus) {
			setHttpStatus(httpStatus);
		}
		void setHttpResponse(HttpResponse response) {
			JSONObject json = parseJSONHttpResponse(response);
			try {
				if (json != null) {
					JSONArray jsonArray = (JSONArray) json.get("providers");
					providerList = new ArrayList<Provider>(jsonArray.length());

					for( int i = 0; i < jsonArray.length(); i++)
					{
						JSONObject obj = jsonArray.getJSONObject(i);
						String providerType = obj.getString("type");
						String providerName = obj.getString("providerName");
						if (("photos".equals(providerType) || "docs".equals(providerType) || "email".equals(providerType)) &&
								!"Backup".equals(providerName)) {
							if (providerTypeFilter == null || (providerType.compareToIgnoreCase(providerTypeFilter) == 0))
							{
								Provider provider = new Provider();

								provider.setProviderID(obj.getInt("providerId"));
								provider.setDisplayName(obj.getString("displayName"));

								provider.setName(providerName);
								provider.setProviderType(providerType);
								provider.setProviderAuthType(obj.getInt("authType"));

								String providerUniqueId = obj.getString("uniqueProviderId");
								provider.setProviderUniqueId(providerUniqueId);
								if (provider.getProviderUniqueId() != 123)
									providerList.add(provider);
								Collections.sort(providerList, new ProviderDisplayNameComparator(this));
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				setErrorStatus(HttpResult.ERROR_JSON);
			}
		}
		List<Provider> getProviders() {
			return(providerList);
		}
	}

	private static class PhotoAccountListResponseHandler implements ResponseHandler<PhotoAccountListResult> {
		public PhotoAccountListResponseHandler() {}
		public PhotoAccountListResult handleResponse(HttpResponse response) {
			PhotoAccountListResult result = new PhotoAccountListResult();
			result.setHttpResponse(response);
			return(result);
		}
	}
	/**
	 * Reads an array of objects with id, name, type and uniqueProviderId. addLocalAccount always
	 * runs afterwards, so a mounted device adds its local entry even on failure.
	 */
	static class PhotoAccountListResult extends JSONArrayResult {
		private List<Account> accounts = new ArrayList<Account>();

		PhotoAccountListResult() {
		}
		PhotoAccountListResult(int httpStatus) {
			setHttpStatus(httpStatus);
		}
		void setHttpResponse(HttpResponse response) {
			JSONArray jsonArray = parseJSONArrayHttpResponse(response);
			if (jsonArray != null) {
				try {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						Account account = new Account();

						account.setProviderId(jsonObj.getString("id"));
						account.setName(jsonObj.getString("name"));
						account.setType(jsonObj.getString("type"));

						account.setProviderUniqueId(jsonObj.getString("uniqueProviderId"));
						accounts.add(account);
						Collections.sort(accounts, new GlobalUtilities.ProviderNameComparator());
					}
				} catch (JSONException e) {
					// setHttpStatus is used here, so the extended text becomes "HTTP status -3".
					setHttpStatus(HttpResult.ERROR_JSON);
					e.printStackTrace();
				}
			}

			addLocalAccount(accounts);

		}
		List<Account> getAccounts() {
			return(accounts);
		}
	}

	private static class PhotoCopyResponseHandler implements ResponseHandler<PhotoCopyResult> {
		public PhotoCopyResponseHandler() {}
		public PhotoCopyResult handleResponse(HttpResponse response) {
			PhotoCopyResult result = new PhotoCopyResult();
			result.setHttpResponse(response);
			return(result);

		}
	}
	/**
	 * Only the first element of the response array is checked; an "error" there gives status 0
	 * with the error text, and an empty array makes getJSONObject(0) throw, giving ERROR_JSON.
	 */
	static class PhotoCopyResult extends JSONArrayResult {
		PhotoCopyResult() {
		}
		PhotoCopyResult(int httpStatus) {
			setHttpStatus(httpStatus);
		}

		void setHttpResponse(HttpResponse response) {
			JSONArray jsonArray = parseJSONArrayHttpResponse(response);
			if (jsonArray != null) {
				try {
					JSONObject copyResult = jsonArray.getJSONObject(0);
					if (copyResult.has("error")) {
						setErrorStatus(HttpResult.ERROR_UNKNOWN, copyResult.getString("error"));
					}
				} catch (JSONException e) {
					e.printStackTrace();            
					setErrorStatus(HttpResult.ERROR_JSON);
				}
			}
		}
	}

	private static class PutDocumentResponseHandler implements ResponseHandler<PutDocumentResult> {
		public PutDocumentResponseHandler() {}
		public PutDocumentResult handleResponse(HttpResponse response) {
			PutDocumentResult result = new PutDocumentResult();
			result.setHttpResponse(response);
			return(result);

		}
	}
	/**
	 * The base class reads only the status, so uploads report success purely from the HTTP code.
	 */
	static class PutDocumentResult extends HttpResult {}

	/**
	 * JSONSuccessResult handles everything; sendAnalyticsInfo also reads its reply into this type.
	 */
	static class SendPrivateCommentResult extends JSONSuccessResult {


		SendPrivateCommentResult() {}
		SendPrivateCommentResult(int httpStatus) {
            super(httpStatus);
        }
        void setHttpResponse(HttpResponse response) {
            super.setHttpResponse(response);
           
        }
	}

    private static class SendPrivateCommentResponseHandler implements ResponseHandler<SendPrivateCommentResult> {
        public SendPrivateCommentResponseHandler() {}
        public SendPrivateCommentResult handleResponse(HttpResponse response) {
            SendPrivateCommentResult result = new SendPrivateCommentResult();
            result.setHttpResponse(response);
            return(result);

        }
    }

	/**
	 * Sends only the first JSON object passed to execute; the result is ignored once it arrives.
	 */
	static class SendAnalyticsInfoTask extends AsyncTask<JSONObject, String, HttpResult> {
		@Override
		protected HttpResult doInBackground(JSONObject... json) {
			return sendAnalyticsInfo(json[0]);
		}
		
		@Override
		protected void onPostExecute(HttpResult result) {
			super.onPostExecute(result);
			// Do nothing, fire and forget
		}
	}
	
	/**
	 * Sends one private comment in the background. An error dialog appears on a failed status, or
	 * when the result or the activity is missing; success shows nothing. The task detaches from
	 * the activity afterwards in every case.
	 */
	static class SendPrivateCommentTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>> 
    extends RotationAwareAsyncTask<ActivityType, Void, Void, SendPrivateCommentResult> {

		private String to;
		private String subject;
		private String message;

		SendPrivateCommentTask (ActivityType activity, String to, String subject, String message) {
			this.attach(activity);
			this.to=to;
			this.subject=subject;
			this.message=message;
		}

		@Override
		public String getProgressMessage() {
			String progressString = getActivity().getString(R.string.documents_sending_private_comments);
			return progressString;
		}

		@Override
		protected SendPrivateCommentResult doInBackground(Void... args) {
			SendPrivateCommentResult result = sendPrivateComment(to,subject, message);
			return result;
		}

		@Override
		protected void onPostExecute(SendPrivateCommentResult result) {
			if (result == null || getActivity() == null) {
				// Treat a missing result as an error
				showErrorDialog(HttpResult.ERROR_UNKNOWN);
			} else if (result.getHttpStatus() != HttpStatus.SC_OK) {
				showErrorDialog(result.getHttpStatus(), result.getExtendedStatus());
			}
			detach();
			
		}
	}

	private static class RegisterUserResponseHandler implements ResponseHandler<RegisterUserResult> {
		public RegisterUserResponseHandler() {}
		public RegisterUserResult handleResponse(HttpResponse response) {
			RegisterUserResult result = new RegisterUserResult();
			result.setHttpResponse(response);
			return(result);

		}
	}
	/**
	 * JSONResult does not read the body on a non-200, so it is still unread here and kept whole as
	 * the registration error; if reading it fails, the status becomes ERROR_PARSE_EXCEPTION or
	 * ERROR_IO.
	 */
	static class RegisterUserResult extends JSONResult {
		private String registrationError;
		String getRegistrationError() {return(registrationError);}

		RegisterUserResult() {}

		RegisterUserResult(int httpStatus) {
			setHttpStatus(httpStatus);
		}
		void setHttpResponse(HttpResponse response) {
			super.setHttpResponse(response);
			if (getHttpStatus() != HttpStatus.SC_OK) {
				try {
					registrationError = EntityUtils.toString(response.getEntity(), "UTF-8");


				} catch (ParseException e) {
					setErrorStatus(HttpResult.ERROR_PARSE_EXCEPTION);
					e.printStackTrace();
				} catch (IOException e) {
					setErrorStatus(HttpResult.ERROR_IO);
					e.printStackTrace();
				}
			}
		}
	}

	private static class RecentContentResponseHandler implements ResponseHandler<RecentContentResult> {
		RecentContentResponseHandler() {}
		public RecentContentResult handleResponse(HttpResponse response) {
			RecentContentResult result = new RecentContentResult();
			result.setHttpResponse(response);
			return(result);

		}
	}
	/**
	 * The response is a two-element array: first an object with per-type counts, then an array of
	 * rows read at the positions below. Several positions are shared between types, for instance 6
	 * is the document name, the photo name and the email header, and 7 is the summary, the photo
	 * caption and the email detail.
	 */
	static class RecentContentResult extends JSONArrayResult {
		private List<RecentContent> recentContentList = new ArrayList<RecentContent>();
		private int numEmails = 0;
		private int numDocuments = 0;
		private int numPhotos = 0;
		private static final int DATE = 9;
		private static final int ITEM_TYPE = 4;
		private static final int SUMMARY = 7;
		private static final int DOCUMENT_NAME = 6;
		private static final int PHOTO_CAPTION = 7;
		private static final int PHOTO_NAME = 6;
		private static final int ACTUAL_URL = 11;
		private static final int THUMBNAIL_URL = 10;
		private static final int PROVIDER_UNIQUE_ID = 1;
		private static final int PROVIDER_ID = 2;
		private static final int PROVIDER_ID_AND_ID = 0;
		private static final int TAGS = 14;
		private static final int EMAIL_DETAIL = 7;
		private static final int EMAIL_FROM = 5;
		private static final int EMAIL_HEADER = 6;

		RecentContentResult() {}

		RecentContentResult(int httpStatus) {
			setHttpStatus(httpStatus);
		}

		List<RecentContent> getRecentContentList() {
			return(recentContentList);
		}

		/**
		 * Counts missing from the first element stay 0. The status set by JSONArrayResult decides
		 * whether anything is parsed at all.
		 */
		void setHttpResponse(HttpResponse response) {
			JSONArray jsonArray = parseJSONArrayHttpResponse(response);
			try {
				if (jsonArray != null) {
					JSONObject counts = jsonArray.getJSONObject(0);
					if (counts.has("Photo")) numPhotos = counts.getInt("Photo");
					if (counts.has("Doc")) numDocuments = counts.getInt("Doc");
					if (counts.has("Email")) numEmails = counts.getInt("Email");
					JSONArray recentsArray = jsonArray.getJSONArray(1);
					for (int i = 0; i < recentsArray.length(); i++) {
						JSONArray recentArray = recentsArray.getJSONArray(i);
						int itemType;
						// Type "1" becomes a photo, "6" an email and "7" a document; "3" is
						// skipped quietly and any other type is logged and skipped.
						String typeString = recentArray.getString(ITEM_TYPE);
						// Item types: 1 = photo, 2 = email, 4 = document
						if ("1".equals(typeString)) {
							itemType = Content.TYPE_PHOTO;
						} else if ("3".equals(typeString)) {
							continue;
						} else if ("6".equals(typeString)) {
							itemType = Content.TYPE_EMAIL;
						} else if ("7".equals(typeString)) {
							itemType = Content.TYPE_DOCUMENT;
						} else {
							Log.w(LOG_TAG, "Unknown recent content type " + typeString);
							continue;
						}
						String account = recentArray.getString(PROVIDER_ID_AND_ID);   //provider.id
						String uniqueProviderId, providerId, date, tags, summary, accountId = "", fileId = "";
						// Split up the id
						int dotIndex = account.indexOf('.');
						if (dotIndex > 0) {
							accountId = account.substring(0, dotIndex);
							fileId = account.substring(dotIndex + 1);
						}
						uniqueProviderId = recentArray.getString(PROVIDER_UNIQUE_ID);
						providerId = recentArray.getString(PROVIDER_ID);
						date = recentArray.getString(DATE);
						// A JSON null summary becomes "" rather than the text "null".
						if (recentArray.isNull(SUMMARY)) {
							summary = "";
						} else {
							summary = recentArray.getString(SUMMARY);							
						}
						RecentContent content = new RecentContent(itemType);
						content.setProviderId(providerId);
						content.setProviderUniqueId(uniqueProviderId);
						content.setContentId(fileId);
						content.setDateString(date);
						content.setSummary(summary);

						// The tags field is required for every type; for photos the second
						// ";"-separated token is the album, so "x;Trip" sets album "Trip", and
						// fewer than two tokens leave the album unset.
						tags = recentArray.getString(TAGS);
						StringTokenizer st = new StringTokenizer(tags, ";");
						int numTokens = st.countTokens();
						switch (itemType) {
						case Content.TYPE_PHOTO:
							String photoName = recentArray.getString(PHOTO_NAME);
							content.setDocumentName(photoName);							
							if  (numTokens >= 2) {								
								st.nextToken();
								String album= st.nextToken();								
								content.setPhotoAlbum(album);
							}
							// The caption may be null; the thumbnail and full URLs are required
							// and throw JSONException when missing.
							String caption = recentArray.isNull(PHOTO_CAPTION) ? null : recentArray.getString(PHOTO_CAPTION);
							String thumbnail = recentArray.getString(THUMBNAIL_URL);
							String photo = recentArray.getString(ACTUAL_URL);							
							content.setPhotoCaption(caption);
							content.setThumbnailURL(thumbnail);
							content.setPhotoURL(photo);
							break;
						case Content.TYPE_EMAIL:																				
							String from = recentArray.getString(EMAIL_FROM);														
							String header = recentArray.getString(EMAIL_HEADER);
							String detail = recentArray.getString(EMAIL_DETAIL);
							content.setEmail(from, header, detail);
							break;
						case Content.TYPE_DOCUMENT:
							String name = recentArray.getString(DOCUMENT_NAME);
							content.setDocumentName(name);
							break;

						}
						recentContentList.add(content);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				setErrorStatus(HttpResult.ERROR_JSON);
			}
		}

		int getNumEmails() {return(numEmails);}
		int getNumDocuments() {return(numDocuments);}
		int getNumPhotos() {return(numPhotos);}
	}

	private static class RecoveryPasswordResponseHandler implements ResponseHandler<RecoveryPasswordResult> {
		public RecoveryPasswordResponseHandler() {}
		public RecoveryPasswordResult handleResponse(HttpResponse response) {
			RecoveryPasswordResult result = new RecoveryPasswordResult();
			result.setHttpResponse(response);
			return(result);

		}
	}
	/**
	 * On 200 the "msg" text is kept; read or parse failures are only logged, so the status stays
	 * 200 with an empty message.
	 */
	static class RecoveryPasswordResult extends HttpResult {
		String message = "";
		RecoveryPasswordResult() {
		}
		RecoveryPasswordResult(int httpStatus) {
			setHttpStatus(httpStatus);
		}
		void setHttpResponse(HttpResponse response) {
			super.setHttpStatus(response);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				try {
					String entityString = EntityUtils.toString(response.getEntity(), "UTF-8");
					JSONObject jsonResult = new JSONObject(entityString);
					message = jsonResult.optString("msg");
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static class ShareResponseHandler implements ResponseHandler<ShareResult> {
		public ShareResponseHandler() {}
		public ShareResult handleResponse(HttpResponse response) {
			ShareResult result = new ShareResult();
			result.setHttpResponse(response);
			return(result);
		}
	}
	/**
	 * Reads "shareId" after the "success" check; a JSON body without it sets ERROR_JSON even when
	 * "success" was true.
	 */
	static class ShareResult extends JSONSuccessResult{
		private String shareId;

		ShareResult() {
		}
		ShareResult(int httpStatus) {
			super(httpStatus);
		}
		String getShareId()
		{
			return shareId;
		}
		void setShareId(String newShareId)
		{
			shareId = newShareId;
		}
		void setHttpResponse(HttpResponse response) {
			super.setHttpResponse(response);
			JSONObject json = getJSONResult();
			if (json != null) {
				try {
					shareId = (String)json.get("shareId");					
				} catch (JSONException e) {
					e.printStackTrace();
					setErrorStatus(HttpResult.ERROR_JSON);
				}
			}
		}
	}
	/**
	 * Runs the whole share flow in the background: create the share, and only if that returns 200
	 * send the invitation to the recipients, then, if that also returns 200, send a confirmation
	 * to the user's own address. The task's result is always the share result, so a failed
	 * invitation or confirmation does not show as an error. On success the activity shows a toast
	 * and finishes.
	 */
	static class ShareTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>> 
	extends RotationAwareAsyncTask<ActivityType, Void, Void, ShareResult> {
		List<Object> objectsToShare;
		String shareTo;
		String sharePassword;
		String shareExpiryDuration;
		boolean shareNotify;
		String shareComments;

		ShareTask (ActivityType activity, List<Object> objs, String to, 
				String password, String expiryDuration, boolean notify, String comments) {
			objectsToShare = objs;
			shareTo = to;
			sharePassword = password;
			shareExpiryDuration = expiryDuration;
			shareNotify = notify;
			shareComments = comments;
			attach(activity);
		}
		@Override
		public String getProgressMessage() {
			String progressString = getActivity().getString(R.string.documents_sharing, objectsToShare.size(), 0);
			return progressString;
		}

		@Override
		protected ShareResult doInBackground(Void... args){
			String fromName = "";
			String fromEmail = "";
			UserInfo ui = UserMgr.getInstance().getUserInfo();
			if(ui != null && !Utils.isEmpty(ui.getFirstName())) {
				fromName =	ui.getFirstName();
				fromEmail = ui.getEmail();
			}
			ShareResult result = ValtaRenService.shareContents(objectsToShare, shareTo, shareExpiryDuration, 
					sharePassword, shareNotify, shareComments);
			if (result.getHttpStatus() == HttpStatus.SC_OK) {
				String shareId = result.getShareId();
				String additionalMessage = shareComments;
				String subject = getActivity().getActivity().getString(R.string.documents_sending_private_comments_subject, fromName);
				StringBuilder documentsString = new StringBuilder();
				for (Object obj : objectsToShare) {
					if (obj instanceof Document) {
						documentsString.append(((Document)obj).getName() + ",");
					} else if (obj instanceof Photo) {
						documentsString.append(((Photo)obj).getDisplayText() + ",");
					}
				}
				// Drops the trailing comma, so "a.pdf,b.jpg," becomes "a.pdf,b.jpg".
				// objectsToShare must hold at least one Document or Photo, or deleteCharAt(-1)
				// throws.
				documentsString.deleteCharAt(documentsString.length() - 1);
				String message = ValtaRenService.getShareSendPrivateComment(documentsString.toString(), shareExpiryDuration, 
						sharePassword, shareId, additionalMessage);
				SendPrivateCommentResult sendPrivateCommentResult = ValtaRenService.sendPrivateComment(shareTo, subject, message);
				if (sendPrivateCommentResult.getHttpStatus() == HttpStatus.SC_OK) {
					subject = getActivity().getActivity().getString(R.string.documents_sending_private_comments_to_self_subject, fromName);
					message = ValtaRenService.getShareSendPrivateCommentToSelf(documentsString.toString(), shareTo, shareExpiryDuration, sharePassword, shareNotify, shareId);
					// fromEmail is "" unless user info with a non-empty first name was found
					// above.
					sendPrivateCommentResult = ValtaRenService.sendPrivateComment(fromEmail, subject, message);
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(ShareResult result) {
			// The progress display is hidden before any outcome is shown, so it never stays up
			// after the task ends.
			hideProgress();
			if (result == null || getActivity() == null) {
				// Treat a missing result as an error
				showErrorDialog(HttpResult.ERROR_UNKNOWN);
			} else if (result.getHttpStatus() != HttpStatus.SC_OK) {
				showErrorDialog(result.getHttpStatus(), result.getExtendedStatus());
			} else {
				String msg = getActivity().getActivity().getString(R.string.documents_confirm_share, objectsToShare.size(), 0);
				Toast.makeText(getActivity().getActivity(), msg, Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
		}
	}

	/**
	 * Holder passed from the UI to AddProviderTask; fields left null are left out of the JSON by
	 * getAddProviderJson.
	 */
	public static class AddProviderParams {
		String displayName;
		String userName;
		String password;
		String confirmPassword;
		String providerId;
		String authType;
		String privateKey;
		String domain;
		String WebdavUrl;
		String FtpUrl;
		String pop_imapUrl;
		String pop_imapPort;
		String smtpUrl;
		String smtpPort;
		String providerName;

		public AddProviderParams(String inDisplayName, String inUserName, String 
				inPW, String inConfirmPW, String inProviderId, String inAuthType,String inPrivateKey,String inDomain,String inWebdavUrl,
				String inFtpUrl,String inpop_imapUrl,String inpop_imapPort,String insmtpUrl,String insmtpPort,String inproviderName)
		{
			displayName =inDisplayName;
			userName=inUserName;
			password=inPW;
			confirmPassword=inConfirmPW;
			providerId = inProviderId;
			authType = inAuthType;
			privateKey=inPrivateKey;
			domain=inDomain;
			WebdavUrl=inWebdavUrl;
			FtpUrl=inFtpUrl;
			pop_imapUrl=inpop_imapUrl;
			pop_imapPort=inpop_imapPort;
			smtpUrl=insmtpUrl;
			smtpPort=insmtpPort;
			providerName=inproviderName;
		}
	}
	
	/**
	 * An inner class, so creating it needs a ValtaRenService instance, such as getInstance(); it
	 * calls the instance method getAddProviderJson. It POSTs the new account with credentials and
	 * cookies and parses the reply with its own handler into AddProviderResult.
	 */
	public class AddProviderTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>> 
	extends RotationAwareAsyncTask<ActivityType, Void, Integer, AddProviderResult> {

		/**
		 * Kept as a field so cancel can abort the request while it is running.
		 */
		HttpPost request;
		private AddProviderParams myParams;

		public AddProviderTask(ActivityType activity,AddProviderParams params) {
			myParams = params;
			attach(activity);
		}

		@Override
		public int getProgressMessageId() {
			return R.string.add_account_progress;
		}

		@Override
		protected AddProviderResult doInBackground(Void... args) {
			AddProviderResult result;
			String uri = APIUtilities.getAddProviderUri();
			request = new HttpPost(uri);
			DefaultHttpClient httpClient = getHttpClient();

			BasicHttpContext localContext = new BasicHttpContext();
			addCredentialsToRequest(request);

			try {
				JSONObject addAccountJson = getAddProviderJson(myParams.displayName, 
						myParams.userName,  myParams.password, myParams.confirmPassword, 
						myParams.providerId, myParams.authType, myParams.privateKey, myParams.domain,
						myParams.WebdavUrl, myParams.FtpUrl, myParams.pop_imapUrl, myParams.pop_imapPort,
						myParams.smtpUrl, myParams.smtpPort, myParams.providerName );
				httpClient.setCookieStore(getCookieStore());
				request.addHeader("Content-Type", "application/json");
				StringEntity entity = new StringEntity(addAccountJson.toString(), HTTP.UTF_8);
				entity.setContentType("application/json");
				request.setEntity(entity); 
				result = httpClient.execute(request, new AddProviderResponseHandler(), localContext);
			} catch (ClientProtocolException e) {
				e.printStackTrace();            
				// Transport failures return a result with status 0 and a short error message
				// instead of null.
				result = new AddProviderResult();
				result.errorMessage="ClientProtocolException";

			} catch (IOException e) {
				e.printStackTrace();            
				result = new AddProviderResult();
				result.errorMessage="I/O Exception";
			}
			return(result);
		}

		/**
		 * Detaching first keeps the result away from the activity; abort makes the running execute
		 * throw, which ends in the IOException branch above.
		 */
		protected void cancel() {
			 detach();
			 if (request != null){
				 request.abort();
			 }
		}

		private class AddProviderResponseHandler implements ResponseHandler<AddProviderResult> {
			@Override
			public AddProviderResult handleResponse(HttpResponse response) {
				AddProviderResult result = new AddProviderResult();
				// The status is set before parsing because parseHttpResponse chooses its branch
				// from it.
				result.httpStatus = response.getStatusLine().getStatusCode();
				try {
					String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
					result.parseHttpResponse(responseString);
				} catch (ParseException e) {
					e.printStackTrace();
					result.errorMessage = "ParseException";
				} catch (IOException e) {
					e.printStackTrace();
					result.errorMessage = "I/O Exception";
				}
				return(result);
			}
		}
	}

	/**
	 * Deletes the photos in the background and returns the status from deletePhotos: 200 only when
	 * every delete succeeded.
	 */
	static class DeletePhotosTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>> 
	extends RotationAwareAsyncTask<ActivityType, Void, Void, Integer> {

		List<Photo>  photosToDelete;

		DeletePhotosTask(ActivityType activity, List<Photo> photos) {

			photosToDelete = photos;
			attach(activity);
		}
		@Override  
		public int getProgressMessageId() {
			return R.string.msg_deleting_photos;
		}
		@Override
		protected Integer doInBackground(Void... args){
			//deletePhotos
			ValtaRenService delService = ValtaRenService.getInstance();
			int httpStatus = delService.deletePhotos(photosToDelete);
			return httpStatus;
		}
	}

	/**
	 * Uploads the new bitmap into the same album, "pd/me/photos/{providerId}/{albumId}", using the
	 * photo's display text as the file name; nothing here deletes the original photo.
	 */
	static class replacePhotoTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>> 
	extends RotationAwareAsyncTask<ActivityType, Void, Void, Integer>{

		Photo photoForReplace;
		Bitmap newPhoto;

		replacePhotoTask(ActivityType activity, Photo photo, Bitmap bitmap) {

			photoForReplace = photo;
			newPhoto = bitmap;		
			attach(activity);
		}

		@Override
		public int getProgressMessageId() {
			return R.string.msg_copying_photos;
		}
		@Override
		protected Integer doInBackground(Void... args){
			// Upload the new photo into the same album: pd/me/photos/{providerId}/{albumId}
			ValtaRenService replaceService = ValtaRenService.getInstance();
			String providerSegment = "/" + photoForReplace.getProviderId();
			String albumSegment = "/" + photoForReplace.getAlbumId();
			int httpStatus =  replaceService.uploadPhoto(photoForReplace.getDisplayText(), "pd/me/photos" +
					providerSegment + albumSegment, newPhoto);
			return httpStatus;
		}

		@Override
		protected void onPostExecute(Integer result) {
		}
	}

	/**
	 * Runs copyPhotos in the background with the activity as Context and reports the outcome.
	 */
	static class CopyPhotosTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>> 
	extends RotationAwareAsyncTask<ActivityType, Void, Void, Integer> {

		List<Photo>  selectedPhotos;
		String srcProviderId;
		String destProviderId;
		String destAlbumId;
		String destAlbumName;
		String destAlbumPath;

		CopyPhotosTask(ActivityType activity, List<Photo> photos, String srcId, String destId,  String albumId, String name, String destAlbumPath) {

			selectedPhotos = photos;
			srcProviderId  = srcId;
			destProviderId = destId;
			destAlbumId = albumId;
			destAlbumName = name;
			this.destAlbumPath = destAlbumPath;
			attach(activity);
		}

		@Override
		public int getProgressMessageId() {
			return R.string.msg_copying_photos;
		}
		@Override
		protected Integer doInBackground(Void... args){
			//photo copy
			ValtaRenService copyService = ValtaRenService.getInstance();
			int httpStatus = copyService.copyPhotos(getActivity(), selectedPhotos, srcProviderId, 
					destProviderId, destAlbumId, destAlbumName, destAlbumPath);
			return httpStatus;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Any status but 200 opens an error dialog; for example, 0 from a failed local copy
			// shows the ERROR_UNKNOWN message.
			if (result.intValue() != HttpStatus.SC_OK) {
				showErrorDialog(result.intValue());
			} else {
				String msg = getActivity().getString(R.string.photos_confirm_copy, destAlbumName);

				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			}


			detach();
		}
	}

    /**
     * Builds the HTML invitation with the user's first name, the message (or a default text when
     * it is empty), the file names and a link to the share id. A password notice is added when a
     * password is set, and an expiry notice unless expirationDays equals "forever" ignoring case,
     * so "7" reads "expire in 7 days". UserMgr must hold user info.
     */
    public static String getShareSendPrivateComment(String documentsString,
    		String expirationDays, String password, String shareId, String additionalMessage) {
    	
		UserInfo userInfo = UserMgr.getInstance().getUserInfo();
	    String firstName = userInfo.getFirstName();
	    StringBuilder htmlBody = new StringBuilder();
	    htmlBody.append("<html><body><table width=\"100%\" cellspacing=\"22\" cellpadding=\"0\" border=\"0\" bgcolor=\"#f1f1f1\" align=\"center\"><tbody><tr><td align=\"center\"><table width=\"600\" cellspacing=\"10\" cellpadding=\"0\" bgcolor=\"#ffffff\" align=\"center\" style=\"border: 1px solid rgb(154, 154, 154);\"><tbody><tr><div style=\"left:0px; top:0px; width:100%;height: 40px;background-image: url(https://www.filedock.example/app/images/header/header_bgstripe.gif);background-repeat: repeat-x;text-align: center !important;overflow: visible;\"><img style=\"padding-left:10px; float:left; height: 40px;\" src = \"https://www.filedock.example/app/images/header/header_logo.png\" width=144 height =40></img> </div></tr>");
	    htmlBody.append("<tr><span style=\"font-family: Arial,Helvetica; font-size: 12pt;font-weight:bold;color:black;\">" + firstName + " shared their files with you using <I>Filedock.</I></span></tr>");
	    if (additionalMessage == null || additionalMessage.length() == 0) {
			String defaultMessage = "Here are photo(s)/document(s) for you";
	        additionalMessage = defaultMessage;
			}
	    htmlBody.append("<tr><td colspan=2><span style=\"font-family: Arial,Helvetica; font-size: 11pt;color:#808080;\">" + additionalMessage + "</span></td></tr>");
	    htmlBody.append("<tr><td colspan=2><span style=\"font-family: Arial,Helvetica; font-size: 11pt;font-weight:bold;color:black;\"> Files: &nbsp;&nbsp;&nbsp;&nbsp;</span><span style=\"font-size: 11pt;color:#808080;\">"+ documentsString + "</span></td></tr>");
	    htmlBody.append("<tr><td align=\"center\" colspan=2><table width=\"140\" bgcolor=\"#ff8b00\"><tbody><tr><td align=\"center\" style=\"font-family: Arial,Helvetica; font-size: 14px; color: white; padding: 5px;\"><strong><a style=\"text-decoration: none; color: rgb(255, 255, 255);\" onClick=\"addAnalyticsEvent('share','View-Share');\" href=\"https://www.filedock.example/app/viewshare.action?ref=" +shareId+ "\"><span style=\"font-family: Arial,Helvetica; font-size: 14pt; text-transform: normal; color: white;\">View Files</span></a></strong></td></tr></tbody></table></td><tr><td colspan=2><span style=\"font-family: Arial,Helvetica; font-size: 11pt; color:#808080;\">");
	    if (password != null && password.length() > 0) {
	    	htmlBody.append("<p>"  + firstName+ " has set a password to protect the files. You need the password to view/download files.</p>" );
	    }
	    if (expirationDays != null && !expirationDays.equalsIgnoreCase("forever")) {
	    	htmlBody.append("<p>" + "Access to the files will expire in "+ expirationDays +" days.</p>");	    	
	    }
	    htmlBody.append("</span></td></tr></tbody><tr><td colspan=2><hr></td></tr><tr><td colspan=2><span style=\"font-family: Arial,Helvetica; font-size: 14px; text-transform: normal;\"><a style=\"text-decoration:none;\" href=\"http://www.filedock.example\"><b>Filedock</b></a> makes sharing your content on the web easier. <a style=\"text-decoration:none;\" href=\"http://www.filedock.example\">Learn more</a>.</span></td></tr></tbody></table></td></tr></tbody></table></body></html>");
	    return  htmlBody.toString();
	  

    }
    /**
     * Reads every email row from the device contacts, keeping duplicates in the order the cursor
     * returns them.
     */
    public static String[] readLocalContactEmails(Context context){
    	
    	 ArrayList<String> emailAddressCollection = new ArrayList<String>();
         // Read From Address Book.
         ContentResolver cr = context.getContentResolver();
         Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
         while (emailCur.moveToNext()) {
             String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
             emailAddressCollection.add(email);
            }
         emailCur.close();
         String[] emailAddresses=new String[emailAddressCollection.size()];
         emailAddressCollection.toArray(emailAddresses);
         return emailAddresses;			        
			
		
    }
    /**
     * Builds the confirmation sent to the user: commas in the file and recipient lists become line
     * breaks, so "a,b" shows as "a<br>b". The password is inserted as given, which prints "null"
     * for a null value, and the notification line depends on notify.
     */
    public static String getShareSendPrivateCommentToSelf(String documentsString, String emailSentTo,
    		String expirationDays, String password, boolean notify, String shareId) {

		UserInfo userInfo = UserMgr.getInstance().getUserInfo();
		String firstName = userInfo.getFirstName();
		String documentNamesInHtml = documentsString.replaceAll(",", "<br>");
		StringBuilder htmlBody = new StringBuilder();
		String emailSentToInHtml = emailSentTo.replaceAll(",", "<br>");	
		String notifyString;
		if(notify){
			notifyString = "Enabled<br><i>You will be notified when someone downloads a file.</i>";
		}
		else{
			notifyString = "None";
		}
	    htmlBody.append("<html><body><table width=\"100%\" cellspacing=\"22\" cellpadding=\"0\" border=\"0\" bgcolor=\"#f1f1f1\" align=\"center\"><tbody><tr><td width=20>&nbsp;</td><td align=\"left\"><table width=\"600\" cellspacing=\"10\" cellpadding=\"0\" bgcolor=\"#ffffff\" align=\"center\" style=\"border: 1px solid rgb(154, 154, 154);\"><tbody><tr><div style=\"left:0px; top:0px; width:100%;height: 40px;background-image: url(https://www.filedock.example/app/images/header/header_bgstripe.gif);background-repeat: repeat-x;text-align: center !important;overflow: visible;\"><img style=\"padding-left:10px; float:left; height: 40px;\" src = \"https://www.filedock.example/app/images/header/header_logo.png\" width=144 height =40></img> </div></tr><tr><td colspan=2>&nbsp;</td></tr>");
		htmlBody.append("<tr><span style=\"font-family: Arial,Helvetica; font-size: 12pt;font-weight:bold;color:black;\">" + firstName + " file share confirmation.</I></span></tr>");
		htmlBody.append("<tr><td colspan=2><hr></td></tr>");
		htmlBody.append("<tr><td colspan=2><table width=\"100%\"><tr><td width=\"100\" style=\"vertical-align:top;\"><span style=\"font-family: Arial,Helvetica; font-size: 11pt;font-weight:bold;color:black;\"> Sent To:</span></td><td style=\"vertical-align:top;\"><span style=\"font-size: 11pt;color:#808080;\">" + emailSentToInHtml + "</span></td></tr></table></td></tr>");
		htmlBody.append("<tr><td colspan=2><hr></td></tr>");
		htmlBody.append("<tr><td colspan=2><table width=\"100%\"><tr><td width=\"100\" style=\"vertical-align:top;\"><span style=\"font-family: Arial,Helvetica; font-size: 11pt;font-weight:bold;color:black;\"> Files:</span></td><td style=\"vertical-align:top;\"><span style=\"font-size: 11pt;color:#808080;\">"+ documentNamesInHtml + "</span></td></tr></table></td></tr>");
		htmlBody.append("<tr><td colspan=2><hr></td></tr>");
		htmlBody.append("<tr><td colspan=2><table width=\"100%\"><tr><td width=\"100\" style=\"vertical-align:top;\"><span style=\"font-family: Arial,Helvetica; font-size: 11pt;font-weight:bold;color:black;\"> Settings:</span></td><td style=\"vertical-align:top;\"><span style=\"font-size: 11pt;color:#808080;\"><b>Password:</b>&nbsp;&nbsp;" +password+ "<br><b>Notifications:</b>&nbsp;&nbsp;" +notifyString+ "<br></span></td></tr></table></td></tr>");
		htmlBody.append("<tr><td colspan=2><hr></td></tr>");
		htmlBody.append("<tr><td colspan=2><table width=\"100%\"><tr><td width=\"100\" style=\"vertical-align:top;\"><span style=\"font-family: Arial,Helvetica; font-size: 11pt;font-weight:bold;color:black;\"> Link:</span></td><td style=\"vertical-align:top;\"><span style=\"font-size: 11pt;color:#808080;\">https://www.filedock.example/app/viewshare.action?ref="+shareId+"</span></td></tr></table></td></tr>");
		htmlBody.append("<tr><td colspan=2><hr></td></tr>");
		htmlBody.append("<tr><td align=\"center\"><span style=\"font-family: Arial,Helvetica; font-size: 11pt;font-weight:bold;color:#808080;\">Click here to view what the recipients will see:</span></td></tr><tr><td align=\"center\" colspan=2><table width=\"140\" bgcolor=\"#ff8b00\"><tbody><tr><td align=\"center\" style=\"font-family: Arial,Helvetica; font-size: 14px; color: white; padding: 5px;\"><strong><a style=\"text-decoration: none; color: rgb(255, 255, 255);\" href=\"https://www.filedock.example/app/viewshare.action?ref=" +shareId+ "\"><span style=\"font-family: Arial,Helvetica; font-size: 14pt; text-transform: normal; color: white;\">View Files</span></a></strong></td></tr></tbody></table></td></tr></tbody>");
		htmlBody.append("<tr><td colspan=2><hr></td></tr>");
		htmlBody.append("<tr><td colspan=2><span style=\"font-family: Arial,Helvetica; font-size: 14px; text-transform: normal;\"><a style=\"text-decoration:none;\" href=\"http://www.filedock.example\"><b>Filedock</b></a>: Access your life. <a style=\"text-decoration:none;\" href=\"http://www.filedock.example\">Learn more</a>.</span></td></tr></tbody></table></td><td width=20>&nbsp;</td></tr></tbody></table></body></html>");

	    return  htmlBody.toString();


    }
}
