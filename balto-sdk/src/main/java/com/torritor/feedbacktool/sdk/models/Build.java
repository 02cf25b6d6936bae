/*
 * Holds one build's data as public fields with no behavior. It nests the uploader as a User and
 * the build's feedback as an ArrayList of Feedback, and unlike Feedback it is not Serializable.
 */
package com.torritor.feedbacktool.sdk.models;

import java.util.ArrayList;

public class Build {
    public String id;
    public String app_identifier;
    public String version_name;
    public int numbering;
    public String download_url;
    public String icon_url;
    public String platform;
    public String file_byte_size;
    public boolean installed;
    public boolean update;
    public String organization_id;
    public String project_id;
    public User uploader;
    public String inserted_at;
    public ArrayList<Feedback> feedback;
    public boolean ready_for_review;
    public String user_id;
    public String release_note;
}
