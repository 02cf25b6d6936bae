package com.torritor.feedbacktool.sdk;

import java.io.File;

/**
 * Fields of one feedback post, sent by BaltoApi.postFeedback as a multipart form.
 */
public class BaltoPostFeedbackRequest {
    public File image;
    public File thumbnail;
    public String title;
    public String body;
    public String osVer;
    public String device;
    public String deviceSize;
    public String region;
}
