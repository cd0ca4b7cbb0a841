/*
 * Holds two cashback settings, read from the JSON keys cargo and delay, each an object with one
 * numeric value, and stored as a JSON column through its PGJsonObject base.
 */
package ru.mivitix.flex.loyalty;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import ru.mivitix.flex.core.db.jsonsupport.PGJsonObject;

/**
 * Jackson skips any property named mutable and any unknown key.
 */
@JsonIgnoreProperties(value = "mutable", ignoreUnknown = true)
public class LoyaltyCashbackSettings extends PGJsonObject {
    @JsonProperty("cargo")
    private CashbackSetting cargoCashbackSetting;

    @JsonProperty("delay")
    private CashbackSetting delayCashbackSetting;

    public CashbackSetting getCargoCashbackSetting() {
        return cargoCashbackSetting;
    }

    public void setCargoCashbackSetting(CashbackSetting cargoCashbackSetting) {
        this.cargoCashbackSetting = cargoCashbackSetting;
    }

    public CashbackSetting getDelayCashbackSetting() {
        return delayCashbackSetting;
    }

    public void setDelayCashbackSetting(CashbackSetting delayCashbackSetting) {
        this.delayCashbackSetting = delayCashbackSetting;
    }

    /**
     * Inner, non-static class, so each instance belongs to an enclosing LoyaltyCashbackSettings.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public class CashbackSetting {
        /**
         * Primitive, so a missing value reads as 0.
         */
        @JsonProperty("value")
        private long value;

        public CashbackSetting() { }

        public CashbackSetting(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }

        public void setValue(long value) {
            this.value = value;
        }
    }
}
