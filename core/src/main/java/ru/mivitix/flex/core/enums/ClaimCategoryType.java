/*
 * Defines claim document categories, each with a lookup name, a Russian description and a flag for
 * whether it is required; four are required, while photo and other are not. The Jackson annotation
 * makes each constant serialize as an object built from its getters.
 */
package ru.mivitix.flex.core.enums;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ClaimCategoryType {
    claim("claim", "Претензия", true),
    priceProof("priceProof", "Документы подтверждающие стоимость груза", true),
    propertyProof("propertyProof", "Документы подтверждающие право собственности", true),
    photo("photo", "Фотоматериалы", false),
    other("other", "Иные документы", false),
    insurerDocuments("insurerDocuments", "Документы страхователя", true);


    private String name;
    private String description;
    private Boolean isRequired;

    ClaimCategoryType(String name, String description, Boolean isRequired) {
        this.name = name;
        this.description = description;
        this.isRequired = isRequired;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getRequired() {
        return isRequired;
    }

    /**
     * Linear search on the name field, which matches each constant's identifier, so unlike valueOf
     * it returns null for an unknown or null name instead of throwing.
     */
    public static ClaimCategoryType getByName(String name) {
        for (ClaimCategoryType e : values()) {
            if (e.name.equals(name))
                return e;
        }
        return null;
    }
}
