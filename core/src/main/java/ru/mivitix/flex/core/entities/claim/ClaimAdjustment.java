/*
 * Groups a claim, its categories and its resolution into a single JSON response with the keys
 * claim, categories and resolution. ClaimAdjustManager fills it through the setters. Unknown
 * properties are ignored when the object is read back from JSON.
 */
package ru.mivitix.flex.core.entities.claim;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClaimAdjustment {

    @JsonProperty("claim")
    private Claim claim;

    /**
     * Holds the categories already sorted by enum order, each with its files, questions and
     * comments filled in.
     */
    @JsonProperty("categories")
    private List<ClaimCategory> claimCategories;

    @JsonProperty("resolution")
    private ClaimResolution claimResolution;

    public Claim getClaim() {
        return claim;
    }

    public void setClaim(Claim claim) {
        this.claim = claim;
    }

    public List<ClaimCategory> getClaimCategories() {
        return claimCategories;
    }

    public void setClaimCategories(List<ClaimCategory> claimCategories) {
        this.claimCategories = claimCategories;
    }

    public ClaimResolution getClaimResolution() {
        return claimResolution;
    }

    public void setClaimResolution(ClaimResolution claimResolution) {
        this.claimResolution = claimResolution;
    }
}
