/*
 * Holds a project's data as public fields, nesting its Organization and an ArrayList of Build
 * objects. _private is a boxed Boolean, so it can be null, unlike the primitive flags and the
 * newCount int.
 */
package com.torritor.feedbacktool.sdk.models;

import java.util.ArrayList;

public class Project {
    public String id;
    public String name;
    public String full_name;
    public String organization_id;
    public Organization organization;
    public String repo_provider;
    public String repo_provided_id;
    public String issue_provider;
    public String last_pushed_at;
    public String language;
    public String description;
    public ArrayList<Build> builds;
    public Boolean _private;
    public String url;
    public boolean isNew;
    public boolean isHeader;
    public boolean isFooter;
    public int newCount;
}
