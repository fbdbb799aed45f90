package com.valtaren.primadeskclient;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.android.Facebook;

import org.apache.http.client.CookieStore;

/**
 * Process-wide singleton holding login credentials, user info, the shared HTTP cookie store and
 * session flags.
 */
public class UserMgr {
	private static final UserMgr sInstance = new UserMgr();
	private Credentials myLoginCredentials;
	private UserInfo userInfo = null;

	private boolean PDaccount = true;
	private boolean userswitch= false;
	private boolean justloggedout = false;


	/** Small setter for PDaccount */
	public void setPDaccount(boolean tf) {
		PDaccount = tf;
	}

/** tiny getter for PDaccount */
	public boolean getPDaccount() {
		return PDaccount;
	}
	/** Small setter for userswitch */
	public void setuserSwitch(boolean tf) {
		userswitch = tf;
	}

	/** tiny getter for userswitch */
	public boolean getuserSwitch() {
		return userswitch;
	}

	/** Small setter for justloggedout */
	public void setjustloggedout(boolean tf) {
		justloggedout = tf;
	}

	/** tiny getter for justloggedout */
	public boolean getjustloggedout() {
		return justloggedout;
	}

	/** Constructor */
	private UserMgr() {

	}

	/**
	 * Retrieve singleton instance for the UserMgr
	 */
	static UserMgr getInstance() {
	    return sInstance;
	}
	
	/**
	 * Prevents the singleton class from being cloned. Cloning a singleton class will
	 * create a new instance of that class which defeats the purpose of a singleton.
	 * @throws CloneNotSupportedException
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
	  throw new CloneNotSupportedException();
	}
	
	/******************************************************************************************/
	
	/** The cookie store used by the ValtaRen */
	private CookieStore cookieStore;

	void setCookieStore( CookieStore cookieStore ) {
		this.cookieStore = cookieStore;
	}

	CookieStore getCookieStore() {
		return cookieStore;
	}
	
	/*****************************************************************************************/

	private void loadCredentials(Context context) {
		// Preferences are read only when nothing is loaded yet. Once credentials are set,
		// including invalid ones, they are never reloaded here.
		if(myLoginCredentials == null)
        {
			myLoginCredentials = Credentials.getCredentialsFromPrefs(context);		
        }
	}


/*****************************************************************************************/
	boolean isFacebookSessionValid(Context context) {
		loadCredentials(context);
		return myLoginCredentials.isFacebook() && myLoginCredentials.isValid();
	}

	/**
	 * Requires credentials already loaded through the Context overload, setCredentials or
	 * logoutUser. If they are null, this throws.
	 */
	boolean isFacebookSessionValid() {
		return myLoginCredentials.isFacebook() && myLoginCredentials.isValid();
	}

	Facebook getFacebook() {
		return myLoginCredentials.getFacebook();
	}

/*****************************************************************************************/
	Credentials getCredentials() {
		return myLoginCredentials;
	}	
	
	/**
	 * Null-safe, unlike the Facebook checks.
	 */
	boolean isUserLoggedIn() {
		return myLoginCredentials != null  &&  myLoginCredentials.isValid();
	}
	
	void setCredentials(Credentials cr) {
		myLoginCredentials = cr;
	}

/*****************************************************************************************/
	UserInfo getUserInfo() {
		return userInfo;
	}
	
	void setUserInfo( UserInfo info ) {
		userInfo = info;
	}

	/**
	 * Order matters: both cookie jars are cleared, then stored credentials, then the service
	 * session, so no request can reuse the old login.
	 */
	void logoutUser( Context context ) {
		// drop all session cookies, both in the HTTP client and in the web views
		CookieStore cookieStore = getCookieStore();
		if( cookieStore != null )
		{
			cookieStore.clear();
		}
		
		// The sync manager must exist before CookieManager is used on older Android versions.
		CookieSyncManager.createInstance( context );
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		
		Credentials.logout( context );
		userInfo = null;
		ValtaRenService.getInstance().logout();
		// An invalid object rather than null keeps the no-argument Facebook checks from throwing
		// and stops loadCredentials from rereading preferences.
		myLoginCredentials = Credentials.makeInvalidCredentials();

		// Stays true until a caller resets it through setjustloggedout.
		justloggedout = true;
	}

	public String getLastError() {
		ValtaRenService service = ValtaRenService.getInstance();
		return service.getLastError();
	}


}
