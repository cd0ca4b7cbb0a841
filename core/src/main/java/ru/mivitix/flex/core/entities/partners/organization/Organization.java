/*
 * Maps one organization row, keyed by its MSP, to a JPA entity that also serves as a Jackson JSON
 * payload, with its emails held as child OrganizationEmail rows. Instances come from JPA or
 * Jackson through the no-arg constructor, from four key fields, or from an OrganizationInfo proto
 * message, which also builds and links the email children. Each field carries up to three separate
 * names: its column, its JSON property and its proto getter, so renaming one leaves the others
 * untouched. toJson and toString render the current state, emails list included.
 */
package ru.mivitix.flex.core.entities.partners.organization;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import ru.mivitix.flex.core.control.proto.OrganizationInfo;
import ru.mivitix.flex.core.db.BlockchainEntity;
import ru.mivitix.flex.core.enums.OrganizationType;

/**
 * Jackson skips Hibernate proxy properties and ignores unknown JSON fields when reading.
 */
@Entity
@Table(name = "organization")

@JsonIgnoreProperties(value = {"hibernateLazyInitializer", "handler"}, ignoreUnknown = true)
public class Organization extends BlockchainEntity {
    // The MSP is both the primary key and the "msp" JSON property.
    @Id
    @Column(name="msp")
    @JsonProperty("msp")
    private String msp;

    // Column and JSON property share the name here; the key-field constructor takes it as an
    // argument and the proto constructor reads it from getName().
    @Column(name="name")
    @JsonProperty("name")
    private String name;

    // Stored as the enum constant's name in the "role" column. Renaming a constant orphans
    // existing rows, and findAllByRole must receive this name.
    @Enumerated(EnumType.STRING)
    @Column(name="role")
    @JsonProperty("type")
    private OrganizationType type;

    // Stored in column "channel" but exposed as "channelId" in JSON.
    @Column(name="channel")
    @JsonProperty("channelId")
    private String channelId;

    // Column names are short codes while JSON names are descriptive. Changing a JsonProperty
    // changes the API payload, not the table.
    @Column(name="inn")
    @JsonProperty("individualTaxNumber")
    private String individualTaxNumber;

    // Like inn, the kpp, bik, okpo and ogrn columns carry short codes under longer JSON names, so
    // a client that sends "kpp" instead of "codeOfReasonRegistration" has the value silently
    // dropped by ignoreUnknown.
    @Column(name="kpp")
    @JsonProperty("codeOfReasonRegistration")
    private String codeOfReasonRegistration;

    @Column(name="bik")
    @JsonProperty("bankIdentificationCode")
    private String bankIdentificationCode;

    // Account numbers are kept as String, so leading zeros survive and no numeric range or
    // overflow applies.
    @Column(name="operating_account_number")
    @JsonProperty("operatingAccountNumber")
    private String operatingAccountNumber;

    @Column(name="correspondent_account_number")
    @JsonProperty("correspondentAccountNumber")
    private String correspondentAccountNumber;

    @Column(name="legal_address")
    @JsonProperty("legalAddress")
    private String legalAddress;

    @Column(name="bank_name")
    @JsonProperty("bankName")
    private String bankName;

    @Column(name="full_name")
    @JsonProperty("fullName")
    private String fullName;

    @Column(name="legal_form")
    @JsonProperty("legalForm")
    private String legalForm;

    // okpo is another short-code column; its JSON name is the long
    // "businessAndOrganizationClassificationCode".
    @Column(name="okpo")
    @JsonProperty("businessAndOrganizationClassificationCode")
    private String businessAndOrganizationClassificationCode;

    @Column(name="ogrn")
    @JsonProperty("primaryStateRegistrationNumber")
    private String primaryStateRegistrationNumber;

    @Column(name="phone_number")
    @JsonProperty("phoneNumber")
    private String phoneNumber;

    // domain is read from the proto in the proto constructor.
    @Column(name="domain")
    @JsonProperty("domain")
    private String domain;

    // OrganizationEmail owns the relation through its organization field. Cascade ALL saves and
    // deletes emails together with the organization; an email left out of an update is deleted.
    @Column(name="emails")
    @JsonProperty("emails")
    @OneToMany(mappedBy="organization", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<OrganizationEmail> emails;

    // No-arg constructor for JPA and Jackson.
    public Organization() { }

    // Sets only the key fields. Every other field, including emails, stays null.
    public Organization(String msp, String name, OrganizationType type, String channelId) {
        // msp has no generated value, so the caller must pass it here, or set it before
        // persisting, for the entity to get an identifier.
        this.msp = msp;
        this.name = name;
        this.type = type;
        this.channelId = channelId;
    }

    // Copies every field from the proto message except channelId, which stays null here.
    public Organization(OrganizationInfo oi) {
        // A null message fails here with NullPointerException; unset string fields in a protobuf
        // message come back as empty strings, so this constructor yields "" where the key-field
        // constructor leaves null.
        this.msp = oi.getMSP();
        this.name = oi.getName();
        // getRole already returns OrganizationType, so no name lookup is needed before it is
        // stored by name in the role column.
        this.type = oi.getRole();
        this.individualTaxNumber = oi.getIndividualTaxNumber();
        this.codeOfReasonRegistration = oi.getCodeOfReasonRegistration();
        this.bankIdentificationCode = oi.getBankIdentificationCode();
        this.operatingAccountNumber = oi.getOperatingAccountNumber();
        this.correspondentAccountNumber = oi.getCorrespondentAccountNumber();
        this.legalAddress = oi.getLegalAddress();
        this.bankName = oi.getBankName();
        this.fullName = oi.getFullName();
        this.legalForm = oi.getLegalForm();
        this.businessAndOrganizationClassificationCode = oi.getBusinessAndOrganizationClassificationCode();
        this.primaryStateRegistrationNumber = oi.getPrimaryStateRegistrationNumber();
        this.phoneNumber = oi.getPhoneNumber();
        this.domain = oi.getDomain();
        // Each proto email becomes one new OrganizationEmail, in order; for example a message with
        // two emails gives a list of two entries, and a message with none gives an empty list
        // rather than null.
        this.emails = oi.getEmailsList()
                .stream()
                .map(mail -> new OrganizationEmail(mail))
                .collect(Collectors.toList());
        // Each email needs its back reference, because the mapping side stores the foreign key.
        // Without it, saved emails would have no organization link.
        for (OrganizationEmail e : this.emails) {
            e.setOrganization(this);
        }
    }

    public String getMsp() {
        return msp;
    }

    // msp is the @Id, so changing it on an entity JPA already manages alters its identifier, which
    // Hibernate rejects at flush; change it only on new or detached instances.
    public void setMsp(String msp) {
        this.msp = msp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OrganizationType getType() {
        return type;
    }

    public void setType(OrganizationType type) {
        this.type = type;
    }

    public String getChannelId() {
        return channelId;
    }

    // The proto constructor leaves channelId null, so callers that build from OrganizationInfo set
    // it here before saving.
    public void setChannelId(String channelId) {
        this.channelId = channelId;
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

    // Returns the live list, so adding or removing entries on a managed entity is what cascade and
    // orphanRemoval act on.
    public List<OrganizationEmail> getEmails() {
        return emails;
    }

    // Emails passed in are not given their back reference here; each needs setOrganization(this)
    // as in the proto constructor, or its foreign key stays empty. Replacing the whole list on a
    // managed entity with orphanRemoval is rejected by Hibernate, so modifying the existing list
    // is the usual path.
    public void setEmails(List<OrganizationEmail> emails) {
        this.emails = emails;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    // Returns null instead of throwing when serialization fails, so callers must check for null.
    public String toJson() {
        try {
            // A fresh ObjectMapper is built per call and reads the class annotations, so the enum
            // appears under "type" as its constant name and the channel under "channelId", while
            // the Hibernate proxy properties are skipped.
            return new ObjectMapper().writeValueAsString(this);
        } catch (Exception ex) {
            return null;
        }
    }

    // Reading emails on a detached entity with an uninitialized lazy collection throws
    // LazyInitializationException.
    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null prints as 'null' and an empty
        // proto value as ''; type and emails are unquoted and emails uses the list's own toString.
        return "Organization{" +
                "msp='" + msp + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", channelId='" + channelId + '\'' +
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
                ", emails=" + emails +
                '}';
    }
}
