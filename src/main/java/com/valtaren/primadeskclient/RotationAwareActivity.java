/*
 * Exposes the current activity, an error-dialog callback, and the running task slot.
 */
package com.valtaren.primadeskclient;

interface RotationAwareActivity<ActivityType> {

    ActivityType getActivity();
    void errorDialogButtonClicked();
    RotationAwareTask<ActivityType> getCurrentTask();
    void setCurrentTask(RotationAwareTask<ActivityType> task);
}
