/*
 * Stand-in for Umeng's feedback service, which no registry serves: it opens no feedback screen
 * and changes nothing.
 */
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

    public FeedbackAgent(Context context) {
    }

    public void startFeedbackActivity() {
    }
}
