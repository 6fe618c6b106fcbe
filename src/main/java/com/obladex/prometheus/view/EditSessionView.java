/*
 * Contract for a screen that edits a session's times. It shows the start and end times, enables
 * saving, alerts on an invalid duration, no change or a network error, shows progress and success,
 * and opens a time picker that reports the picked time through TimePickerCallback.
 */
package com.obladex.prometheus.view;

public interface EditSessionView {
    public void displayStartTime(String startTime);
    public void displayEndTime(String endTime);
    public void alertDurationInvalid();
    public void setSaveEnabled(boolean b);
        public void alertNothingChanged();

        public void alertNetworkError();

        public void showProgress(int progressRes);

        public void success();

        public void hideProgress();

        public void showTimePicker(long initTime, long startTime, long endTime, TimePickerCallback cb);

        public static interface TimePickerCallback {
                public void onTimePick(long startTime);
        }
}
