// Stand-in for Google Play services' com.google.android.gms.drive.ExecutionOptions (not served):
// whether a created file's completion is reported to the app's DriveEventService, and its tag.
package com.google.android.gms.drive;

public class ExecutionOptions {

    final boolean notifyOnCompletion;
    final String trackingTag;

    private ExecutionOptions(boolean notifyOnCompletion, String trackingTag) {
        this.notifyOnCompletion = notifyOnCompletion;
        this.trackingTag = trackingTag;
    }

    public static class Builder {

        private boolean notifyOnCompletion;
        private String trackingTag;

        public Builder setNotifyOnCompletion(boolean notify) {
            notifyOnCompletion = notify;
            return this;
        }

        public Builder setTrackingTag(String trackingTag) {
            this.trackingTag = trackingTag;
            return this;
        }

        public ExecutionOptions build() {
            return new ExecutionOptions(notifyOnCompletion, trackingTag);
        }
    }
}
