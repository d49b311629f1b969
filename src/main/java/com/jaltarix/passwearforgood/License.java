package com.jaltarix.passwearforgood;

/**
 * A licence as the licence server hands it out: the licensee's email and the licence key.
 */
public class License {

    private final String email;
    private final String license;

    /**
     * Neither value is checked; both are kept exactly as given.
     */
    public License(String email, String license) {
        this.email = email;
        this.license = license;
    }

    public String getEmail() {
        return email;
    }

    public String getLicense() {
        return license;
    }
}
