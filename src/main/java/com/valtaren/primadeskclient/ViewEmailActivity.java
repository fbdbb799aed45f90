/*
 * Shows one Email passed in as a Parcelable extra and starts the mail app for reply, reply-all and
 * forward. onCreate fills sender, recipients and date. An HTML body goes into a WebView; a
 * plain-text body goes into a scrolling TextView with links added. Each button handler builds an
 * ACTION_SENDTO mailto intent through newEmailIntent and starts it.
 */
package com.valtaren.primadeskclient;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;

public class ViewEmailActivity extends Activity {
	
	static final String EXTRA_EMAIL="EXTRA_EMAIL";
	
	Email email;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The extra must be present; a null email fails at the first getter.
        email = (Email) intent.getParcelableExtra( EXTRA_EMAIL );
        setContentView( R.layout.email_screen );
        
        TextView from = (TextView)findViewById( R.id.email_from );
        from.setText( email.getFrom() );
        
        TextView to = (TextView)findViewById( R.id.email_to );
        to.setText( email.getTo() );

        TextView date = (TextView)findViewById( R.id.email_date );
        date.setText( email.getDateString() );
            
        TextView body = (TextView)findViewById( R.id.email_body );
        WebView bodyWebView = (WebView)findViewById( R.id.email_body_webview );
        if( email.isHtml() )
        {
        	body.setVisibility( View.GONE );
        	bodyWebView.setVisibility( View.VISIBLE );

        	// No base URL, so relative links in the HTML do not resolve against any site.
        	bodyWebView.loadDataWithBaseURL(null, email.getBody(), "text/html", "UTF-8", null);
        }
        else
        {
        	body.setVisibility( View.VISIBLE );
        	bodyWebView.setVisibility( View.GONE );

        	// Auto-linking is switched off and links are added by one Linkify.addLinks call after
        	// setText.
        	body.setAutoLinkMask( 0 );
        	body.setText( email.getBody() );
        	Linkify.addLinks( body, Linkify.ALL );
        	body.setMovementMethod( new ScrollingMovementMethod() );
        }
	}

	/**
	 * Recipients and CC go in as extras. The body goes in as Spanned rich text under EXTRA_TEXT.
	 */
	public static Intent newEmailIntent( String [] address, String subject, Spanned body, String[] cc ) {
		Intent intent = new Intent( Intent.ACTION_SENDTO );
		intent.setType( "html/plain" );
		// The bare mailto: URI carries no address; recipients come only from EXTRA_EMAIL.
		intent.setData( Uri.parse("mailto:") );
		intent.putExtra( Intent.EXTRA_EMAIL, address );
		intent.putExtra( Intent.EXTRA_TEXT, body );
		intent.putExtra( Intent.EXTRA_SUBJECT, subject );
		intent.putExtra( Intent.EXTRA_CC, cc );
		return intent;
	}
	
	public void replyButtonClick( View v ) {
		Intent i = newEmailIntent( 
				  new String [ ] { email.getFrom() }, 
                  "Re: " + email.getSubject(), 
                  Html.fromHtml( "" ), 
                  new String[] { "" } );
		startActivity( i );
	}
	
	public void replyAllButtonClick( View v ) {
		// Example: to "a@x, b@x" from "c@x" gives ["a@x", " b@x", "c@x"]; split keeps the space
		// after each comma.
		String [] toSubList = email.getTo().split( "," );
		String [] toList = Arrays.copyOf( toSubList, toSubList.length +1 );
		toList[ toSubList.length ] = email.getFrom();			

		Intent i = newEmailIntent( 
				  toList,
                  "Re: " + email.getSubject(), 
                  Html.fromHtml( "" ),
                  new String[] { "" } );
		startActivity( i );
	}
	
	public void forwardButtonClick( View v ) {
		Intent i = newEmailIntent( 
				  new String [ ] { "" }, 
                  "Fwd: " + email.getSubject(), 
                  Html.fromHtml( email.getBody() ), 
                  new String[] { "" } );
		startActivity( i );
	}
}
