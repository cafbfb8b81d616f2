// Stand-in for the Facebook SDK's Profile (com.facebook.Profile): the signed-in user; with no real sign-in
// there is no current profile.
package com.facebook;

public class Profile {
    private static Profile currentProfile;
    private final String firstName;

    public Profile(String firstName) {
        this.firstName = firstName;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public String getFirstName() {
        return firstName;
    }
}
