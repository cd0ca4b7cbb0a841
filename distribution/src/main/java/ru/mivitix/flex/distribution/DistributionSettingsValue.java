/*
 * Holds one entry of the distribution map: two ratios, each read from and written to JSON under
 * its annotated name. Unknown JSON properties are ignored.
 */
package ru.mivitix.flex.distribution;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DistributionSettingsValue {

    /**
     * Boxed Double keeps a ratio that is missing from the JSON as null instead of 0.0.
     */
    @JsonProperty("distributionRatio")
    private Double distributionRatio;

    @JsonProperty("priceCalculationCallRatio")
    private Double priceCalculationCallRatio;

    /**
     * Jackson needs this no-argument constructor when DistributionSettingsValueConverter calls
     * treeToValue.
     */
    public DistributionSettingsValue(){

    }

    public DistributionSettingsValue(Double distributionRatio, Double priceCalculationCallRatio) {
        this.distributionRatio = distributionRatio;
        this.priceCalculationCallRatio = priceCalculationCallRatio;
    }

    public Double getDistributionRatio() {
        return distributionRatio;
    }

    public void setDistributionRatio(Double distributionRatio) {
        this.distributionRatio = distributionRatio;
    }

    public Double getPriceCalculationCallRatio() {
        return priceCalculationCallRatio;
    }

    public void setPriceCalculationCallRatio(Double priceCalculationCallRatio) {
        this.priceCalculationCallRatio = priceCalculationCallRatio;
    }
}
