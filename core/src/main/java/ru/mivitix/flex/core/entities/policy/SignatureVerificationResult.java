/*
 * Carries the outcome of a signature check as JSON: a success flag, the signer names and an error
 * message. Jackson fills it through the annotated fields and ignores unknown properties.
 */
package ru.mivitix.flex.core.entities.policy;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class SignatureVerificationResult {

    @JsonProperty("success")
    private boolean success;

    @JsonProperty("signers")
    private Collection<String> signers;

    @JsonProperty("error")
    private String error;

    /**
     * Used by Jackson. It leaves signers null and success false until they are set.
     */
    public SignatureVerificationResult() {
    }

    /**
     * Builds a failed result from an exception: success false, an empty signer list and the
     * exception's message, which may be null.
     */
    public SignatureVerificationResult(Throwable t) {
        this.error = t.getMessage();
        this.signers = new ArrayList<>();
        this.success = false;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Collection<String> getSigners() {
        return signers;
    }

    public void setSigners(Collection<String> signers) {
        this.signers = signers;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
