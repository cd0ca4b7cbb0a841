/*
 * Immutable outcome of enrolling a user. The constructor chosen fixes the success flag, message
 * and token, and there are no setters.
 */
package ru.mivitix.fabric.connector.requests;

public class UserEnrollResponse {
    private Boolean success;
    private String secret;
    private String message;
    private String token;

    /**
     * Failure form: success is false and the token is empty. The secret stays empty in both forms.
     */
    public UserEnrollResponse (String user) {
        this.success = false;
        this.secret = "";
        this.message = String.format("%s enrolled failed", user);
        this.token = "";
    }

    /**
     * Success form: success is true and the token is the one passed in.
     */
    public UserEnrollResponse (String user, String token) {
        this.success = true;
        this.secret = "";
        this.message = String.format("%s enrolled Sucessfully", user);
        this.token = token;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getSecret() {
        return secret;
    }

    public String getMessage() {
        return message;
    }

    public String getToken() {
        return token;
    }
}
