/*
 * Contract between a long-running task and its host activity: attachment, progress dialog across
 * pause and resume, and HTTP error dialogs.
 */
package com.valtaren.primadeskclient;

public interface RotationAwareTask<ActivityType> {

    void detach();

    void attach(ActivityType activity);

    int getProgressMessageId();

    String getProgressMessage();

    void onPauseActivity();

    void onResumeActivity();

    ActivityType getActivity();

    void showErrorDialog(int httpStatus);
    void showErrorDialog(int httpStatus, String message);
}
