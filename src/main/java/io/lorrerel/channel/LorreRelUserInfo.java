/*
 * Profile of a user read from a login channel; its fields are set once in the constructor and have
 * no setters. LorreRelChannel links the user in LorreRel with the id and the token.
 */
package io.lorrerel.channel;

public class LorreRelUserInfo {
    private String id;
    private String name;
    private String profileUrl;
    private String email;
    private String token;

    public LorreRelUserInfo(String id, String name, String profileUrl, String email, String token) {
        this.id = id;
        this.name = name;
        this.profileUrl = profileUrl;
        this.email = email;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }
}
