/*
 * An AsyncTask base that ties background work to whichever activity currently hosts it, so the
 * work and its progress dialog carry on when the activity is recreated. attach stores the
 * activity, registers the task through setCurrentTask and shows a ProgressDialog on it. detach and
 * cancellation hide the dialog, unregister the task and clear the activity. Pause and resume hide
 * and rebuild the dialog. Error dialogs go to the attached activity, or only a warning is logged
 * when there is none or it is finishing. getProgressMessage needs an attached activity, so attach
 * must come before it.
 */
package com.valtaren.primadeskclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

public abstract class RotationAwareAsyncTask<ActivityType extends Activity & RotationAwareActivity<ActivityType>, Params, Progress, Result>
		extends AsyncTask<Params, Progress, Result> implements
		RotationAwareTask<ActivityType> {

	/**
	 * Activity now hosting the task; null before the first attach and after detach.
	 */
	private ActivityType myActivity;
	
	/**
	 * Dialog on the current activity, or null when none is shown; showProgress creates one only
	 * while this is null, so at most one exists at a time.
	 */
	private ProgressDialog mProgressDlg = null;


	@SuppressWarnings("unchecked")
	public void detach() {
		// The dialog is hidden before myActivity is cleared, because hideProgress only dismisses
		// while an activity is present.
		hideProgress();

		if (myActivity != null) {
			myActivity.setCurrentTask(null);
			myActivity = null;
		}
	}

	public void attach(ActivityType activity) {
		// A null activity is ignored: the old activity, if any, stays attached and no dialog is
		// shown.
		if (activity != null)
		{
			myActivity = activity;
			myActivity.setCurrentTask(this);
			showProgress();
		}
	}

	public int getProgressMessageId() {
		return R.string.task_loading;
	}

	public String getProgressMessage() {

		// Dereferences getActivity(), so it needs an attached activity; showProgress calls it only
		// after its null check.
		return getActivity().getString(this.getProgressMessageId());
	}

    public ActivityType getActivity () {
        return myActivity;
    }
	
	protected void showProgress() {
		// A finishing activity's window is about to go away, so no dialog is built on it.
		if( getActivity() != null  &&  !getActivity().isFinishing() )
		{
			if( mProgressDlg == null )
			{
				mProgressDlg = new ProgressDialog( getActivity() );
				mProgressDlg.setMessage( getProgressMessage() );
				mProgressDlg.show();
			}
		}
	}
	
	protected void hideProgress() {
		if( mProgressDlg != null )
		{
			if( mProgressDlg.isShowing() )
			{
				if( getActivity() != null )
				{
					try
					{
						mProgressDlg.dismiss();
					}
					catch( Exception e )
					{
						// dismiss throws IllegalArgumentException if the view is no longer attached
						// to the window manager, in other words the activity is gone.  Ignore it.
					}
				}
			}

			// The reference is dropped even when dismiss was skipped or threw, or the user
			// cancelled the dialog, so the next showProgress builds a fresh dialog on the current
			// activity.
			mProgressDlg = null;
		}
	}
	
	@Override
	public void onPauseActivity() {
		hideProgress();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onResumeActivity() {
		showProgress();
	}

	@Override
	protected void onCancelled() {
		detach();
	}
		
		
	/**
	 * Static form for callers without a task: the OK button only closes the dialog.
	 */
	static void showErrorDialog( final Activity activity, int httpStatus ) {
		showErrorDialog( activity, httpStatus, null );
	}

	/**
	 * The null and finishing cases log the same warning; otherwise the text comes from
	 * getMessageForStatus, with message passed through as it is.
	 */
	private static void showErrorDialog( final Activity activity, int httpStatus, String message ) {

		if( activity == null ) {
			Log.w( "ValtaRenService", "http status " + httpStatus + " returned on defunct activity" );
		}
		else if( !activity.isFinishing() ) {
    		String errorMessage = ValtaRenService.HttpResult.getMessageForStatus( activity, httpStatus, message );

    		new AlertDialog.Builder( activity )
    			.setTitle( activity.getString( R.string.app_name ) )
    			.setMessage( errorMessage )
    			.setPositiveButton( R.string.http_ok, new DialogInterface.OnClickListener() {
    				public void onClick( DialogInterface dialog, int whichButton ) {
    				}
    			} )
    			.create().show();
		}
		else {
			Log.w( "ValtaRenService", "http status " + httpStatus + " returned on defunct activity" );
		}
	}
	
	/**
	 * Unlike the static form, OK here calls back errorDialogButtonClicked on the host activity.
	 */
	private void showErrorDialog2( int httpStatus, String message ) {

		if( myActivity == null  ||  myActivity.isFinishing() ) {
			Log.w( "ValtaRenService", "http status " + httpStatus + " returned on defunct activity" );
			return;
		}
		
		// The final local lets the listener reach the activity that showed the dialog, even if
		// myActivity is cleared or replaced before the click.
		final ActivityType activity = myActivity;
		String errorMessage = ValtaRenService.HttpResult.getMessageForStatus( activity, httpStatus, message );
		new AlertDialog.Builder( myActivity )
			.setTitle( myActivity.getString( R.string.app_name ) )
			.setMessage( errorMessage )
			.setPositiveButton( R.string.http_ok, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int whichButton ) {
					activity.errorDialogButtonClicked();
				}
			} )
			.create().show();
	}

	@Override
	public void showErrorDialog(int httpStatus)
	{
		showErrorDialog2( httpStatus, null );
	}

	@Override
	public void showErrorDialog(int httpStatus, String message)
	{
		showErrorDialog2( httpStatus, message );
	}
}
