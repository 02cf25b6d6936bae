/*
 * Holds an organization's id, name, avatar URL and timestamp strings.
 */
package com.torritor.feedbacktool.sdk.models;

public class Organization {
    public String id;
    public String name;
    public String avatarUrl;
    public String insertedAt;
    public String updatedAt;
}
