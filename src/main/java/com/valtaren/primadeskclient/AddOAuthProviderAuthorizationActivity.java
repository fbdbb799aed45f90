/*
 * Shows the OAuth provider's authorization pages in a WebView and finishes with RESULT_OK once
 * navigation reaches one of the service's callback endpoints and the service accepts the callback.
 * The redirect URL arrives as an extra. One starting with "/" is first resolved by
 * GetOAuthRedirectUrlTask into the provider URL, while any other is loaded directly.
 * shouldOverrideUrlLoading intercepts navigation, rewriting one host's display parameter and
 * handing callback URLs to OAuthCallbackUrlTask instead of loading them. Running tasks outlive
 * configuration changes by being detached in onRetainNonConfigurationInstance and reattached in
 * onCreate.
 */
package com.valtaren.primadeskclient;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class AddOAuthProviderAuthorizationActivity extends BaseTaskActivity<AddOAuthProviderAuthorizationActivity> {

	public static final String EXTRA_PROVIDER_UNIQUE_ID = "EXTRA_PROVIDER_UNIQUE_ID";
	public static final String EXTRA_DISPLAY_NAME = "EXTRA_DISPLAY_NAME";
	/**
	 * This extra must be present, since onCreate calls startsWith on its value.
	 */
	public static final String EXTRA_REDIRECT_URL = "EXTRA_REDIRECT_URL";
	public static final String EXTRA_ACCOUNT_ID= "EXTRA_ACCOUNT_ID";
	public static final String EXTRA_ACCOUNT_UNIQUE_ID = "EXTRA_ACCOUNT_UNIQUE_ID";
	public final static String EXTRA_ACCOUNT_OAUTH_TYPE = "EXTRA_ACCOUNT_OAUTH_TYPE";
	public final static String EXTRA_ENABLE_SEARCH = "EXTRA_ENABLE_SEARCH";
	
	private static final String LOG_TAG = "ValtarenClient AddOAuthProviderAuthorizationActivity";

	private ProgressBar progressBar;

	private WebView webView;
	
	private String redirectUrl;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.add_account_oauth_authorization_screen);

        // Set first so leaving by back or after an error reports a cancel; only the success path
        // of OAuthCallbackUrlTask replaces it.
        setResult(RESULT_CANCELED);

        // A task still running when the screen was recreated, for example on rotation, reports
        // to this instance.
        RotationAwareTask<AddOAuthProviderAuthorizationActivity> task =
                (RotationAwareTask<AddOAuthProviderAuthorizationActivity>) getLastNonConfigurationInstance();
        if (task != null) {
            task.attach(this);
        }
        
        Intent intent = getIntent();
        
        Bundle extras = intent.getExtras();
		this.redirectUrl = extras.getString(EXTRA_REDIRECT_URL);
		
        this.progressBar = (ProgressBar) findViewById(R.id.progressbar);
		
		this.webView = (WebView) findViewById(R.id.add_account_oauth_authorization_webview);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {

				// Hidden once loading completes; loadUrlIntoWebView resets and shows it again for
				// the next load.
				if (progress >= 100) {

					progressBar.setVisibility(View.GONE);
				}

				progressBar.setProgress(progress);

				return;
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.w(LOG_TAG, "onReceivedError: " + errorCode + " url=" + failingUrl + " desc=" + description);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error stops the load; there is no path that proceeds.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (GlobalUtilities.isDebugBuild()) Log.d(LOG_TAG, "shouldOverrideUrlLoading: " + url);

				// Returning true tells the WebView the URL was handled here; false lets it load
				// the URL normally.
				boolean handledUrl = false;

				Uri uri = Uri.parse(url);

				String authority = uri.getAuthority();

				// For this host the URL is rebuilt with the same scheme, authority, path and query
				// pairs, with display set to touch. For example, ?id=1&display=page becomes
				// ?id=1&display=touch. If display is absent, the pairs are copied without adding
				// one.
				if ("www.facebook.com".equals(authority)) {

					// force Facebook's display parameter to "touch"

					final String queryParamDisplay = "display";
					String display = uri.getQueryParameter(queryParamDisplay);
					if (!"touch".equals(display)) {
						Uri.Builder builder = new Uri.Builder()
								.scheme(uri.getScheme())
								.authority(uri.getAuthority())
								.path(uri.getPath());
						List<NameValuePair> nvl;
						// If the URL cannot be parsed as a URI, the builder keeps only scheme,
						// authority and path, so the query is dropped.
						try {
							nvl = URLEncodedUtils.parse(new URI(url), "UTF-8");
							for (NameValuePair nvp : nvl) {
								String key = nvp.getName();
								if (queryParamDisplay.equals(key)) {
									builder.appendQueryParameter(key, "touch");
								} else {
									builder.appendQueryParameter(key, nvp.getValue());
								}
							}
						} catch (URISyntaxException e1) {
							e1.printStackTrace();
						}
						url = builder.build().toString();
					}
					// Loaded explicitly even when unchanged, and reported as handled so the
					// WebView does not also load the original.
					view.loadUrl(url);
					handledUrl = true;
				}
				else if (isValtarenOauthEndpoint(uri)) {

					// Callback URLs are never shown in the WebView; the service processes them in
					// the background.
					OAuthCallbackUrlTask<AddOAuthProviderAuthorizationActivity> oauthCallbackUrlTask = 
							new OAuthCallbackUrlTask<AddOAuthProviderAuthorizationActivity>(AddOAuthProviderAuthorizationActivity.this, uri.toString());

					oauthCallbackUrlTask.execute();
					
					handledUrl = true;
				}

				return handledUrl;
			}
		});

		// start with the redirect URL
		
		if (redirectUrl.startsWith("/")) {
			// Example: "/portal/start" becomes BASE_URI followed by "portal/start", with the
			// leading slash removed.
			String modRedirUrl = APIUtilities.BASE_URI + redirectUrl.substring(1);
			GetOAuthRedirectUrlTask<AddOAuthProviderAuthorizationActivity> getOAuthRedirectUrlTask = 
					new GetOAuthRedirectUrlTask<AddOAuthProviderAuthorizationActivity>(AddOAuthProviderAuthorizationActivity.this, modRedirUrl);
			getOAuthRedirectUrlTask.execute();
		} else {
			loadUrlIntoWebView(redirectUrl);
		}

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detached before being handed over, so the task does not hold the old activity.
		RotationAwareTask<AddOAuthProviderAuthorizationActivity> task = getCurrentTask();
		if (task != null) {
			// Detached before being handed to the new instance, which reattaches it in onCreate.
			task.detach();
		}
		return task;
	}

	private void loadUrlIntoWebView(String url) {
		
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		
		webView.loadUrl(url);
	}
	
	private boolean isValtarenOauthEndpoint(Uri uri) {
		
		boolean result = false;
		
		String authority = uri.getAuthority();
		
		// Authority is compared exactly, so a different subdomain or an explicit port does not
		// match.
		if ("www.app-vendor.example".equals(authority)) {
			
			String path = uri.getPath();
			
			// Exact path comparison with the query ignored; a trailing slash or any other path
			// does not match.
			if (
				("/portal/facebookOauth.action".equals(path) ||
				 "/portal/facebook.action".equals(path) ||
				 "/portal/flickrOauth.action".equals(path) ||
				 "/portal/flickr.action".equals(path) ||
				 "/portal/google.action".equals(path) ||
				 "/portal/myspaceOauth.action".equals(path) ||
				 "/portal/myspace.action".equals(path) ||
				 "/portal/skydrive.action".equals(path) ||
				 "/portal/oauth.action".equals(path) ||
				 "/portal/beboOauth.action".equals(path))) {
				
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Resolves a service-relative redirect into the provider URL in the background. On 200 it
	 * loads that URL; otherwise it shows the error dialog with the status, or 0 when there is no
	 * result.
	 */
	public class GetOAuthRedirectUrlTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>> extends RotationAwareAsyncTask<ActivityType, Void, Integer, ValtaRenService.GetOAuthRedirectUrlResult> {
		
		String redirectUrl;
		
		public GetOAuthRedirectUrlTask(ActivityType activity, String redirectUrl) {
			
			this.redirectUrl = redirectUrl;
            
            attach(activity);
		}
		
		@Override
		protected ValtaRenService.GetOAuthRedirectUrlResult doInBackground(Void... voids) {
			
			return ValtaRenService.getOAuthRedirectUrl(redirectUrl);
		}
		
		@Override
        protected void onPostExecute(ValtaRenService.GetOAuthRedirectUrlResult result) {
			
        	if(result != null && result.getHttpStatus() == 200) {
        		
        		loadUrlIntoWebView(result.getOAuthRedirectUrl());
        		
        	} else {
        		
        		if (result == null) {
            		showErrorDialog(0/*httpStatus*/);
            	} else {
            		showErrorDialog(result.getHttpStatus());
            	}
        	}
        	
        	detach();
		}
	}
	
	/**
	 * Sends an intercepted callback URL to the service. Any status below 400 counts as accepted,
	 * so a 3xx succeeds too. A null result or an error status shows a dialog only while an
	 * activity is attached.
	 */
	public class OAuthCallbackUrlTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>> extends RotationAwareAsyncTask<ActivityType, Void, Integer, ValtaRenService.HttpResult> {
		
		String callbackUrl;
		
		public OAuthCallbackUrlTask(ActivityType activity, String callbackUrl) {
			
			this.callbackUrl = callbackUrl;
	            
	        attach(activity);
		}
		
		@Override
		protected ValtaRenService.HttpResult doInBackground(Void... voids) {
			
			return ValtaRenService.handleOAuthCallback(callbackUrl);
		}
		
		@Override
		protected void onPostExecute(ValtaRenService.HttpResult result) {
			
			if(result != null && result.getHttpStatus() < 400) {
				
				hideProgress();
				
				// Replaces the RESULT_CANCELED set in onCreate, which lets the caller's
				// onActivityResult return the account data.
				getActivity().setResult(RESULT_OK);
				
				getActivity().finish();
				
        	} else {
        		
        		if (getActivity() != null) {
        			
	        		if(result == null) {
	        			
	            		showErrorDialog(0/*httpStatus*/);
	                
	            	} else {
	                	
	            		showErrorDialog(result.getHttpStatus());
	            	}
        		}
        	}
        	
        	detach();
		}
	}
}
