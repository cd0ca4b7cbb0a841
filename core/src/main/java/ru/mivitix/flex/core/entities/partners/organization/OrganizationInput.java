/*
 * Carries an organization's registration, banking and contact details as a Jackson-mapped input
 * object. Each field is bound to a JSON property of the same name, so incoming JSON fills the
 * fields directly and outgoing JSON uses the same keys. toJson writes the current values as a JSON
 * string, or gives null if writing fails. toString renders the values as readable text.
 */
package ru.mivitix.flex.core.entities.partners.organization;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

public class OrganizationInput {

    /**
     * Explicit property names keep the JSON keys fixed even if a Java field is renamed later. Keys
     * absent from the input leave their fields null.
     */
    @JsonProperty("name")
    private String name;

    @JsonProperty("individualTaxNumber")
    private String individualTaxNumber;

    @JsonProperty("codeOfReasonRegistration")
    private String codeOfReasonRegistration;

    @JsonProperty("bankIdentificationCode")
    private String bankIdentificationCode;

    @JsonProperty("operatingAccountNumber")
    private String operatingAccountNumber;

    @JsonProperty("correspondentAccountNumber")
    private String correspondentAccountNumber;

    @JsonProperty("legalAddress")
    private String legalAddress;

    @JsonProperty("bankName")
    private String bankName;

    @JsonProperty("fullName")
    private String fullName;

    @JsonProperty("legalForm")
    private String legalForm;

    @JsonProperty("businessAndOrganizationClassificationCode")
    private String businessAndOrganizationClassificationCode;

    @JsonProperty("primaryStateRegistrationNumber")
    private String primaryStateRegistrationNumber;

    @JsonProperty("phoneNumber")
    private String phoneNumber;

    /**
     * Included in toJson output but not printed by toString.
     */
    @JsonProperty("domain")
    private String domain;

    /**
     * Plain accessors. Each implied property name equals its field's JSON name, so Jackson treats
     * a getter and its annotated field as one property rather than two.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIndividualTaxNumber() {
        return individualTaxNumber;
    }

    public void setIndividualTaxNumber(String individualTaxNumber) {
        this.individualTaxNumber = individualTaxNumber;
    }

    public String getCodeOfReasonRegistration() {
        return codeOfReasonRegistration;
    }

    public void setCodeOfReasonRegistration(String codeOfReasonRegistration) {
        this.codeOfReasonRegistration = codeOfReasonRegistration;
    }

    public String getBankIdentificationCode() {
        return bankIdentificationCode;
    }

    public void setBankIdentificationCode(String bankIdentificationCode) {
        this.bankIdentificationCode = bankIdentificationCode;
    }

    public String getOperatingAccountNumber() {
        return operatingAccountNumber;
    }

    public void setOperatingAccountNumber(String operatingAccountNumber) {
        this.operatingAccountNumber = operatingAccountNumber;
    }

    public String getCorrespondentAccountNumber() {
        return correspondentAccountNumber;
    }

    public void setCorrespondentAccountNumber(String correspondentAccountNumber) {
        this.correspondentAccountNumber = correspondentAccountNumber;
    }

    public String getLegalAddress() {
        return legalAddress;
    }

    public void setLegalAddress(String legalAddress) {
        this.legalAddress = legalAddress;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getLegalForm() {
        return legalForm;
    }

    public void setLegalForm(String legalForm) {
        this.legalForm = legalForm;
    }

    public String getBusinessAndOrganizationClassificationCode() {
        return businessAndOrganizationClassificationCode;
    }

    public void setBusinessAndOrganizationClassificationCode(String businessAndOrganizationClassificationCode) {
        this.businessAndOrganizationClassificationCode = businessAndOrganizationClassificationCode;
    }

    public String getPrimaryStateRegistrationNumber() {
        return primaryStateRegistrationNumber;
    }

    public void setPrimaryStateRegistrationNumber(String primaryStateRegistrationNumber) {
        this.primaryStateRegistrationNumber = primaryStateRegistrationNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Builds a new ObjectMapper on every call, so no mapper settings are shared with the rest of
     * the program. Null fields are written as JSON null under the default settings.
     */
    public String toJson() {
        try {
            // Any exception, including a Jackson processing failure, is caught and reported as
            // null. Callers must therefore check the result before using it.
            return new ObjectMapper().writeValueAsString(this);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Concatenation prints null fields as the text null. Fields appear in declaration order
        // through phoneNumber, and domain is not printed.
        return "Organization{" + ", name='" + name + '\'' +
                ", individualTaxNumber='" + individualTaxNumber + '\'' +
                ", codeOfReasonRegistration='" + codeOfReasonRegistration + '\'' +
                ", bankIdentificationCode='" + bankIdentificationCode + '\'' +
                ", operatingAccountNumber='" + operatingAccountNumber + '\'' +
                ", correspondentAccountNumber='" + correspondentAccountNumber + '\'' +
                ", legalAddress='" + legalAddress + '\'' +
                ", bankName='" + bankName + '\'' +
                ", fullName='" + fullName + '\'' +
                ", legalForm='" + legalForm + '\'' +
                ", businessAndOrganizationClassificationCode='" + businessAndOrganizationClassificationCode + '\'' +
                ", primaryStateRegistrationNumber='" + primaryStateRegistrationNumber + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                '}';
    }
}
