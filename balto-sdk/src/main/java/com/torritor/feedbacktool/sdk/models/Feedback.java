/*
 * Holds one feedback entry as public fields. The class is Serializable, but thumbnail is transient
 * because Bitmap is not Serializable, so a deserialized copy always has a null thumbnail. The user
 * field serializes along with it.
 */
package com.torritor.feedbacktool.sdk.models;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Feedback implements Serializable {
    public String body;
    public String buildId;
    public int number;
    public int providedNumber;
    public transient Bitmap thumbnail;
    public String imageUrl;
    public User user;
    public String insertedAt;
    public boolean closed;
    public String deviceModel;
    public String deviceOsVersion;
    public String deviceSize;
    public String deviceRegion;
    public String provider;
    public String providedId;
    public String providedUrl;
    public boolean readyForReview;

    public String title;
    public String owner;
    public String repoName;
}
