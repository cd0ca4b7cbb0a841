/*
 * Defines claim reasons, each with a lowercase lookup name, a Russian description and the
 * insurance type it applies to: three cargo reasons and one delay reason. The Jackson annotation
 * makes each constant serialize as an object of its getter values.
 */
package ru.mivitix.flex.core.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ClaimReason {
    DAMAGE("damage", "Повреждение", InsuranceType.cargo),
    LOSS("loss", "Утрата", InsuranceType.cargo),
    LACK("lack", "Недостача", InsuranceType.cargo),
    DELAY("delay", "Просрочка доставки", InsuranceType.delay);

    private String name;
    private String description;
    private InsuranceType insuranceType;

    ClaimReason(String name, String description, InsuranceType insuranceType) {
        this.name = name;
        this.description = description;
        this.insuranceType = insuranceType;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public InsuranceType getInsuranceType() {
        return insuranceType;
    }

    /**
     * Matches the lowercase name, not the constant: damage gives DAMAGE, while DAMAGE or null
     * gives null.
     */
    public static ClaimReason getByName(String name) {
        for (ClaimReason e : values()) {
            if (e.name.equals(name))
                return e;
        }
        return null;
    }
}
