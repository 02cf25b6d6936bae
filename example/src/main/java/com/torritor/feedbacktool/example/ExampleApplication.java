package com.torritor.feedbacktool.example;

import android.app.Application;

import com.torritor.feedbacktool.sdk.Balto;

public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Reads assets/balto.json; does nothing in a build that is not debuggable.
        Balto.init(this);
    }
}
