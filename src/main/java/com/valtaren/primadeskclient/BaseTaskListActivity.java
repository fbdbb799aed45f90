/*
 * ListActivity counterpart of the task-holding base. It keeps the current rotation-aware task,
 * forwards onPause and onResume to that task before the superclass call, and returns this as T
 * from getActivity.
 */
package com.valtaren.primadeskclient;

import android.app.ListActivity;

public class BaseTaskListActivity<T> extends ListActivity implements RotationAwareActivity<T> {

		private RotationAwareTask<T> myCurrentTask;

		@Override
		public RotationAwareTask<T> getCurrentTask() {
			return myCurrentTask;
		}

		public void setCurrentTask(RotationAwareTask<T> task) {
			myCurrentTask = task;
		}

		@SuppressWarnings("unchecked")
		@Override
		public T getActivity() {
			return (T)this;
		}

		@Override
		protected void onPause() {
			if (myCurrentTask != null) {
				myCurrentTask.onPauseActivity();
			}
			super.onPause();
		}

		@Override
		protected void onResume() {
			if (myCurrentTask != null) {
				myCurrentTask.onResumeActivity();
			}
			super.onResume();
		}
		
		@Override
		public void errorDialogButtonClicked() {		
		}
	}
