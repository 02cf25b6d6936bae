/*
 * Holds a user's data as public string fields. It implements Serializable so that a Feedback,
 * which holds a User, can be serialized as a whole.
 */
package com.torritor.feedbacktool.sdk.models;

import java.io.Serializable;

public class User implements Serializable{
    public String id;
    public String name;
    public String email;
    public String display_name;
    public String avatar_url;
    public String github_id;
    public String github_token;
    public String api_token;
    public String inserted_at;
    public String updated_at;
    public String login;
    public String password;
}
