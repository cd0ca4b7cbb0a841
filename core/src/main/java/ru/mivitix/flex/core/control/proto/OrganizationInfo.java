/*
 * Holds one organization record as an immutable protocol-buffer message of twenty numbered fields,
 * with a Builder for composing and editing it. Bytes come in through PARSER, which runs the
 * private parsing constructor tag by tag. writeTo and getSerializedSize write the message back
 * out, skipping fields left at their defaults, and equals and hashCode compare field values.
 * buildPartial hands the Builder's map and email list to the new message and marks them shared, so
 * the Builder copies them before its next edit. Each string field stores a String or a ByteString
 * and converts between them lazily, caching whichever form was last asked for.
 */
package ru.mivitix.flex.core.control.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntry;
import com.google.protobuf.MapField;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.WireFormat;

import java.io.IOException;

import org.hyperledger.fabric.protos.peer.Configuration;

import ru.mivitix.flex.core.enums.OrganizationType;

/**
 * Protobuf type {@code OrganizationInfo}
 */
public final  class OrganizationInfo extends
        GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:OrganizationInfo)
        OrganizationInfoOrBuilder {
    private static final long serialVersionUID = 0L;
    /**
     * Only buildPartial assigns this field, and it stores zero. Presence in this message is judged
     * by null references and empty values, not by bits.
     */
    private int bitField0_;
    // Use OrganizationInfo.newBuilder() to construct.
    private OrganizationInfo(GeneratedMessageV3.Builder<?> builder) {
        // buildPartial comes through here with the Builder and then assigns every field of the new
        // instance itself, so this constructor sets none of this class's own fields.
        super(builder);
    }
    /**
     * Puts every field at its default: empty strings, role number 0 and the immutable empty email
     * list. The map and both submessage fields stay null, which their accessors report as empty or
     * unset. DEFAULT_INSTANCE and the parsing constructor both start from this state.
     */
    private OrganizationInfo() {
        mSP_ = "";
        name_ = "";
        domain_ = "";
        role_ = 0;
        individualTaxNumber_ = "";
        codeOfReasonRegistration_ = "";
        bankIdentificationCode_ = "";
        operatingAccountNumber_ = "";
        correspondentAccountNumber_ = "";
        legalAddress_ = "";
        bankName_ = "";
        fullName_ = "";
        legalForm_ = "";
        businessAndOrganizationClassificationCode_ = "";
        primaryStateRegistrationNumber_ = "";
        phoneNumber_ = "";
        emails_ = java.util.Collections.emptyList();
    }

    @Override
    public final UnknownFieldSet
    getUnknownFields() {
        // The parsing constructor collects here every tag this type doesn't recognise. writeTo
        // emits them again, and equals and hashCode take them into account.
        return this.unknownFields;
    }
    /**
     * Reads the input one tag at a time until readTag returns 0 at the end of input or an unknown
     * field ends the loop. Each tag packs the field number and wire type as (number << 3) | type,
     * so field 1 sent as a length-delimited value arrives as tag 10. Fields are accepted in any
     * order. A string or enum field that appears twice keeps the last value seen.
     */
    private OrganizationInfo(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // A null registry is refused before any byte is read, because the loop passes it on to
        // every nested message it reads.
        if (extensionRegistry == null) {
            throw new NullPointerException();
        }
        // Flags for containers this parse created itself. 0x00000010 marks that anchorPeerIPs_ now
        // holds a fresh MapField, and 0x00080000 that emails_ is a fresh ArrayList. Each container
        // is therefore created once, and the finally block knows whether there is a list to
        // freeze.
        int mutable_bitField0_ = 0;
        // Everything with an unrecognised tag accumulates here. It is built into unknownFields
        // once the loop stops, whether the loop ended normally or by an exception.
        UnknownFieldSet.Builder unknownFields =
                UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    // readTag yields 0 only when the input has no more bytes, which is the normal
                    // end of a message.
                    case 0:
                        done = true;
                        break;
                    // Java dispatches on the case values regardless of the order of the labels, so
                    // this default still serves only the tags not listed below. Such fields are
                    // stored in unknownFields. When parseUnknownFieldProto3 returns false, the
                    // loop ends as if the input were exhausted.
                    default: {
                        if (!parseUnknownFieldProto3(
                                input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is field 1 with wire type 2. readStringRequireUtf8 rejects bytes that
                    // are not valid UTF-8, so the getters' later toStringUtf8 conversions work on
                    // checked text.
                    case 10: {
                        String s = input.readStringRequireUtf8();

                        mSP_ = s;
                        break;
                    }
                    // Tag 18 is field 2. A second occurrence overwrites the first: names "A" then
                    // "B" leave "B".
                    case 18: {
                        String s = input.readStringRequireUtf8();

                        name_ = s;
                        break;
                    }
                    // Tag 26 = (3 << 3) | 2, the domain string.
                    case 26: {
                        String s = input.readStringRequireUtf8();

                        domain_ = s;
                        break;
                    }
                    // Tag 32 = (4 << 3) | 0, a varint. The number is stored as read even when
                    // OrganizationType has no constant for it, so getRoleValue returns it and
                    // writeTo writes it back unchanged.
                    case 32: {
                        int rawValue = input.readEnum();

                        role_ = rawValue;
                        break;
                    }
                    // Tag 42 = (5 << 3) | 2. Each map entry is a small message of its own, and the
                    // MapField is created at the first entry. A repeated key replaces the earlier
                    // value: entries (p0, a) then (p0, b) leave p0 mapped to b.
                    case 42: {
                        if (!((mutable_bitField0_ & 0x00000010) == 0x00000010)) {
                            anchorPeerIPs_ = MapField.newMapField(
                                    AnchorPeerIPsDefaultEntryHolder.defaultEntry);
                            mutable_bitField0_ |= 0x00000010;
                        }
                        MapEntry<String, String>
                                anchorPeerIPs__ = input.readMessage(
                                AnchorPeerIPsDefaultEntryHolder.defaultEntry.getParserForType(), extensionRegistry);
                        anchorPeerIPs_.getMutableMap().put(
                                anchorPeerIPs__.getKey(), anchorPeerIPs__.getValue());
                        break;
                    }
                    // Tag 50 is field 6. When the field occurs twice, the second message is merged
                    // into the first rather than replacing it: the current value becomes a
                    // builder, takes the new fields and is rebuilt with buildPartial.
                    case 50: {
                        Configuration.AnchorPeers.Builder subBuilder = null;
                        if (anchorPeers_ != null) {
                            subBuilder = anchorPeers_.toBuilder();
                        }
                        anchorPeers_ = input.readMessage(Configuration.AnchorPeers.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(anchorPeers_);
                            anchorPeers_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    // Tag 58 is field 7. It follows the same merge-on-repeat rule as field 6, so
                    // two partial occurrences combine into one value.
                    case 58: {
                        PrivateOrganizationInfo.Builder subBuilder = null;
                        if (privateOrganizationInfo_ != null) {
                            subBuilder = privateOrganizationInfo_.toBuilder();
                        }
                        privateOrganizationInfo_ = input.readMessage(PrivateOrganizationInfo.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(privateOrganizationInfo_);
                            privateOrganizationInfo_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    // Tags 66 through 154 step by 8, covering fields 8 to 19. All are
                    // length-delimited strings, each read with the same UTF-8 check and the same
                    // last-value-wins rule.
                    case 66: {
                        String s = input.readStringRequireUtf8();

                        individualTaxNumber_ = s;
                        break;
                    }
                    case 74: {
                        String s = input.readStringRequireUtf8();

                        codeOfReasonRegistration_ = s;
                        break;
                    }
                    case 82: {
                        String s = input.readStringRequireUtf8();

                        bankIdentificationCode_ = s;
                        break;
                    }
                    case 90: {
                        String s = input.readStringRequireUtf8();

                        operatingAccountNumber_ = s;
                        break;
                    }
                    case 98: {
                        String s = input.readStringRequireUtf8();

                        correspondentAccountNumber_ = s;
                        break;
                    }
                    case 106: {
                        String s = input.readStringRequireUtf8();

                        legalAddress_ = s;
                        break;
                    }
                    case 114: {
                        String s = input.readStringRequireUtf8();

                        bankName_ = s;
                        break;
                    }
                    case 122: {
                        String s = input.readStringRequireUtf8();

                        fullName_ = s;
                        break;
                    }
                    // Tag 130 = (16 << 3) | 2 exceeds 127, so on the wire it takes two varint
                    // bytes. readTag still returns the whole value as one int, so the case label
                    // is simply 130.
                    case 130: {
                        String s = input.readStringRequireUtf8();

                        legalForm_ = s;
                        break;
                    }
                    case 138: {
                        String s = input.readStringRequireUtf8();

                        businessAndOrganizationClassificationCode_ = s;
                        break;
                    }
                    case 146: {
                        String s = input.readStringRequireUtf8();

                        primaryStateRegistrationNumber_ = s;
                        break;
                    }
                    // Tag 154 = (19 << 3) | 2, the last string field.
                    case 154: {
                        String s = input.readStringRequireUtf8();

                        phoneNumber_ = s;
                        break;
                    }
                    // Tag 162 = (20 << 3) | 2. Each occurrence adds one email in wire order. The
                    // first occurrence replaces the shared empty list with a private ArrayList and
                    // sets the local flag, so later occurrences reuse that list.
                    case 162: {
                        if (!((mutable_bitField0_ & 0x00080000) == 0x00080000)) {
                            emails_ = new java.util.ArrayList<OrganizationEmail>();
                            mutable_bitField0_ |= 0x00080000;
                        }
                        emails_.add(
                                input.readMessage(OrganizationEmail.parser(), extensionRegistry));
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled instance rides along with the exception.
            // Builder.mergeFrom(CodedInputStream, ExtensionRegistryLite) takes it out with
            // getUnfinishedMessage and merges the fields already read before rethrowing.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Other read failures are wrapped in InvalidProtocolBufferException and carry the
            // partial message in the same way, so callers handle a single exception type.
            throw new InvalidProtocolBufferException(

                    e).setUnfinishedMessage(this);
        } finally {
            // Runs whether parsing finished or failed. The email list is frozen only when this
            // parse created it; otherwise it is still the immutable empty list set by this().
            if (((mutable_bitField0_ & 0x00080000) == 0x00080000)) {
                emails_ = java.util.Collections.unmodifiableList(emails_);
            }
            // unknownFields is assigned here in every outcome, so even the partial message of a
            // failed parse has a non-null unknown field set.
            this.unknownFields = unknownFields.build();
            // Inherited freeze step that runs last, after the unknown fields are in place.
            makeExtensionsImmutable();
        }
    }
    public static final Descriptors.Descriptor
    getDescriptor() {
        // The descriptor comes from OrganizationInfoOuterClass. hashCode mixes its hash in first,
        // and the Builder's getDescriptor returns the same object.
        return OrganizationInfoOuterClass.internal_static_OrganizationInfo_descriptor;
    }

    @SuppressWarnings({"rawtypes"})
    @Override
    protected MapField internalGetMapField(
            int number) {
        // Reflection reaches map fields by field number. Number 5 is the only map field of this
        // type; any other number ends in a RuntimeException that names it.
        switch (number) {
            case 5:
                return internalGetAnchorPeerIPs();
            default:
                throw new RuntimeException(
                        "Invalid map field number: " + number);
        }
    }
    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Ties the shared reflection table to this class and its Builder.
        // ensureFieldAccessorsInitialized does the binding on first use and returns the same table
        // afterwards.
        return OrganizationInfoOuterClass.internal_static_OrganizationInfo_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        OrganizationInfo.class, OrganizationInfo.Builder.class);
    }

    /**
     * Field-number constants are also mixed into hashCode. MSP goes on the wire with tag (1 << 3)
     * | 2 = 10.
     */
    public static final int MSP_FIELD_NUMBER = 1;
    /**
     * Holds either the String or the UTF-8 ByteString of the value. The field is volatile, so a
     * form cached during one thread's getter call is seen by other threads that read it
     * afterwards.
     */
    private volatile Object mSP_;
    /**
     * <code>string MSP = 1;</code>
     * @return The mSP.
     */
    @Override
    public String getMSP() {
        // A parsed message starts out holding bytes. The first call decodes them and stores the
        // String in the field, so later calls skip the decode. An unset value returns "".
        Object ref = mSP_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            mSP_ = s;
            return s;
        }
    }
    /**
     * <code>string MSP = 1;</code>
     * @return The bytes for mSP.
     */
    @Override
    public ByteString
    getMSPBytes() {
        // Encodes a String once and keeps the ByteString in its place. writeTo and
        // getSerializedSize call this first, so the text is encoded once per switch of form.
        // Alternating calls with getMSP convert each time, because only one form is kept.
        Object ref = mSP_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            mSP_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 18. In hashCode this number is mixed in just before the name's own hash.
     */
    public static final int NAME_FIELD_NUMBER = 2;
    /**
     * Uses the same String-or-ByteString storage as mSP_.
     */
    private volatile Object name_;
    /**
     * <code>string name = 2;</code>
     * @return The name.
     */
    @Override
    public String getName() {
        // Parsed bytes become a String on the first call, and the String replaces them. An unset
        // name returns "".
        Object ref = name_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            name_ = s;
            return s;
        }
    }
    /**
     * <code>string name = 2;</code>
     * @return The bytes for name.
     */
    @Override
    public ByteString
    getNameBytes() {
        // An empty name yields an empty ByteString, which writeTo and getSerializedSize treat as
        // absent and skip.
        Object ref = name_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            name_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 26 = (3 << 3) | 2.
     */
    public static final int DOMAIN_FIELD_NUMBER = 3;
    private volatile Object domain_;
    /**
     * <code>string domain = 3;</code>
     * @return The domain.
     */
    @Override
    public String getDomain() {
        // Decodes lazily with the same caching as getMSP. A domain read from the wire has already
        // passed the UTF-8 check.
        Object ref = domain_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            domain_ = s;
            return s;
        }
    }
    /**
     * <code>string domain = 3;</code>
     * @return The bytes for domain.
     */
    @Override
    public ByteString
    getDomainBytes() {
        // Caches the encoded form. equals and hashCode read through getDomain instead, so they
        // always see text.
        Object ref = domain_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            domain_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 32. The enum travels as a plain varint number, not as a name.
     */
    public static final int ROLE_FIELD_NUMBER = 4;
    /**
     * Stores the raw enum number rather than the constant, so numbers outside OrganizationType
     * survive parsing, equality and writing.
     */
    private int role_;
    /**
     * <code>.OrganizationType role = 4;</code>
     * @return The enum numeric value on the wire for role.
     */
    @Override public int getRoleValue() {
        // Returns the stored number unchecked. It may be a number for which getRole has no
        // constant.
        return role_;
    }
    /**
     * <code>.OrganizationType role = 4;</code>
     * @return The role.
     */
    @Override public OrganizationType getRole() {
        // valueOf maps the number to a constant; when it yields null, UNRECOGNIZED is returned
        // instead. A stored 99 with no constant gives UNRECOGNIZED here, while getRoleValue still
        // gives 99.
        OrganizationType result = OrganizationType.valueOf(role_);
        return result == null ? OrganizationType.UNRECOGNIZED : result;
    }

    /**
     * Tag 42. Every map entry is written under this field number as a separate message.
     */
    public static final int ANCHORPEERIPS_FIELD_NUMBER = 5;
    /**
     * Prototype entry with string keys and values, both defaulting to "". Parsing, sizing and
     * writing field 5 all go through it. As a nested holder class, it is initialised only when the
     * map is first touched.
     */
    private static final class AnchorPeerIPsDefaultEntryHolder {
        static final MapEntry<
                String, String> defaultEntry =
                MapEntry
                        .<String, String>newDefaultInstance(
                                OrganizationInfoOuterClass.internal_static_OrganizationInfo_AnchorPeerIPsEntry_descriptor,
                                WireFormat.FieldType.STRING,
                                "",
                                WireFormat.FieldType.STRING,
                                "");
    }
    /**
     * Null until the parsing constructor reads an entry or buildPartial hands over the Builder's
     * map. Readers always go through internalGetAnchorPeerIPs.
     */
    private MapField<
            String, String> anchorPeerIPs_;
    private MapField<String, String>
    internalGetAnchorPeerIPs() {
        // A missing map is reported as an empty MapField. The accessors never see null, and a
        // message with no entries behaves like one with an empty map.
        if (anchorPeerIPs_ == null) {
            return MapField.emptyMapField(
                    AnchorPeerIPsDefaultEntryHolder.defaultEntry);
        }
        return anchorPeerIPs_;
    }

    @Override
    public int getAnchorPeerIPsCount() {
        // Entry count, 0 when the field was never set.
        return internalGetAnchorPeerIPs().getMap().size();
    }
    /**
     * <code>map&lt;string, string&gt; anchorPeerIPs = 5;</code>
     */

    @Override
    public boolean containsAnchorPeerIPs(
            String key) {
        // A null key is refused with NullPointerException before the lookup.
        if (key == null) { throw new NullPointerException(); }
        return internalGetAnchorPeerIPs().getMap().containsKey(key);
    }
    /**
     * Use {@link #getAnchorPeerIPsMap()} instead.
     */
    @Override
    @Deprecated
    public java.util.Map<String, String> getAnchorPeerIPs() {
        // Only an alias; it returns the same map as getAnchorPeerIPsMap.
        return getAnchorPeerIPsMap();
    }
    /**
     * <code>map&lt;string, string&gt; anchorPeerIPs = 5;</code>
     */
    @Override

    public java.util.Map<String, String> getAnchorPeerIPsMap() {
        // Returns the MapField's map. In a built message, buildPartial has already made that
        // MapField immutable.
        return internalGetAnchorPeerIPs().getMap();
    }
    /**
     * <code>map&lt;string, string&gt; anchorPeerIPs = 5;</code>
     */
    @Override

    public String getAnchorPeerIPsOrDefault(
            String key,
            String defaultValue) {
        // Returns the stored value if the key is present, else defaultValue. With only p0 mapped,
        // asking for p1 with default "none" yields "none".
        if (key == null) { throw new NullPointerException(); }
        java.util.Map<String, String> map =
                internalGetAnchorPeerIPs().getMap();
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <code>map&lt;string, string&gt; anchorPeerIPs = 5;</code>
     */
    @Override

    public String getAnchorPeerIPsOrThrow(
            String key) {
        // Like getAnchorPeerIPsOrDefault, but a missing key throws IllegalArgumentException
        // instead of falling back, so a returned value always came from the map.
        if (key == null) { throw new NullPointerException(); }
        java.util.Map<String, String> map =
                internalGetAnchorPeerIPs().getMap();
        if (!map.containsKey(key)) {
            throw new IllegalArgumentException();
        }
        return map.get(key);
    }

    /**
     * Tag 50 = (6 << 3) | 2.
     */
    public static final int ANCHORPEERS_FIELD_NUMBER = 6;
    /**
     * Null means the field is unset. writeTo, hashCode and equals all check that before looking at
     * the value.
     */
    private Configuration.AnchorPeers anchorPeers_;
    /**
     * <code>.protos.AnchorPeers anchorPeers = 6;</code>
     * @return Whether the anchorPeers field is set.
     */
    @Override
    public boolean hasAnchorPeers() {
        // Presence is purely a non-null test. A submessage set to its own default instance still
        // counts as present and is written.
        return anchorPeers_ != null;
    }
    /**
     * <code>.protos.AnchorPeers anchorPeers = 6;</code>
     * @return The anchorPeers.
     */
    @Override
    public Configuration.AnchorPeers getAnchorPeers() {
        // An unset field reads as the AnchorPeers default instance, never null. Use hasAnchorPeers
        // to tell unset from empty.
        return anchorPeers_ == null ? Configuration.AnchorPeers.getDefaultInstance() : anchorPeers_;
    }
    /**
     * <code>.protos.AnchorPeers anchorPeers = 6;</code>
     */
    @Override
    public Configuration.AnchorPeersOrBuilder getAnchorPeersOrBuilder() {
        // A built message has no nested builder, so the message itself serves as the read-only
        // view.
        return getAnchorPeers();
    }

    /**
     * Tag 58 = (7 << 3) | 2.
     */
    public static final int PRIVATEORGANIZATIONINFO_FIELD_NUMBER = 7;
    /**
     * Null means unset; the field is written only when non-null.
     */
    private PrivateOrganizationInfo privateOrganizationInfo_;
    /**
     * <code>.PrivateOrganizationInfo privateOrganizationInfo = 7;</code>
     * @return Whether the privateOrganizationInfo field is set.
     */
    @Override
    public boolean hasPrivateOrganizationInfo() {
        // Presence by non-null test, as for anchorPeers.
        return privateOrganizationInfo_ != null;
    }
    /**
     * <code>.PrivateOrganizationInfo privateOrganizationInfo = 7;</code>
     * @return The privateOrganizationInfo.
     */
    @Override
    public PrivateOrganizationInfo getPrivateOrganizationInfo() {
        // Falls back to PrivateOrganizationInfo's default instance when unset, so callers never
        // receive null.
        return privateOrganizationInfo_ == null ? PrivateOrganizationInfo.getDefaultInstance() : privateOrganizationInfo_;
    }
    /**
     * <code>.PrivateOrganizationInfo privateOrganizationInfo = 7;</code>
     */
    @Override
    public PrivateOrganizationInfoOrBuilder getPrivateOrganizationInfoOrBuilder() {
        // Returns the message itself as its read-only view.
        return getPrivateOrganizationInfo();
    }

    /**
     * Tag 66 = (8 << 3) | 2.
     */
    public static final int INDIVIDUALTAXNUMBER_FIELD_NUMBER = 8;
    private volatile Object individualTaxNumber_;
    /**
     * <code>string individualTaxNumber = 8;</code>
     * @return The individualTaxNumber.
     */
    @Override
    public String getIndividualTaxNumber() {
        // Returns "" when unset. Otherwise it decodes stored bytes once and keeps the resulting
        // String.
        Object ref = individualTaxNumber_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            individualTaxNumber_ = s;
            return s;
        }
    }
    /**
     * <code>string individualTaxNumber = 8;</code>
     * @return The bytes for individualTaxNumber.
     */
    @Override
    public ByteString
    getIndividualTaxNumberBytes() {
        // The cached ByteString is what writeTo then hands to writeString for field 8.
        Object ref = individualTaxNumber_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            individualTaxNumber_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 74 = (9 << 3) | 2.
     */
    public static final int CODEOFREASONREGISTRATION_FIELD_NUMBER = 9;
    private volatile Object codeOfReasonRegistration_;
    /**
     * <code>string codeOfReasonRegistration = 9;</code>
     * @return The codeOfReasonRegistration.
     */
    @Override
    public String getCodeOfReasonRegistration() {
        // After writeTo this field holds a ByteString, so the next call here decodes again and
        // swaps back to the String.
        Object ref = codeOfReasonRegistration_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            codeOfReasonRegistration_ = s;
            return s;
        }
    }
    /**
     * <code>string codeOfReasonRegistration = 9;</code>
     * @return The bytes for codeOfReasonRegistration.
     */
    @Override
    public ByteString
    getCodeOfReasonRegistrationBytes() {
        // An empty value gives an empty ByteString, and field 9 is left off the wire.
        Object ref = codeOfReasonRegistration_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            codeOfReasonRegistration_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 82 = (10 << 3) | 2.
     */
    public static final int BANKIDENTIFICATIONCODE_FIELD_NUMBER = 10;
    private volatile Object bankIdentificationCode_;
    /**
     * <code>string bankIdentificationCode = 10;</code>
     * @return The bankIdentificationCode.
     */
    @Override
    public String getBankIdentificationCode() {
        // equals and hashCode call this getter, so both compare decoded text whatever form is
        // stored.
        Object ref = bankIdentificationCode_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            bankIdentificationCode_ = s;
            return s;
        }
    }
    /**
     * <code>string bankIdentificationCode = 10;</code>
     * @return The bytes for bankIdentificationCode.
     */
    @Override
    public ByteString
    getBankIdentificationCodeBytes() {
        // Encodes once and caches the result for serialisation.
        Object ref = bankIdentificationCode_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            bankIdentificationCode_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 90 = (11 << 3) | 2.
     */
    public static final int OPERATINGACCOUNTNUMBER_FIELD_NUMBER = 11;
    private volatile Object operatingAccountNumber_;
    /**
     * <code>string operatingAccountNumber = 11;</code>
     * @return The operatingAccountNumber.
     */
    @Override
    public String getOperatingAccountNumber() {
        // Lazy decode with caching, "" when unset.
        Object ref = operatingAccountNumber_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            operatingAccountNumber_ = s;
            return s;
        }
    }
    /**
     * <code>string operatingAccountNumber = 11;</code>
     * @return The bytes for operatingAccountNumber.
     */
    @Override
    public ByteString
    getOperatingAccountNumberBytes() {
        // Caches the UTF-8 form consumed by writeTo and getSerializedSize.
        Object ref = operatingAccountNumber_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            operatingAccountNumber_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 98 = (12 << 3) | 2.
     */
    public static final int CORRESPONDENTACCOUNTNUMBER_FIELD_NUMBER = 12;
    private volatile Object correspondentAccountNumber_;
    /**
     * <code>string correspondentAccountNumber = 12;</code>
     * @return The correspondentAccountNumber.
     */
    @Override
    public String getCorrespondentAccountNumber() {
        // Decodes parsed bytes on first use and keeps the String.
        Object ref = correspondentAccountNumber_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            correspondentAccountNumber_ = s;
            return s;
        }
    }
    /**
     * <code>string correspondentAccountNumber = 12;</code>
     * @return The bytes for correspondentAccountNumber.
     */
    @Override
    public ByteString
    getCorrespondentAccountNumberBytes() {
        // An unset value is skipped on the wire because its bytes are empty.
        Object ref = correspondentAccountNumber_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            correspondentAccountNumber_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 106 = (13 << 3) | 2.
     */
    public static final int LEGALADDRESS_FIELD_NUMBER = 13;
    private volatile Object legalAddress_;
    /**
     * <code>string legalAddress = 13;</code>
     * @return The legalAddress.
     */
    @Override
    public String getLegalAddress() {
        // Lazy decode with caching, "" when unset.
        Object ref = legalAddress_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            legalAddress_ = s;
            return s;
        }
    }
    /**
     * <code>string legalAddress = 13;</code>
     * @return The bytes for legalAddress.
     */
    @Override
    public ByteString
    getLegalAddressBytes() {
        // Encodes once; the ByteString replaces the String in the field.
        Object ref = legalAddress_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            legalAddress_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 114 = (14 << 3) | 2.
     */
    public static final int BANKNAME_FIELD_NUMBER = 14;
    private volatile Object bankName_;
    /**
     * <code>string bankName = 14;</code>
     * @return The bankName.
     */
    @Override
    public String getBankName() {
        // The first call after parsing decodes; later calls return the cached String.
        Object ref = bankName_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            bankName_ = s;
            return s;
        }
    }
    /**
     * <code>string bankName = 14;</code>
     * @return The bytes for bankName.
     */
    @Override
    public ByteString
    getBankNameBytes() {
        // Caches the encoded form used when sizing and writing field 14.
        Object ref = bankName_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            bankName_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 122 = (15 << 3) | 2, the last tag that still fits in one varint byte.
     */
    public static final int FULLNAME_FIELD_NUMBER = 15;
    private volatile Object fullName_;
    /**
     * <code>string fullName = 15;</code>
     * @return The fullName.
     */
    @Override
    public String getFullName() {
        // Lazy decode with caching, "" when unset.
        Object ref = fullName_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            fullName_ = s;
            return s;
        }
    }
    /**
     * <code>string fullName = 15;</code>
     * @return The bytes for fullName.
     */
    @Override
    public ByteString
    getFullNameBytes() {
        // Encodes once for writeTo and getSerializedSize.
        Object ref = fullName_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            fullName_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 130 = (16 << 3) | 2, which needs two varint bytes on the wire.
     */
    public static final int LEGALFORM_FIELD_NUMBER = 16;
    private volatile Object legalForm_;
    /**
     * <code>string legalForm = 16;</code>
     * @return The legalForm.
     */
    @Override
    public String getLegalForm() {
        // Decodes on first use after parsing and keeps the String.
        Object ref = legalForm_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            legalForm_ = s;
            return s;
        }
    }
    /**
     * <code>string legalForm = 16;</code>
     * @return The bytes for legalForm.
     */
    @Override
    public ByteString
    getLegalFormBytes() {
        // An empty value is skipped on the wire.
        Object ref = legalForm_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            legalForm_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 138 = (17 << 3) | 2.
     */
    public static final int BUSINESSANDORGANIZATIONCLASSIFICATIONCODE_FIELD_NUMBER = 17;
    private volatile Object businessAndOrganizationClassificationCode_;
    /**
     * <code>string businessAndOrganizationClassificationCode = 17;</code>
     * @return The businessAndOrganizationClassificationCode.
     */
    @Override
    public String getBusinessAndOrganizationClassificationCode() {
        // Lazy decode with caching, "" when unset.
        Object ref = businessAndOrganizationClassificationCode_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            businessAndOrganizationClassificationCode_ = s;
            return s;
        }
    }
    /**
     * <code>string businessAndOrganizationClassificationCode = 17;</code>
     * @return The bytes for businessAndOrganizationClassificationCode.
     */
    @Override
    public ByteString
    getBusinessAndOrganizationClassificationCodeBytes() {
        // Encodes once and caches the ByteString in the field.
        Object ref = businessAndOrganizationClassificationCode_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            businessAndOrganizationClassificationCode_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 146 = (18 << 3) | 2.
     */
    public static final int PRIMARYSTATEREGISTRATIONNUMBER_FIELD_NUMBER = 18;
    private volatile Object primaryStateRegistrationNumber_;
    /**
     * <code>string primaryStateRegistrationNumber = 18;</code>
     * @return The primaryStateRegistrationNumber.
     */
    @Override
    public String getPrimaryStateRegistrationNumber() {
        // The first call after parsing decodes; later calls reuse the String.
        Object ref = primaryStateRegistrationNumber_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            primaryStateRegistrationNumber_ = s;
            return s;
        }
    }
    /**
     * <code>string primaryStateRegistrationNumber = 18;</code>
     * @return The bytes for primaryStateRegistrationNumber.
     */
    @Override
    public ByteString
    getPrimaryStateRegistrationNumberBytes() {
        // Caches the UTF-8 form used by writeTo.
        Object ref = primaryStateRegistrationNumber_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            primaryStateRegistrationNumber_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 154 = (19 << 3) | 2, the last string field.
     */
    public static final int PHONENUMBER_FIELD_NUMBER = 19;
    private volatile Object phoneNumber_;
    /**
     * <code>string phoneNumber = 19;</code>
     * @return The phoneNumber.
     */
    @Override
    public String getPhoneNumber() {
        // Lazy decode with caching, "" when unset.
        Object ref = phoneNumber_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            phoneNumber_ = s;
            return s;
        }
    }
    /**
     * <code>string phoneNumber = 19;</code>
     * @return The bytes for phoneNumber.
     */
    @Override
    public ByteString
    getPhoneNumberBytes() {
        // An empty value leaves field 19 off the wire.
        Object ref = phoneNumber_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                    (String) ref);
            phoneNumber_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * Tag 162 = (20 << 3) | 2. Each email is a separate occurrence of this field.
     */
    public static final int EMAILS_FIELD_NUMBER = 20;
    /**
     * After construction this is either the immutable empty list or an unmodifiable list, so the
     * accessors below can return it directly.
     */
    private java.util.List<OrganizationEmail> emails_;
    /**
     * <code>repeated .OrganizationEmail emails = 20;</code>
     */
    @Override
    public java.util.List<OrganizationEmail> getEmailsList() {
        // The list itself is returned, not a copy. Because it is unmodifiable, callers can't
        // change the message through it.
        return emails_;
    }
    /**
     * <code>repeated .OrganizationEmail emails = 20;</code>
     */
    @Override
    public java.util.List<? extends OrganizationEmailOrBuilder>
    getEmailsOrBuilderList() {
        return emails_;
    }
    /**
     * <code>repeated .OrganizationEmail emails = 20;</code>
     */
    @Override
    public int getEmailsCount() {
        // Number of emails; 0 for an unset field.
        return emails_.size();
    }
    /**
     * <code>repeated .OrganizationEmail emails = 20;</code>
     */
    @Override
    public OrganizationEmail getEmails(int index) {
        // The index must lie in 0..count-1; otherwise List.get throws IndexOutOfBoundsException.
        return emails_.get(index);
    }
    /**
     * <code>repeated .OrganizationEmail emails = 20;</code>
     */
    @Override
    public OrganizationEmailOrBuilder getEmailsOrBuilder(
            int index) {
        return emails_.get(index);
    }

    /**
     * Caches the isInitialized result: -1 means not yet computed, 1 initialised, 0 not
     * initialised.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
        // This type has no required fields, so there is nothing to check. The first call stores 1,
        // and every later call returns from the cache.
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) return true;
        if (isInitialized == 0) return false;

        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Writes the present fields in ascending field-number order, then the unknown fields.
        // getSerializedSize must apply the same skip conditions, or the sizes it reports won't
        // match the bytes written here. getMSPBytes runs first and caches the ByteString in mSP_,
        // so writeString receives the already encoded form.
        if (!getMSPBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 1, mSP_);
        }
        if (!getNameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 2, name_);
        }
        if (!getDomainBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 3, domain_);
        }
        // Role is skipped when it equals UNDEFINED's number, so a role at that number reads back
        // as the default after a round trip.
        if (role_ != OrganizationType.UNDEFINED.getNumber()) {
            output.writeEnum(4, role_);
        }
        // Each entry goes out as its own field-5 message built from the default entry. With no
        // entries, nothing is written.
        GeneratedMessageV3
                .serializeStringMapTo(
                        output,
                        internalGetAnchorPeerIPs(),
                        AnchorPeerIPsDefaultEntryHolder.defaultEntry,
                        5);
        // Presence, not content, decides. A set but empty AnchorPeers still writes tag 50 followed
        // by length 0.
        if (anchorPeers_ != null) {
            output.writeMessage(6, getAnchorPeers());
        }
        if (privateOrganizationInfo_ != null) {
            output.writeMessage(7, getPrivateOrganizationInfo());
        }
        if (!getIndividualTaxNumberBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 8, individualTaxNumber_);
        }
        if (!getCodeOfReasonRegistrationBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 9, codeOfReasonRegistration_);
        }
        if (!getBankIdentificationCodeBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 10, bankIdentificationCode_);
        }
        if (!getOperatingAccountNumberBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 11, operatingAccountNumber_);
        }
        if (!getCorrespondentAccountNumberBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 12, correspondentAccountNumber_);
        }
        if (!getLegalAddressBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 13, legalAddress_);
        }
        if (!getBankNameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 14, bankName_);
        }
        if (!getFullNameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 15, fullName_);
        }
        if (!getLegalFormBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 16, legalForm_);
        }
        if (!getBusinessAndOrganizationClassificationCodeBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 17, businessAndOrganizationClassificationCode_);
        }
        if (!getPrimaryStateRegistrationNumberBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 18, primaryStateRegistrationNumber_);
        }
        if (!getPhoneNumberBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 19, phoneNumber_);
        }
        // Writes one field-20 message per email in list order, and parsing restores that order.
        for (int i = 0; i < emails_.size(); i++) {
            output.writeMessage(20, emails_.get(i));
        }
        // Unknown fields come last, after every known field.
        unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        // Cached in memoizedSize, where -1 means not yet computed. The message can't change after
        // construction, so the first result stays valid.
        int size = memoizedSize;
        if (size != -1) return size;

        size = 0;
        // For example, MSP "abc" costs computeStringSize(1, "abc") = 1 tag byte + 1 length byte +
        // 3 text bytes = 5.
        if (!getMSPBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(1, mSP_);
        }
        if (!getNameBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(2, name_);
        }
        if (!getDomainBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(3, domain_);
        }
        // The enum is sized as a varint: role number 1 adds 1 tag byte + 1 value byte = 2.
        if (role_ != OrganizationType.UNDEFINED.getNumber()) {
            size += CodedOutputStream
                    .computeEnumSize(4, role_);
        }
        // Sizes each entry by building a real MapEntry, matching how writeTo writes entries as
        // messages. Key "p0" with value "a" gives an entry body of 4 + 3 = 7 bytes, plus 1 tag
        // byte and 1 length byte, for 9 in all.
        for (java.util.Map.Entry<String, String> entry
                : internalGetAnchorPeerIPs().getMap().entrySet()) {
            MapEntry<String, String>
                    anchorPeerIPs__ = AnchorPeerIPsDefaultEntryHolder.defaultEntry.newBuilderForType()
                    .setKey(entry.getKey())
                    .setValue(entry.getValue())
                    .build();
            size += CodedOutputStream.computeMessageSize(5, anchorPeerIPs__);
        }
        // computeMessageSize counts the nested body plus its tag and length prefix.
        if (anchorPeers_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(6, getAnchorPeers());
        }
        if (privateOrganizationInfo_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(7, getPrivateOrganizationInfo());
        }
        if (!getIndividualTaxNumberBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(8, individualTaxNumber_);
        }
        if (!getCodeOfReasonRegistrationBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(9, codeOfReasonRegistration_);
        }
        if (!getBankIdentificationCodeBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(10, bankIdentificationCode_);
        }
        if (!getOperatingAccountNumberBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(11, operatingAccountNumber_);
        }
        if (!getCorrespondentAccountNumberBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(12, correspondentAccountNumber_);
        }
        if (!getLegalAddressBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(13, legalAddress_);
        }
        if (!getBankNameBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(14, bankName_);
        }
        if (!getFullNameBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(15, fullName_);
        }
        if (!getLegalFormBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(16, legalForm_);
        }
        if (!getBusinessAndOrganizationClassificationCodeBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(17, businessAndOrganizationClassificationCode_);
        }
        if (!getPrimaryStateRegistrationNumberBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(18, primaryStateRegistrationNumber_);
        }
        if (!getPhoneNumberBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(19, phoneNumber_);
        }
        // Each email adds its own tag, length prefix and body.
        for (int i = 0; i < emails_.size(); i++) {
            size += CodedOutputStream
                    .computeMessageSize(20, emails_.get(i));
        }
        // Unknown fields add their own stored size.
        size += unknownFields.getSerializedSize();
        // Stored so that later calls return at once.
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Identity check first: a message equals itself without any field comparison.
        if (obj == this) {
            return true;
        }
        // Any other type is passed to the superclass's equality.
        if (!(obj instanceof OrganizationInfo)) {
            return super.equals(obj);
        }
        OrganizationInfo other = (OrganizationInfo) obj;

        boolean result = true;
        // Strings compare through the getters, so a message holding a ByteString and another
        // holding the String of the same text are equal. The && chain stops at the first
        // difference.
        result = result && getMSP()
                .equals(other.getMSP());
        result = result && getName()
                .equals(other.getName());
        result = result && getDomain()
                .equals(other.getDomain());
        // Raw numbers are compared, so two different unrecognised role numbers make messages
        // unequal even though getRole gives UNRECOGNIZED for both.
        result = result && role_ == other.role_;
        // An absent map and an empty one compare through the same empty MapField that
        // internalGetAnchorPeerIPs supplies.
        result = result && internalGetAnchorPeerIPs().equals(
                other.internalGetAnchorPeerIPs());
        // Presence must match before content is compared. A message with the field unset and one
        // with it set to the default instance are unequal.
        result = result && hasAnchorPeers() == other.hasAnchorPeers();
        if (hasAnchorPeers()) {
            result = result && getAnchorPeers()
                    .equals(other.getAnchorPeers());
        }
        // Same presence-then-content rule for field 7.
        result = result && hasPrivateOrganizationInfo() == other.hasPrivateOrganizationInfo();
        if (hasPrivateOrganizationInfo()) {
            result = result && getPrivateOrganizationInfo()
                    .equals(other.getPrivateOrganizationInfo());
        }
        result = result && getIndividualTaxNumber()
                .equals(other.getIndividualTaxNumber());
        result = result && getCodeOfReasonRegistration()
                .equals(other.getCodeOfReasonRegistration());
        result = result && getBankIdentificationCode()
                .equals(other.getBankIdentificationCode());
        result = result && getOperatingAccountNumber()
                .equals(other.getOperatingAccountNumber());
        result = result && getCorrespondentAccountNumber()
                .equals(other.getCorrespondentAccountNumber());
        result = result && getLegalAddress()
                .equals(other.getLegalAddress());
        result = result && getBankName()
                .equals(other.getBankName());
        result = result && getFullName()
                .equals(other.getFullName());
        result = result && getLegalForm()
                .equals(other.getLegalForm());
        result = result && getBusinessAndOrganizationClassificationCode()
                .equals(other.getBusinessAndOrganizationClassificationCode());
        result = result && getPrimaryStateRegistrationNumber()
                .equals(other.getPrimaryStateRegistrationNumber());
        result = result && getPhoneNumber()
                .equals(other.getPhoneNumber());
        // List equality is order-sensitive, so the same emails in a different order make messages
        // unequal.
        result = result && getEmailsList()
                .equals(other.getEmailsList());
        // Unknown fields count too, so messages that differ only in unrecognised data are unequal.
        result = result && unknownFields.equals(other.unknownFields);
        return result;
    }

    @Override
    public int hashCode() {
        // A cached 0 means not computed, so a hash that happens to come out as 0 is recomputed on
        // every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Starts at 41 and mixes in the descriptor's hash. For each field it multiplies by 37 and
        // adds the field number, then multiplies by 53 and adds the value's hash; int overflow
        // simply wraps. After the descriptor step h, an MSP of "" gives (37*h + 1)*53 + 0.
        int hash = 41;
        hash = (19 * hash) + getDescriptor().hashCode();
        hash = (37 * hash) + MSP_FIELD_NUMBER;
        hash = (53 * hash) + getMSP().hashCode();
        hash = (37 * hash) + NAME_FIELD_NUMBER;
        hash = (53 * hash) + getName().hashCode();
        hash = (37 * hash) + DOMAIN_FIELD_NUMBER;
        hash = (53 * hash) + getDomain().hashCode();
        hash = (37 * hash) + ROLE_FIELD_NUMBER;
        // The raw role number is added as is, matching equals, which compares raw numbers.
        hash = (53 * hash) + role_;
        // The map contributes only when it has entries, so an absent map and an empty one, which
        // equals treats alike, also hash alike.
        if (!internalGetAnchorPeerIPs().getMap().isEmpty()) {
            hash = (37 * hash) + ANCHORPEERIPS_FIELD_NUMBER;
            hash = (53 * hash) + internalGetAnchorPeerIPs().hashCode();
        }
        // A submessage contributes only when present, matching the presence check in equals.
        if (hasAnchorPeers()) {
            hash = (37 * hash) + ANCHORPEERS_FIELD_NUMBER;
            hash = (53 * hash) + getAnchorPeers().hashCode();
        }
        if (hasPrivateOrganizationInfo()) {
            hash = (37 * hash) + PRIVATEORGANIZATIONINFO_FIELD_NUMBER;
            hash = (53 * hash) + getPrivateOrganizationInfo().hashCode();
        }
        hash = (37 * hash) + INDIVIDUALTAXNUMBER_FIELD_NUMBER;
        hash = (53 * hash) + getIndividualTaxNumber().hashCode();
        hash = (37 * hash) + CODEOFREASONREGISTRATION_FIELD_NUMBER;
        hash = (53 * hash) + getCodeOfReasonRegistration().hashCode();
        hash = (37 * hash) + BANKIDENTIFICATIONCODE_FIELD_NUMBER;
        hash = (53 * hash) + getBankIdentificationCode().hashCode();
        hash = (37 * hash) + OPERATINGACCOUNTNUMBER_FIELD_NUMBER;
        hash = (53 * hash) + getOperatingAccountNumber().hashCode();
        hash = (37 * hash) + CORRESPONDENTACCOUNTNUMBER_FIELD_NUMBER;
        hash = (53 * hash) + getCorrespondentAccountNumber().hashCode();
        hash = (37 * hash) + LEGALADDRESS_FIELD_NUMBER;
        hash = (53 * hash) + getLegalAddress().hashCode();
        hash = (37 * hash) + BANKNAME_FIELD_NUMBER;
        hash = (53 * hash) + getBankName().hashCode();
        hash = (37 * hash) + FULLNAME_FIELD_NUMBER;
        hash = (53 * hash) + getFullName().hashCode();
        hash = (37 * hash) + LEGALFORM_FIELD_NUMBER;
        hash = (53 * hash) + getLegalForm().hashCode();
        hash = (37 * hash) + BUSINESSANDORGANIZATIONCLASSIFICATIONCODE_FIELD_NUMBER;
        hash = (53 * hash) + getBusinessAndOrganizationClassificationCode().hashCode();
        hash = (37 * hash) + PRIMARYSTATEREGISTRATIONNUMBER_FIELD_NUMBER;
        hash = (53 * hash) + getPrimaryStateRegistrationNumber().hashCode();
        hash = (37 * hash) + PHONENUMBER_FIELD_NUMBER;
        hash = (53 * hash) + getPhoneNumber().hashCode();
        // An empty email list adds nothing, as with the map.
        if (getEmailsCount() > 0) {
            hash = (37 * hash) + EMAILS_FIELD_NUMBER;
            hash = (53 * hash) + getEmailsList().hashCode();
        }
        // Unknown fields are mixed in last, with factor 29.
        hash = (29 * hash) + unknownFields.hashCode();
        // Cached; the message can't change, so the value stays valid.
        memoizedHashCode = hash;
        return hash;
    }

    public static OrganizationInfo parseFrom(
            java.nio.ByteBuffer data)
            throws InvalidProtocolBufferException {
        // Every parseFrom overload hands the input to PARSER, whose parsePartialFrom runs the
        // parsing constructor. Malformed input ends in InvalidProtocolBufferException.
        return PARSER.parseFrom(data);
    }
    public static OrganizationInfo parseFrom(
            java.nio.ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static OrganizationInfo parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static OrganizationInfo parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static OrganizationInfo parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static OrganizationInfo parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static OrganizationInfo parseFrom(java.io.InputStream input)
            throws IOException {
        // Stream variants go through parseWithIOException, so a failure of the stream itself
        // reaches the caller as an IOException.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static OrganizationInfo parseFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }
    public static OrganizationInfo parseDelimitedFrom(java.io.InputStream input)
            throws IOException {
        // Delimited forms first read a varint length and then parse exactly that many bytes, so
        // several messages can be read one after another from a single stream.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }
    public static OrganizationInfo parseDelimitedFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static OrganizationInfo parseFrom(
            CodedInputStream input)
            throws IOException {
        // Reads from an already positioned CodedInputStream, starting from wherever it currently
        // stands.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }
    public static OrganizationInfo parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Same as the static newBuilder: a fresh Builder at default values.
     */
    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
        // DEFAULT_INSTANCE.toBuilder sees itself and returns a plain new Builder, skipping a merge
        // of defaults.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(OrganizationInfo prototype) {
        // Starts from defaults and merges the prototype. mergeFrom copies only non-default values,
        // so the builder ends up with exactly the prototype's values.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // Any other message is copied into a fresh Builder by mergeFrom. Strings and submessages
        // are shared rather than copied, while the map is copied and the email list is copied
        // before the Builder's first edit.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // Used when this message sits inside another builder; the parent is told of each change
        // made here.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * Protobuf type {@code OrganizationInfo}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements

            // @@protoc_insertion_point(builder_implements:OrganizationInfo)
            OrganizationInfoOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            // Same descriptor object as OrganizationInfo.getDescriptor.
            return OrganizationInfoOuterClass.internal_static_OrganizationInfo_descriptor;
        }

        @SuppressWarnings({"rawtypes"})
        @Override
        protected MapField internalGetMapField(
                int number) {
            // Read-only map lookup for reflection, for field 5 only.
            switch (number) {
                case 5:
                    return internalGetAnchorPeerIPs();
                default:
                    throw new RuntimeException(
                            "Invalid map field number: " + number);
            }
        }
        @SuppressWarnings({"rawtypes"})
        @Override
        protected MapField internalGetMutableMapField(
                int number) {
            // The mutable variant for reflective writes. It goes through
            // internalGetMutableAnchorPeerIPs, so a map shared with a built message is copied
            // before it changes.
            switch (number) {
                case 5:
                    return internalGetMutableAnchorPeerIPs();
                default:
                    throw new RuntimeException(
                            "Invalid map field number: " + number);
            }
        }
        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Same table as the message's, bound to both classes.
            return OrganizationInfoOuterClass.internal_static_OrganizationInfo_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            OrganizationInfo.class, OrganizationInfo.Builder.class);
        }

        // Construct using OrganizationInfo.newBuilder()
        private Builder() {
            // Builders start at the default values given by the field initialisers below.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            // The parent is notified through onChanged whenever this builder changes.
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            // When the inherited alwaysUseFieldBuilders switch is on, the email field builder is
            // created at once, so the emails are held by it from the start.
            if (OrganizationInfo.alwaysUseFieldBuilders) {
                getEmailsFieldBuilder();
            }
        }
        @Override
        public Builder clear() {
            // Resets every field to its default and returns this builder for chaining. Nested
            // builders for the two submessages are dropped entirely, while an email field builder
            // is kept and emptied.
            super.clear();
            mSP_ = "";

            name_ = "";

            domain_ = "";

            role_ = 0;

            // Goes through the mutable accessor: a map shared with a built message is copied
            // first, so clearing here leaves that message's entries in place.
            internalGetMutableAnchorPeerIPs().clear();
            if (anchorPeersBuilder_ == null) {
                anchorPeers_ = null;
            } else {
                anchorPeers_ = null;
                anchorPeersBuilder_ = null;
            }
            if (privateOrganizationInfoBuilder_ == null) {
                privateOrganizationInfo_ = null;
            } else {
                privateOrganizationInfo_ = null;
                privateOrganizationInfoBuilder_ = null;
            }
            individualTaxNumber_ = "";

            codeOfReasonRegistration_ = "";

            bankIdentificationCode_ = "";

            operatingAccountNumber_ = "";

            correspondentAccountNumber_ = "";

            legalAddress_ = "";

            bankName_ = "";

            fullName_ = "";

            legalForm_ = "";

            businessAndOrganizationClassificationCode_ = "";

            primaryStateRegistrationNumber_ = "";

            phoneNumber_ = "";

            if (emailsBuilder_ == null) {
                // The list is replaced rather than cleared, and the bit is cleared, because the
                // current list may be shared with a built message.
                emails_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00080000);
            } else {
                emailsBuilder_.clear();
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return OrganizationInfoOuterClass.internal_static_OrganizationInfo_descriptor;
        }

        @Override
        public OrganizationInfo getDefaultInstanceForType() {
            // The shared DEFAULT_INSTANCE, with every field at its default.
            return OrganizationInfo.getDefaultInstance();
        }

        @Override
        public OrganizationInfo build() {
            // Differs from buildPartial only by the isInitialized check, which always passes for
            // this type, so both return the same message.
            OrganizationInfo result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public OrganizationInfo buildPartial() {
            // Creates the message and hands over the current values; strings, the enum and
            // submessages are shared directly. The builder stays usable afterwards, and later
            // edits don't reach the message because the shared containers are frozen here.
            OrganizationInfo result = new OrganizationInfo(this);
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            result.mSP_ = mSP_;
            result.name_ = name_;
            result.domain_ = domain_;
            result.role_ = role_;
            // The MapField is shared and then made immutable. The next edit through this builder
            // goes through internalGetMutableAnchorPeerIPs, which copies it, so the built message
            // keeps its entries.
            result.anchorPeerIPs_ = internalGetAnchorPeerIPs();
            result.anchorPeerIPs_.makeImmutable();
            // When a nested builder exists, its build supplies the value; otherwise the plain
            // field, possibly null, is copied as is.
            if (anchorPeersBuilder_ == null) {
                result.anchorPeers_ = anchorPeers_;
            } else {
                result.anchorPeers_ = anchorPeersBuilder_.build();
            }
            if (privateOrganizationInfoBuilder_ == null) {
                result.privateOrganizationInfo_ = privateOrganizationInfo_;
            } else {
                result.privateOrganizationInfo_ = privateOrganizationInfoBuilder_.build();
            }
            result.individualTaxNumber_ = individualTaxNumber_;
            result.codeOfReasonRegistration_ = codeOfReasonRegistration_;
            result.bankIdentificationCode_ = bankIdentificationCode_;
            result.operatingAccountNumber_ = operatingAccountNumber_;
            result.correspondentAccountNumber_ = correspondentAccountNumber_;
            result.legalAddress_ = legalAddress_;
            result.bankName_ = bankName_;
            result.fullName_ = fullName_;
            result.legalForm_ = legalForm_;
            result.businessAndOrganizationClassificationCode_ = businessAndOrganizationClassificationCode_;
            result.primaryStateRegistrationNumber_ = primaryStateRegistrationNumber_;
            result.phoneNumber_ = phoneNumber_;
            // After adding two emails, emails_ is a private ArrayList with the bit set. Here it is
            // wrapped as unmodifiable, the bit is cleared and the same list goes to the message,
            // so a third addEmails first copies the two into a new ArrayList.
            if (emailsBuilder_ == null) {
                if (((bitField0_ & 0x00080000) == 0x00080000)) {
                    emails_ = java.util.Collections.unmodifiableList(emails_);
                    bitField0_ = (bitField0_ & ~0x00080000);
                }
                result.emails_ = emails_;
            } else {
                // In builder mode the field builder produces the list for the message.
                result.emails_ = emailsBuilder_.build();
            }
            result.bitField0_ = to_bitField0_;
            // Inherited hook that runs after each build from this builder.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            // Superclass clone, cast back to this Builder type so calls can be chained.
            return (Builder) super.clone();
        }
        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            // This and the reflective setters below only narrow the superclass's return type to
            // Builder, so calls can be chained.
            return (Builder) super.setField(field, value);
        }
        @Override
        public Builder clearField(
                Descriptors.FieldDescriptor field) {
            return (Builder) super.clearField(field);
        }
        @Override
        public Builder clearOneof(
                Descriptors.OneofDescriptor oneof) {
            return (Builder) super.clearOneof(oneof);
        }
        @Override
        public Builder setRepeatedField(
                Descriptors.FieldDescriptor field,
                int index, Object value) {
            return (Builder) super.setRepeatedField(field, index, value);
        }
        @Override
        public Builder addRepeatedField(
                Descriptors.FieldDescriptor field,
                Object value) {
            return (Builder) super.addRepeatedField(field, value);
        }
        @Override
        public Builder mergeFrom(Message other) {
            // Another OrganizationInfo uses the field-by-field merge below; any other message goes
            // through the superclass's reflective merge.
            if (other instanceof OrganizationInfo) {
                return mergeFrom((OrganizationInfo)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        public Builder mergeFrom(OrganizationInfo other) {
            // Copies the values set in other over this builder's own. Merging the default instance
            // changes nothing, so it returns before any onChanged. Name "A" here and "" in other
            // stays "A"; "B" in other gives "B".
            if (other == OrganizationInfo.getDefaultInstance()) return this;
            // The stored object is copied as is, String or ByteString, so nothing is converted
            // during a merge. An empty value in other leaves this field alone.
            if (!other.getMSP().isEmpty()) {
                mSP_ = other.mSP_;
                onChanged();
            }
            if (!other.getName().isEmpty()) {
                name_ = other.name_;
                onChanged();
            }
            if (!other.getDomain().isEmpty()) {
                domain_ = other.domain_;
                onChanged();
            }
            // Goes through setRoleValue, so unrecognised numbers are carried over too.
            if (other.role_ != 0) {
                setRoleValue(other.getRoleValue());
            }
            // Works on a mutable copy when this builder's map is shared. Other's entries are
            // added, and other's value wins on a shared key.
            internalGetMutableAnchorPeerIPs().mergeFrom(
                    other.internalGetAnchorPeerIPs());
            // Only a set submessage is merged; an unset one in other leaves this builder's value
            // alone.
            if (other.hasAnchorPeers()) {
                mergeAnchorPeers(other.getAnchorPeers());
            }
            if (other.hasPrivateOrganizationInfo()) {
                mergePrivateOrganizationInfo(other.getPrivateOrganizationInfo());
            }
            if (!other.getIndividualTaxNumber().isEmpty()) {
                individualTaxNumber_ = other.individualTaxNumber_;
                onChanged();
            }
            if (!other.getCodeOfReasonRegistration().isEmpty()) {
                codeOfReasonRegistration_ = other.codeOfReasonRegistration_;
                onChanged();
            }
            if (!other.getBankIdentificationCode().isEmpty()) {
                bankIdentificationCode_ = other.bankIdentificationCode_;
                onChanged();
            }
            if (!other.getOperatingAccountNumber().isEmpty()) {
                operatingAccountNumber_ = other.operatingAccountNumber_;
                onChanged();
            }
            if (!other.getCorrespondentAccountNumber().isEmpty()) {
                correspondentAccountNumber_ = other.correspondentAccountNumber_;
                onChanged();
            }
            if (!other.getLegalAddress().isEmpty()) {
                legalAddress_ = other.legalAddress_;
                onChanged();
            }
            if (!other.getBankName().isEmpty()) {
                bankName_ = other.bankName_;
                onChanged();
            }
            if (!other.getFullName().isEmpty()) {
                fullName_ = other.fullName_;
                onChanged();
            }
            if (!other.getLegalForm().isEmpty()) {
                legalForm_ = other.legalForm_;
                onChanged();
            }
            if (!other.getBusinessAndOrganizationClassificationCode().isEmpty()) {
                businessAndOrganizationClassificationCode_ = other.businessAndOrganizationClassificationCode_;
                onChanged();
            }
            if (!other.getPrimaryStateRegistrationNumber().isEmpty()) {
                primaryStateRegistrationNumber_ = other.primaryStateRegistrationNumber_;
                onChanged();
            }
            if (!other.getPhoneNumber().isEmpty()) {
                phoneNumber_ = other.phoneNumber_;
                onChanged();
            }
            // Without a field builder: if this builder has no emails, it adopts other's list and
            // clears the bit, so it will copy before changing it. Otherwise it makes the list
            // private and appends, so two emails here and three in other give five.
            if (emailsBuilder_ == null) {
                if (!other.emails_.isEmpty()) {
                    if (emails_.isEmpty()) {
                        emails_ = other.emails_;
                        bitField0_ = (bitField0_ & ~0x00080000);
                    } else {
                        ensureEmailsIsMutable();
                        emails_.addAll(other.emails_);
                    }
                    onChanged();
                }
            } else {
                if (!other.emails_.isEmpty()) {
                    // With a field builder that is still empty, the field builder is dropped and
                    // other's list adopted as above. It is recreated only when
                    // alwaysUseFieldBuilders is on. A non-empty field builder simply appends
                    // other's emails.
                    if (emailsBuilder_.isEmpty()) {
                        emailsBuilder_.dispose();
                        emailsBuilder_ = null;
                        emails_ = other.emails_;
                        bitField0_ = (bitField0_ & ~0x00080000);
                        emailsBuilder_ =
                                OrganizationInfo.alwaysUseFieldBuilders ?
                                        getEmailsFieldBuilder() : null;
                    } else {
                        emailsBuilder_.addAllMessages(other.emails_);
                    }
                }
            }
            // Unknown fields of other are added to this builder's unknown fields.
            this.mergeUnknownFields(other.unknownFields);
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // This type has no required fields, so a builder is always ready to build.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // Parses a whole message and merges it in. On failure, the fields read before the
            // error are still merged by the finally block. The exception is then rethrown,
            // unwrapped to its IOException cause when it has one.
            OrganizationInfo parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (OrganizationInfo) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        /**
         * When bit 0x00080000 is set, emails_ is this builder's own ArrayList. When it is clear,
         * the list may be shared (the empty list, another message's list, or one already given to
         * a built message), and ensureEmailsIsMutable copies it before any change.
         */
        private int bitField0_;

        /**
         * Starts as "". It may hold a ByteString after setMSPBytes, a merge, or a call to
         * getMSPBytes.
         */
        private Object mSP_ = "";
        /**
         * <code>string MSP = 1;</code>
         * @return The mSP.
         */
        public String getMSP() {
            // Same lazy decode as the message's getMSP, but on a field that is not volatile.
            Object ref = mSP_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                mSP_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string MSP = 1;</code>
         * @return The bytes for mSP.
         */
        public ByteString
        getMSPBytes() {
            // Encodes the String once and caches the bytes in the field.
            Object ref = mSP_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                mSP_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string MSP = 1;</code>
         * @param value The mSP to set.
         * @return This builder for chaining.
         */
        public Builder setMSP(
                String value) {
            // Null is refused. "" is allowed and means the field is not written.
            if (value == null) {
                throw new NullPointerException();
            }

            mSP_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string MSP = 1;</code>
         * @return This builder for chaining.
         */
        public Builder clearMSP() {

            // Takes the default instance's value, which the no-arg constructor set to "".
            mSP_ = getDefaultInstance().getMSP();
            onChanged();
            return this;
        }
        /**
         * <code>string MSP = 1;</code>
         * @param value The bytes for mSP to set.
         * @return This builder for chaining.
         */
        public Builder setMSPBytes(
                ByteString value) {
            // Null is refused, and checkByteStringIsUtf8 rejects invalid UTF-8. Setting bytes
            // therefore keeps the same guarantee the parser gives through readStringRequireUtf8.
            if (value == null) {
                throw new NullPointerException();
            }
            checkByteStringIsUtf8(value);

            mSP_ = value;
            onChanged();
            return this;
        }

        /**
         * Same String-or-ByteString storage as mSP_, starting at "".
         */
        private Object name_ = "";
        /**
         * <code>string name = 2;</code>
         * @return The name.
         */
        public String getName() {
            // Decodes stored bytes on first use and keeps the String.
            Object ref = name_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                name_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string name = 2;</code>
         * @return The bytes for name.
         */
        public ByteString
        getNameBytes() {
            // Encodes once and caches the result.
            Object ref = name_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                name_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string name = 2;</code>
         * @param value The name to set.
         * @return This builder for chaining.
         */
        public Builder setName(
                String value) {
            // Replaces any earlier value. onChanged reports the change to a parent builder if
            // there is one.
            if (value == null) {
                throw new NullPointerException();
            }

            name_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string name = 2;</code>
         * @return This builder for chaining.
         */
        public Builder clearName() {

            // Resets to "", so writeTo leaves field 2 out.
            name_ = getDefaultInstance().getName();
            onChanged();
            return this;
        }
        /**
         * <code>string name = 2;</code>
         * @param value The bytes for name to set.
         * @return This builder for chaining.
         */
        public Builder setNameBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Only valid UTF-8 bytes are accepted; the ByteString is stored and decoded on the
            // first getName.
            checkByteStringIsUtf8(value);

            name_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 3, starting at "".
         */
        private Object domain_ = "";
        /**
         * <code>string domain = 3;</code>
         * @return The domain.
         */
        public String getDomain() {
            Object ref = domain_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                domain_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string domain = 3;</code>
         * @return The bytes for domain.
         */
        public ByteString
        getDomainBytes() {
            Object ref = domain_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                domain_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string domain = 3;</code>
         * @param value The domain to set.
         * @return This builder for chaining.
         */
        public Builder setDomain(
                String value) {
            // Null is refused; any string, including "", is stored as given.
            if (value == null) {
                throw new NullPointerException();
            }

            domain_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string domain = 3;</code>
         * @return This builder for chaining.
         */
        public Builder clearDomain() {

            // Back to the default "".
            domain_ = getDefaultInstance().getDomain();
            onChanged();
            return this;
        }
        /**
         * <code>string domain = 3;</code>
         * @param value The bytes for domain to set.
         * @return This builder for chaining.
         */
        public Builder setDomainBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects invalid UTF-8 before storing the bytes.
            checkByteStringIsUtf8(value);

            domain_ = value;
            onChanged();
            return this;
        }

        /**
         * 0 by default. mergeFrom treats 0 as unset, and writeTo skips a role equal to UNDEFINED's
         * number.
         */
        private int role_ = 0;
        /**
         * <code>.OrganizationType role = 4;</code>
         * @return The enum numeric value on the wire for role.
         */
        @Override public int getRoleValue() {
            return role_;
        }
        /**
         * <code>.OrganizationType role = 4;</code>
         * @param value The enum numeric value on the wire for role to set.
         * @return This builder for chaining.
         */
        public Builder setRoleValue(int value) {
            // Accepts any int, for example 99 with no constant, which getRole then reports as
            // UNRECOGNIZED.
            role_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>.OrganizationType role = 4;</code>
         * @return The role.
         */
        @Override
        public OrganizationType getRole() {
            // Maps the stored number to a constant, with UNRECOGNIZED when valueOf gives null.
            OrganizationType result = OrganizationType.valueOf(role_);
            return result == null ? OrganizationType.UNRECOGNIZED : result;
        }
        /**
         * <code>.OrganizationType role = 4;</code>
         * @param value The role to set.
         * @return This builder for chaining.
         */
        public Builder setRole(OrganizationType value) {
            // Stores the constant's number; a null constant is refused.
            if (value == null) {
                throw new NullPointerException();
            }

            role_ = value.getNumber();
            onChanged();
            return this;
        }
        /**
         * <code>.OrganizationType role = 4;</code>
         * @return This builder for chaining.
         */
        public Builder clearRole() {

            // Back to 0, the default number.
            role_ = 0;
            onChanged();
            return this;
        }

        /**
         * The builder's own MapField, null until the first mutation.
         */
        private MapField<
                String, String> anchorPeerIPs_;
        private MapField<String, String>
        internalGetAnchorPeerIPs() {
            // Readers get an empty MapField instead of null, without creating one.
            if (anchorPeerIPs_ == null) {
                return MapField.emptyMapField(
                        AnchorPeerIPsDefaultEntryHolder.defaultEntry);
            }
            return anchorPeerIPs_;
        }
        private MapField<String, String>
        internalGetMutableAnchorPeerIPs() {
            // Reports the change, then makes sure a private mutable MapField exists: it is created
            // on first use and copied when buildPartial has frozen it. Every mutator of field 5
            // comes through here.
            onChanged();;
            if (anchorPeerIPs_ == null) {
                anchorPeerIPs_ = MapField.newMapField(
                        AnchorPeerIPsDefaultEntryHolder.defaultEntry);
            }
            if (!anchorPeerIPs_.isMutable()) {
                anchorPeerIPs_ = anchorPeerIPs_.copy();
            }
            return anchorPeerIPs_;
        }

        @Override
        public int getAnchorPeerIPsCount() {
            // Counts entries without creating or copying the map.
            return internalGetAnchorPeerIPs().getMap().size();
        }
        /**
         * <code>map&lt;string, string&gt; anchorPeerIPs = 5;</code>
         */

        @Override
        public boolean containsAnchorPeerIPs(
                String key) {
            // A null key is refused; otherwise this is a plain lookup.
            if (key == null) { throw new NullPointerException(); }
            return internalGetAnchorPeerIPs().getMap().containsKey(key);
        }
        /**
         * Use {@link #getAnchorPeerIPsMap()} instead.
         */
        @Override
        @Deprecated
        public java.util.Map<String, String> getAnchorPeerIPs() {
            return getAnchorPeerIPsMap();
        }
        /**
         * <code>map&lt;string, string&gt; anchorPeerIPs = 5;</code>
         */
        @Override

        public java.util.Map<String, String> getAnchorPeerIPsMap() {
            // Reads without copying. The map returned may be one that buildPartial has frozen.
            return internalGetAnchorPeerIPs().getMap();
        }
        /**
         * <code>map&lt;string, string&gt; anchorPeerIPs = 5;</code>
         */
        @Override

        public String getAnchorPeerIPsOrDefault(
                String key,
                String defaultValue) {
            if (key == null) { throw new NullPointerException(); }
            java.util.Map<String, String> map =
                    internalGetAnchorPeerIPs().getMap();
            // Falls back to defaultValue for a missing key, as on the message.
            return map.containsKey(key) ? map.get(key) : defaultValue;
        }
        /**
         * <code>map&lt;string, string&gt; anchorPeerIPs = 5;</code>
         */
        @Override

        public String getAnchorPeerIPsOrThrow(
                String key) {
            if (key == null) { throw new NullPointerException(); }
            java.util.Map<String, String> map =
                    internalGetAnchorPeerIPs().getMap();
            if (!map.containsKey(key)) {
                // A missing key throws IllegalArgumentException.
                throw new IllegalArgumentException();
            }
            return map.get(key);
        }

        public Builder clearAnchorPeerIPs() {
            // Empties the map after taking a private copy if it was frozen.
            internalGetMutableAnchorPeerIPs().getMutableMap()
                    .clear();
            return this;
        }
        /**
         * <code>map&lt;string, string&gt; anchorPeerIPs = 5;</code>
         */

        public Builder removeAnchorPeerIPs(
                String key) {
            // A null key is refused; a key that isn't present leaves the map unchanged.
            if (key == null) { throw new NullPointerException(); }
            internalGetMutableAnchorPeerIPs().getMutableMap()
                    .remove(key);
            return this;
        }
        /**
         * Use alternate mutation accessors instead.
         */
        @Deprecated
        public java.util.Map<String, String>
        getMutableAnchorPeerIPs() {
            // Gives direct access to the private mutable map, so changes made through it land in
            // this builder.
            return internalGetMutableAnchorPeerIPs().getMutableMap();
        }
        /**
         * <code>map&lt;string, string&gt; anchorPeerIPs = 5;</code>
         */
        public Builder putAnchorPeerIPs(
                String key,
                String value) {
            // Neither key nor value may be null. Putting an existing key replaces its value:
            // put(p0, a) then put(p0, b) leaves p0 mapped to b.
            if (key == null) { throw new NullPointerException(); }
            if (value == null) { throw new NullPointerException(); }
            internalGetMutableAnchorPeerIPs().getMutableMap()
                    .put(key, value);
            return this;
        }
        /**
         * <code>map&lt;string, string&gt; anchorPeerIPs = 5;</code>
         */

        public Builder putAllAnchorPeerIPs(
                java.util.Map<String, String> values) {
            // Copies all pairs into the private mutable map, overwriting values for keys already
            // present.
            internalGetMutableAnchorPeerIPs().getMutableMap()
                    .putAll(values);
            return this;
        }

        /**
         * At most one of anchorPeers_ and anchorPeersBuilder_ holds the value: creating the field
         * builder nulls the plain field, and clearing nulls both.
         */
        private Configuration.AnchorPeers anchorPeers_;
        private SingleFieldBuilderV3<
                Configuration.AnchorPeers, Configuration.AnchorPeers.Builder, Configuration.AnchorPeersOrBuilder> anchorPeersBuilder_;
        /**
         * <code>.protos.AnchorPeers anchorPeers = 6;</code>
         * @return Whether the anchorPeers field is set.
         */
        public boolean hasAnchorPeers() {
            // Counts as set as soon as a field builder exists, even one still holding the default
            // value. After getAnchorPeersBuilder alone, build writes an empty field 6.
            return anchorPeersBuilder_ != null || anchorPeers_ != null;
        }
        /**
         * <code>.protos.AnchorPeers anchorPeers = 6;</code>
         * @return The anchorPeers.
         */
        public Configuration.AnchorPeers getAnchorPeers() {
            // Reads from whichever of the two holds the value, falling back to the default
            // instance.
            if (anchorPeersBuilder_ == null) {
                return anchorPeers_ == null ? Configuration.AnchorPeers.getDefaultInstance() : anchorPeers_;
            } else {
                return anchorPeersBuilder_.getMessage();
            }
        }
        /**
         * <code>.protos.AnchorPeers anchorPeers = 6;</code>
         */
        public Builder setAnchorPeers(Configuration.AnchorPeers value) {
            // Null is refused in plain mode; in builder mode the field builder takes the value.
            if (anchorPeersBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                anchorPeers_ = value;
                onChanged();
            } else {
                anchorPeersBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <code>.protos.AnchorPeers anchorPeers = 6;</code>
         */
        public Builder setAnchorPeers(
                Configuration.AnchorPeers.Builder builderForValue) {
            // Builds the given builder immediately, so later changes to it are not seen here.
            if (anchorPeersBuilder_ == null) {
                anchorPeers_ = builderForValue.build();
                onChanged();
            } else {
                anchorPeersBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <code>.protos.AnchorPeers anchorPeers = 6;</code>
         */
        public Builder mergeAnchorPeers(Configuration.AnchorPeers value) {
            // Merges into an existing value through a temporary builder. When nothing is set yet,
            // the given value is taken as is.
            if (anchorPeersBuilder_ == null) {
                if (anchorPeers_ != null) {
                    anchorPeers_ =
                            Configuration.AnchorPeers.newBuilder(anchorPeers_).mergeFrom(value).buildPartial();
                } else {
                    anchorPeers_ = value;
                }
                onChanged();
            } else {
                anchorPeersBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <code>.protos.AnchorPeers anchorPeers = 6;</code>
         */
        public Builder clearAnchorPeers() {
            // Drops the value and any field builder, so hasAnchorPeers turns false.
            if (anchorPeersBuilder_ == null) {
                anchorPeers_ = null;
                onChanged();
            } else {
                anchorPeers_ = null;
                anchorPeersBuilder_ = null;
            }

            return this;
        }
        /**
         * <code>.protos.AnchorPeers anchorPeers = 6;</code>
         */
        public Configuration.AnchorPeers.Builder getAnchorPeersBuilder() {

            // Switches to builder mode. The returned builder edits this field in place, and its
            // changes reach this builder.
            onChanged();
            return getAnchorPeersFieldBuilder().getBuilder();
        }
        /**
         * <code>.protos.AnchorPeers anchorPeers = 6;</code>
         */
        public Configuration.AnchorPeersOrBuilder getAnchorPeersOrBuilder() {
            // Gives the field builder's read-only view when there is one, else the plain value or
            // the default instance.
            if (anchorPeersBuilder_ != null) {
                return anchorPeersBuilder_.getMessageOrBuilder();
            } else {
                return anchorPeers_ == null ?
                        Configuration.AnchorPeers.getDefaultInstance() : anchorPeers_;
            }
        }
        /**
         * <code>.protos.AnchorPeers anchorPeers = 6;</code>
         */
        private SingleFieldBuilderV3<
                Configuration.AnchorPeers, Configuration.AnchorPeers.Builder, Configuration.AnchorPeersOrBuilder>
        getAnchorPeersFieldBuilder() {
            // Wraps the current value (the default instance if unset) in a SingleFieldBuilderV3
            // linked to this builder as parent. It then nulls the plain field, so the field
            // builder alone holds the value.
            if (anchorPeersBuilder_ == null) {
                anchorPeersBuilder_ = new SingleFieldBuilderV3<
                        Configuration.AnchorPeers, Configuration.AnchorPeers.Builder, Configuration.AnchorPeersOrBuilder>(
                        getAnchorPeers(),
                        getParentForChildren(),
                        isClean());
                anchorPeers_ = null;
            }
            return anchorPeersBuilder_;
        }

        /**
         * Same single-holder rule as anchorPeers: either the plain field or the field builder,
         * never both.
         */
        private PrivateOrganizationInfo privateOrganizationInfo_;
        private SingleFieldBuilderV3<
                PrivateOrganizationInfo, PrivateOrganizationInfo.Builder, PrivateOrganizationInfoOrBuilder> privateOrganizationInfoBuilder_;
        /**
         * <code>.PrivateOrganizationInfo privateOrganizationInfo = 7;</code>
         * @return Whether the privateOrganizationInfo field is set.
         */
        public boolean hasPrivateOrganizationInfo() {
            // True when either holder is non-null, including a field builder still at the default
            // value.
            return privateOrganizationInfoBuilder_ != null || privateOrganizationInfo_ != null;
        }
        /**
         * <code>.PrivateOrganizationInfo privateOrganizationInfo = 7;</code>
         * @return The privateOrganizationInfo.
         */
        public PrivateOrganizationInfo getPrivateOrganizationInfo() {
            // Reads from the field builder when it exists, else the plain field or the default
            // instance.
            if (privateOrganizationInfoBuilder_ == null) {
                return privateOrganizationInfo_ == null ? PrivateOrganizationInfo.getDefaultInstance() : privateOrganizationInfo_;
            } else {
                return privateOrganizationInfoBuilder_.getMessage();
            }
        }
        /**
         * <code>.PrivateOrganizationInfo privateOrganizationInfo = 7;</code>
         */
        public Builder setPrivateOrganizationInfo(PrivateOrganizationInfo value) {
            // Null is refused in plain mode; otherwise the value replaces what was set.
            if (privateOrganizationInfoBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                privateOrganizationInfo_ = value;
                onChanged();
            } else {
                privateOrganizationInfoBuilder_.setMessage(value);
            }

            return this;
        }
        /**
         * <code>.PrivateOrganizationInfo privateOrganizationInfo = 7;</code>
         */
        public Builder setPrivateOrganizationInfo(
                PrivateOrganizationInfo.Builder builderForValue) {
            // The given builder is built now, so later edits to it stay separate.
            if (privateOrganizationInfoBuilder_ == null) {
                privateOrganizationInfo_ = builderForValue.build();
                onChanged();
            } else {
                privateOrganizationInfoBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }
        /**
         * <code>.PrivateOrganizationInfo privateOrganizationInfo = 7;</code>
         */
        public Builder mergePrivateOrganizationInfo(PrivateOrganizationInfo value) {
            // A present value is merged field by field with the new one; an absent one is simply
            // replaced by it.
            if (privateOrganizationInfoBuilder_ == null) {
                if (privateOrganizationInfo_ != null) {
                    privateOrganizationInfo_ =
                            PrivateOrganizationInfo.newBuilder(privateOrganizationInfo_).mergeFrom(value).buildPartial();
                } else {
                    privateOrganizationInfo_ = value;
                }
                onChanged();
            } else {
                privateOrganizationInfoBuilder_.mergeFrom(value);
            }

            return this;
        }
        /**
         * <code>.PrivateOrganizationInfo privateOrganizationInfo = 7;</code>
         */
        public Builder clearPrivateOrganizationInfo() {
            // Drops both holders, so the field reads as unset again.
            if (privateOrganizationInfoBuilder_ == null) {
                privateOrganizationInfo_ = null;
                onChanged();
            } else {
                privateOrganizationInfo_ = null;
                privateOrganizationInfoBuilder_ = null;
            }

            return this;
        }
        /**
         * <code>.PrivateOrganizationInfo privateOrganizationInfo = 7;</code>
         */
        public PrivateOrganizationInfo.Builder getPrivateOrganizationInfoBuilder() {

            // Switches to builder mode and returns the nested builder for in-place edits.
            onChanged();
            return getPrivateOrganizationInfoFieldBuilder().getBuilder();
        }
        /**
         * <code>.PrivateOrganizationInfo privateOrganizationInfo = 7;</code>
         */
        public PrivateOrganizationInfoOrBuilder getPrivateOrganizationInfoOrBuilder() {
            // Read-only view without forcing builder mode.
            if (privateOrganizationInfoBuilder_ != null) {
                return privateOrganizationInfoBuilder_.getMessageOrBuilder();
            } else {
                return privateOrganizationInfo_ == null ?
                        PrivateOrganizationInfo.getDefaultInstance() : privateOrganizationInfo_;
            }
        }
        /**
         * <code>.PrivateOrganizationInfo privateOrganizationInfo = 7;</code>
         */
        private SingleFieldBuilderV3<
                PrivateOrganizationInfo, PrivateOrganizationInfo.Builder, PrivateOrganizationInfoOrBuilder>
        getPrivateOrganizationInfoFieldBuilder() {
            // Hands the current value to a new field builder whose parent is this builder, then
            // nulls the plain field.
            if (privateOrganizationInfoBuilder_ == null) {
                privateOrganizationInfoBuilder_ = new SingleFieldBuilderV3<
                        PrivateOrganizationInfo, PrivateOrganizationInfo.Builder, PrivateOrganizationInfoOrBuilder>(
                        getPrivateOrganizationInfo(),
                        getParentForChildren(),
                        isClean());
                privateOrganizationInfo_ = null;
            }
            return privateOrganizationInfoBuilder_;
        }

        /**
         * Builder storage for field 8, starting at "".
         */
        private Object individualTaxNumber_ = "";
        /**
         * <code>string individualTaxNumber = 8;</code>
         * @return The individualTaxNumber.
         */
        public String getIndividualTaxNumber() {
            // Decodes stored bytes on first use and keeps the String.
            Object ref = individualTaxNumber_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                individualTaxNumber_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string individualTaxNumber = 8;</code>
         * @return The bytes for individualTaxNumber.
         */
        public ByteString
        getIndividualTaxNumberBytes() {
            Object ref = individualTaxNumber_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                individualTaxNumber_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string individualTaxNumber = 8;</code>
         * @param value The individualTaxNumber to set.
         * @return This builder for chaining.
         */
        public Builder setIndividualTaxNumber(
                String value) {
            // Null is refused; the String is stored and encoded only when bytes are needed.
            if (value == null) {
                throw new NullPointerException();
            }

            individualTaxNumber_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string individualTaxNumber = 8;</code>
         * @return This builder for chaining.
         */
        public Builder clearIndividualTaxNumber() {

            // Back to "".
            individualTaxNumber_ = getDefaultInstance().getIndividualTaxNumber();
            onChanged();
            return this;
        }
        /**
         * <code>string individualTaxNumber = 8;</code>
         * @param value The bytes for individualTaxNumber to set.
         * @return This builder for chaining.
         */
        public Builder setIndividualTaxNumberBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Invalid UTF-8 is rejected before the bytes are stored.
            checkByteStringIsUtf8(value);

            individualTaxNumber_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 9.
         */
        private Object codeOfReasonRegistration_ = "";
        /**
         * <code>string codeOfReasonRegistration = 9;</code>
         * @return The codeOfReasonRegistration.
         */
        public String getCodeOfReasonRegistration() {
            Object ref = codeOfReasonRegistration_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                codeOfReasonRegistration_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string codeOfReasonRegistration = 9;</code>
         * @return The bytes for codeOfReasonRegistration.
         */
        public ByteString
        getCodeOfReasonRegistrationBytes() {
            Object ref = codeOfReasonRegistration_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                codeOfReasonRegistration_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string codeOfReasonRegistration = 9;</code>
         * @param value The codeOfReasonRegistration to set.
         * @return This builder for chaining.
         */
        public Builder setCodeOfReasonRegistration(
                String value) {
            // Null is refused; the value replaces any earlier one.
            if (value == null) {
                throw new NullPointerException();
            }

            codeOfReasonRegistration_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string codeOfReasonRegistration = 9;</code>
         * @return This builder for chaining.
         */
        public Builder clearCodeOfReasonRegistration() {

            codeOfReasonRegistration_ = getDefaultInstance().getCodeOfReasonRegistration();
            onChanged();
            return this;
        }
        /**
         * <code>string codeOfReasonRegistration = 9;</code>
         * @param value The bytes for codeOfReasonRegistration to set.
         * @return This builder for chaining.
         */
        public Builder setCodeOfReasonRegistrationBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Only valid UTF-8 is stored.
            checkByteStringIsUtf8(value);

            codeOfReasonRegistration_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 10.
         */
        private Object bankIdentificationCode_ = "";
        /**
         * <code>string bankIdentificationCode = 10;</code>
         * @return The bankIdentificationCode.
         */
        public String getBankIdentificationCode() {
            Object ref = bankIdentificationCode_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                bankIdentificationCode_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string bankIdentificationCode = 10;</code>
         * @return The bytes for bankIdentificationCode.
         */
        public ByteString
        getBankIdentificationCodeBytes() {
            Object ref = bankIdentificationCode_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                bankIdentificationCode_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string bankIdentificationCode = 10;</code>
         * @param value The bankIdentificationCode to set.
         * @return This builder for chaining.
         */
        public Builder setBankIdentificationCode(
                String value) {
            // Null is refused; "" is stored and later skipped by writeTo.
            if (value == null) {
                throw new NullPointerException();
            }

            bankIdentificationCode_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string bankIdentificationCode = 10;</code>
         * @return This builder for chaining.
         */
        public Builder clearBankIdentificationCode() {

            bankIdentificationCode_ = getDefaultInstance().getBankIdentificationCode();
            onChanged();
            return this;
        }
        /**
         * <code>string bankIdentificationCode = 10;</code>
         * @param value The bytes for bankIdentificationCode to set.
         * @return This builder for chaining.
         */
        public Builder setBankIdentificationCodeBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects invalid UTF-8, keeping the parser's guarantee for this field.
            checkByteStringIsUtf8(value);

            bankIdentificationCode_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 11.
         */
        private Object operatingAccountNumber_ = "";
        /**
         * <code>string operatingAccountNumber = 11;</code>
         * @return The operatingAccountNumber.
         */
        public String getOperatingAccountNumber() {
            Object ref = operatingAccountNumber_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                operatingAccountNumber_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string operatingAccountNumber = 11;</code>
         * @return The bytes for operatingAccountNumber.
         */
        public ByteString
        getOperatingAccountNumberBytes() {
            Object ref = operatingAccountNumber_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                operatingAccountNumber_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string operatingAccountNumber = 11;</code>
         * @param value The operatingAccountNumber to set.
         * @return This builder for chaining.
         */
        public Builder setOperatingAccountNumber(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            // Stores the String as given.
            operatingAccountNumber_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string operatingAccountNumber = 11;</code>
         * @return This builder for chaining.
         */
        public Builder clearOperatingAccountNumber() {

            operatingAccountNumber_ = getDefaultInstance().getOperatingAccountNumber();
            onChanged();
            return this;
        }
        /**
         * <code>string operatingAccountNumber = 11;</code>
         * @param value The bytes for operatingAccountNumber to set.
         * @return This builder for chaining.
         */
        public Builder setOperatingAccountNumberBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Bytes are checked for UTF-8 and stored undecoded.
            checkByteStringIsUtf8(value);

            operatingAccountNumber_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 12.
         */
        private Object correspondentAccountNumber_ = "";
        /**
         * <code>string correspondentAccountNumber = 12;</code>
         * @return The correspondentAccountNumber.
         */
        public String getCorrespondentAccountNumber() {
            Object ref = correspondentAccountNumber_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                correspondentAccountNumber_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string correspondentAccountNumber = 12;</code>
         * @return The bytes for correspondentAccountNumber.
         */
        public ByteString
        getCorrespondentAccountNumberBytes() {
            Object ref = correspondentAccountNumber_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                correspondentAccountNumber_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string correspondentAccountNumber = 12;</code>
         * @param value The correspondentAccountNumber to set.
         * @return This builder for chaining.
         */
        public Builder setCorrespondentAccountNumber(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            // Replaces any earlier value and reports the change.
            correspondentAccountNumber_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string correspondentAccountNumber = 12;</code>
         * @return This builder for chaining.
         */
        public Builder clearCorrespondentAccountNumber() {

            correspondentAccountNumber_ = getDefaultInstance().getCorrespondentAccountNumber();
            onChanged();
            return this;
        }
        /**
         * <code>string correspondentAccountNumber = 12;</code>
         * @param value The bytes for correspondentAccountNumber to set.
         * @return This builder for chaining.
         */
        public Builder setCorrespondentAccountNumberBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects invalid UTF-8.
            checkByteStringIsUtf8(value);

            correspondentAccountNumber_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 13.
         */
        private Object legalAddress_ = "";
        /**
         * <code>string legalAddress = 13;</code>
         * @return The legalAddress.
         */
        public String getLegalAddress() {
            Object ref = legalAddress_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                legalAddress_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string legalAddress = 13;</code>
         * @return The bytes for legalAddress.
         */
        public ByteString
        getLegalAddressBytes() {
            Object ref = legalAddress_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                legalAddress_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string legalAddress = 13;</code>
         * @param value The legalAddress to set.
         * @return This builder for chaining.
         */
        public Builder setLegalAddress(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            // Null is refused; any other string is kept as given.
            legalAddress_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string legalAddress = 13;</code>
         * @return This builder for chaining.
         */
        public Builder clearLegalAddress() {

            legalAddress_ = getDefaultInstance().getLegalAddress();
            onChanged();
            return this;
        }
        /**
         * <code>string legalAddress = 13;</code>
         * @param value The bytes for legalAddress to set.
         * @return This builder for chaining.
         */
        public Builder setLegalAddressBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Only valid UTF-8 is stored.
            checkByteStringIsUtf8(value);

            legalAddress_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 14.
         */
        private Object bankName_ = "";
        /**
         * <code>string bankName = 14;</code>
         * @return The bankName.
         */
        public String getBankName() {
            Object ref = bankName_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                bankName_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string bankName = 14;</code>
         * @return The bytes for bankName.
         */
        public ByteString
        getBankNameBytes() {
            Object ref = bankName_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                bankName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string bankName = 14;</code>
         * @param value The bankName to set.
         * @return This builder for chaining.
         */
        public Builder setBankName(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            // Stores the String as given.
            bankName_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string bankName = 14;</code>
         * @return This builder for chaining.
         */
        public Builder clearBankName() {

            bankName_ = getDefaultInstance().getBankName();
            onChanged();
            return this;
        }
        /**
         * <code>string bankName = 14;</code>
         * @param value The bytes for bankName to set.
         * @return This builder for chaining.
         */
        public Builder setBankNameBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Invalid UTF-8 is rejected.
            checkByteStringIsUtf8(value);

            bankName_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 15.
         */
        private Object fullName_ = "";
        /**
         * <code>string fullName = 15;</code>
         * @return The fullName.
         */
        public String getFullName() {
            Object ref = fullName_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                fullName_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string fullName = 15;</code>
         * @return The bytes for fullName.
         */
        public ByteString
        getFullNameBytes() {
            Object ref = fullName_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                fullName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string fullName = 15;</code>
         * @param value The fullName to set.
         * @return This builder for chaining.
         */
        public Builder setFullName(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            // Replaces any earlier value.
            fullName_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string fullName = 15;</code>
         * @return This builder for chaining.
         */
        public Builder clearFullName() {

            fullName_ = getDefaultInstance().getFullName();
            onChanged();
            return this;
        }
        /**
         * <code>string fullName = 15;</code>
         * @param value The bytes for fullName to set.
         * @return This builder for chaining.
         */
        public Builder setFullNameBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Bytes pass a UTF-8 check before storage.
            checkByteStringIsUtf8(value);

            fullName_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 16, the first whose tag takes two bytes.
         */
        private Object legalForm_ = "";
        /**
         * <code>string legalForm = 16;</code>
         * @return The legalForm.
         */
        public String getLegalForm() {
            Object ref = legalForm_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                legalForm_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string legalForm = 16;</code>
         * @return The bytes for legalForm.
         */
        public ByteString
        getLegalFormBytes() {
            Object ref = legalForm_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                legalForm_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string legalForm = 16;</code>
         * @param value The legalForm to set.
         * @return This builder for chaining.
         */
        public Builder setLegalForm(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            // Stores the String as given.
            legalForm_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string legalForm = 16;</code>
         * @return This builder for chaining.
         */
        public Builder clearLegalForm() {

            legalForm_ = getDefaultInstance().getLegalForm();
            onChanged();
            return this;
        }
        /**
         * <code>string legalForm = 16;</code>
         * @param value The bytes for legalForm to set.
         * @return This builder for chaining.
         */
        public Builder setLegalFormBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Invalid UTF-8 is rejected.
            checkByteStringIsUtf8(value);

            legalForm_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 17.
         */
        private Object businessAndOrganizationClassificationCode_ = "";
        /**
         * <code>string businessAndOrganizationClassificationCode = 17;</code>
         * @return The businessAndOrganizationClassificationCode.
         */
        public String getBusinessAndOrganizationClassificationCode() {
            Object ref = businessAndOrganizationClassificationCode_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                businessAndOrganizationClassificationCode_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string businessAndOrganizationClassificationCode = 17;</code>
         * @return The bytes for businessAndOrganizationClassificationCode.
         */
        public ByteString
        getBusinessAndOrganizationClassificationCodeBytes() {
            Object ref = businessAndOrganizationClassificationCode_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                businessAndOrganizationClassificationCode_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string businessAndOrganizationClassificationCode = 17;</code>
         * @param value The businessAndOrganizationClassificationCode to set.
         * @return This builder for chaining.
         */
        public Builder setBusinessAndOrganizationClassificationCode(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            // Null is refused; the value replaces the old one.
            businessAndOrganizationClassificationCode_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string businessAndOrganizationClassificationCode = 17;</code>
         * @return This builder for chaining.
         */
        public Builder clearBusinessAndOrganizationClassificationCode() {

            businessAndOrganizationClassificationCode_ = getDefaultInstance().getBusinessAndOrganizationClassificationCode();
            onChanged();
            return this;
        }
        /**
         * <code>string businessAndOrganizationClassificationCode = 17;</code>
         * @param value The bytes for businessAndOrganizationClassificationCode to set.
         * @return This builder for chaining.
         */
        public Builder setBusinessAndOrganizationClassificationCodeBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Only valid UTF-8 is stored.
            checkByteStringIsUtf8(value);

            businessAndOrganizationClassificationCode_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 18.
         */
        private Object primaryStateRegistrationNumber_ = "";
        /**
         * <code>string primaryStateRegistrationNumber = 18;</code>
         * @return The primaryStateRegistrationNumber.
         */
        public String getPrimaryStateRegistrationNumber() {
            Object ref = primaryStateRegistrationNumber_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                primaryStateRegistrationNumber_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string primaryStateRegistrationNumber = 18;</code>
         * @return The bytes for primaryStateRegistrationNumber.
         */
        public ByteString
        getPrimaryStateRegistrationNumberBytes() {
            Object ref = primaryStateRegistrationNumber_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                primaryStateRegistrationNumber_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string primaryStateRegistrationNumber = 18;</code>
         * @param value The primaryStateRegistrationNumber to set.
         * @return This builder for chaining.
         */
        public Builder setPrimaryStateRegistrationNumber(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            // Stores the String as given.
            primaryStateRegistrationNumber_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string primaryStateRegistrationNumber = 18;</code>
         * @return This builder for chaining.
         */
        public Builder clearPrimaryStateRegistrationNumber() {

            primaryStateRegistrationNumber_ = getDefaultInstance().getPrimaryStateRegistrationNumber();
            onChanged();
            return this;
        }
        /**
         * <code>string primaryStateRegistrationNumber = 18;</code>
         * @param value The bytes for primaryStateRegistrationNumber to set.
         * @return This builder for chaining.
         */
        public Builder setPrimaryStateRegistrationNumberBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects invalid UTF-8.
            checkByteStringIsUtf8(value);

            primaryStateRegistrationNumber_ = value;
            onChanged();
            return this;
        }

        /**
         * Builder storage for field 19, the last string field.
         */
        private Object phoneNumber_ = "";
        /**
         * <code>string phoneNumber = 19;</code>
         * @return The phoneNumber.
         */
        public String getPhoneNumber() {
            Object ref = phoneNumber_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                phoneNumber_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string phoneNumber = 19;</code>
         * @return The bytes for phoneNumber.
         */
        public ByteString
        getPhoneNumberBytes() {
            Object ref = phoneNumber_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                phoneNumber_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string phoneNumber = 19;</code>
         * @param value The phoneNumber to set.
         * @return This builder for chaining.
         */
        public Builder setPhoneNumber(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            // Replaces any earlier value and reports the change.
            phoneNumber_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string phoneNumber = 19;</code>
         * @return This builder for chaining.
         */
        public Builder clearPhoneNumber() {

            phoneNumber_ = getDefaultInstance().getPhoneNumber();
            onChanged();
            return this;
        }
        /**
         * <code>string phoneNumber = 19;</code>
         * @param value The bytes for phoneNumber to set.
         * @return This builder for chaining.
         */
        public Builder setPhoneNumberBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Bytes must be valid UTF-8 before they are stored.
            checkByteStringIsUtf8(value);

            phoneNumber_ = value;
            onChanged();
            return this;
        }

        /**
         * Begins as the shared immutable empty list with the bit clear, so the first addition
         * creates the private ArrayList.
         */
        private java.util.List<OrganizationEmail> emails_ =
                java.util.Collections.emptyList();
        private void ensureEmailsIsMutable() {
            // Copy-on-write: when the bit is clear, the current contents are copied into a new
            // ArrayList and the bit is set. A shared list of two becomes a private list of two,
            // ready to change.
            if (!((bitField0_ & 0x00080000) == 0x00080000)) {
                emails_ = new java.util.ArrayList<OrganizationEmail>(emails_);
                bitField0_ |= 0x00080000;
            }
        }

        /**
         * Null until a nested builder is requested or alwaysUseFieldBuilders is on. Once set, it
         * holds the emails and emails_ is null.
         */
        private RepeatedFieldBuilderV3<
                OrganizationEmail, OrganizationEmail.Builder, OrganizationEmailOrBuilder> emailsBuilder_;

        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public java.util.List<OrganizationEmail> getEmailsList() {
            // Hands out an unmodifiable view, so edits can only come through the methods below.
            if (emailsBuilder_ == null) {
                return java.util.Collections.unmodifiableList(emails_);
            } else {
                return emailsBuilder_.getMessageList();
            }
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public int getEmailsCount() {
            // Counts whichever holder is active.
            if (emailsBuilder_ == null) {
                return emails_.size();
            } else {
                return emailsBuilder_.getCount();
            }
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public OrganizationEmail getEmails(int index) {
            // The index must exist; otherwise the list throws IndexOutOfBoundsException.
            if (emailsBuilder_ == null) {
                return emails_.get(index);
            } else {
                return emailsBuilder_.getMessage(index);
            }
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public Builder setEmails(
                int index, OrganizationEmail value) {
            // The index must already exist, as List.set requires. A null value is refused in plain
            // mode.
            if (emailsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureEmailsIsMutable();
                emails_.set(index, value);
                onChanged();
            } else {
                emailsBuilder_.setMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public Builder setEmails(
                int index, OrganizationEmail.Builder builderForValue) {
            // builderForValue.build() runs now, so later changes to that builder don't reach this
            // list.
            if (emailsBuilder_ == null) {
                ensureEmailsIsMutable();
                emails_.set(index, builderForValue.build());
                onChanged();
            } else {
                emailsBuilder_.setMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public Builder addEmails(OrganizationEmail value) {
            // Appends at the end after making the list private. A null value is refused.
            if (emailsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureEmailsIsMutable();
                emails_.add(value);
                onChanged();
            } else {
                emailsBuilder_.addMessage(value);
            }
            return this;
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public Builder addEmails(
                int index, OrganizationEmail value) {
            // The index may range from 0 to the current count inclusive, as List.add(int, E)
            // allows.
            if (emailsBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ensureEmailsIsMutable();
                emails_.add(index, value);
                onChanged();
            } else {
                emailsBuilder_.addMessage(index, value);
            }
            return this;
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public Builder addEmails(
                OrganizationEmail.Builder builderForValue) {
            // Builds the given builder now and appends the result.
            if (emailsBuilder_ == null) {
                ensureEmailsIsMutable();
                emails_.add(builderForValue.build());
                onChanged();
            } else {
                emailsBuilder_.addMessage(builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public Builder addEmails(
                int index, OrganizationEmail.Builder builderForValue) {
            // Builds now and inserts at the index.
            if (emailsBuilder_ == null) {
                ensureEmailsIsMutable();
                emails_.add(index, builderForValue.build());
                onChanged();
            } else {
                emailsBuilder_.addMessage(index, builderForValue.build());
            }
            return this;
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public Builder addAllEmails(
                Iterable<? extends OrganizationEmail> values) {
            // Makes the list private, then appends every element of values in iteration order.
            if (emailsBuilder_ == null) {
                ensureEmailsIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values, emails_);
                onChanged();
            } else {
                emailsBuilder_.addAllMessages(values);
            }
            return this;
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public Builder clearEmails() {
            // Replaces the list with the shared empty one rather than clearing it, since the
            // current list may belong to a built message.
            if (emailsBuilder_ == null) {
                emails_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00080000);
                onChanged();
            } else {
                emailsBuilder_.clear();
            }
            return this;
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public Builder removeEmails(int index) {
            // Makes the list private first, so removing here never affects a message already
            // built.
            if (emailsBuilder_ == null) {
                ensureEmailsIsMutable();
                emails_.remove(index);
                onChanged();
            } else {
                emailsBuilder_.remove(index);
            }
            return this;
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public OrganizationEmail.Builder getEmailsBuilder(
                int index) {
            // Forces builder mode. The returned builder edits the email at that index in place.
            return getEmailsFieldBuilder().getBuilder(index);
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public OrganizationEmailOrBuilder getEmailsOrBuilder(
                int index) {
            // Read-only view of one email from whichever holder is active.
            if (emailsBuilder_ == null) {
                return emails_.get(index);  } else {
                return emailsBuilder_.getMessageOrBuilder(index);
            }
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public java.util.List<? extends OrganizationEmailOrBuilder>
        getEmailsOrBuilderList() {
            // Read-only view of all emails in order.
            if (emailsBuilder_ != null) {
                return emailsBuilder_.getMessageOrBuilderList();
            } else {
                return java.util.Collections.unmodifiableList(emails_);
            }
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public OrganizationEmail.Builder addEmailsBuilder() {
            // Appends a new email builder that starts at the default instance, and switches to
            // builder mode.
            return getEmailsFieldBuilder().addBuilder(
                    OrganizationEmail.getDefaultInstance());
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public OrganizationEmail.Builder addEmailsBuilder(
                int index) {
            // Inserts a new default email builder at the index, in builder mode.
            return getEmailsFieldBuilder().addBuilder(
                    index, OrganizationEmail.getDefaultInstance());
        }
        /**
         * <code>repeated .OrganizationEmail emails = 20;</code>
         */
        public java.util.List<OrganizationEmail.Builder>
        getEmailsBuilderList() {
            // Builders for all emails, in order; calling this forces builder mode.
            return getEmailsFieldBuilder().getBuilderList();
        }
        private RepeatedFieldBuilderV3<
                OrganizationEmail, OrganizationEmail.Builder, OrganizationEmailOrBuilder>
        getEmailsFieldBuilder() {
            // Hands the current list to a RepeatedFieldBuilderV3 together with whether it is
            // private, so the field builder knows whether it must copy before editing. emails_ is
            // then nulled, because the field builder now holds the list.
            if (emailsBuilder_ == null) {
                emailsBuilder_ = new RepeatedFieldBuilderV3<
                        OrganizationEmail, OrganizationEmail.Builder, OrganizationEmailOrBuilder>(
                        emails_,
                        ((bitField0_ & 0x00080000) == 0x00080000),
                        getParentForChildren(),
                        isClean());
                emails_ = null;
            }
            return emailsBuilder_;
        }
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Replaces the unknown fields through the proto3 variant of the superclass setter.
            return super.setUnknownFieldsProto3(unknownFields);
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Merges the given fields into the existing unknown fields.
            return super.mergeUnknownFields(unknownFields);
        }
    }
    // @@protoc_insertion_point(class_scope:OrganizationInfo)
    private static final OrganizationInfo DEFAULT_INSTANCE;
    static {
        // Built once at class initialisation with the no-arg constructor, so every field is at its
        // default. newBuilder and the clear methods read their defaults from it.
        DEFAULT_INSTANCE = new OrganizationInfo();
    }

    public static OrganizationInfo getDefaultInstance() {
        // The shared instance. Merging it into a builder does nothing, because of mergeFrom's
        // identity check.
        return DEFAULT_INSTANCE;
    }
    /**
     * Turns a CodedInputStream into a message by running the parsing constructor. Every static
     * parseFrom and getParserForType share this one parser.
     */
    private static final Parser<OrganizationInfo>
            PARSER = new AbstractParser<OrganizationInfo>() {
        @Override
        public OrganizationInfo parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Partial parse: on failure, the exception carries the fields read so far.
            return new OrganizationInfo(input, extensionRegistry);
        }
    };

    public static Parser<OrganizationInfo> parser() {
        // Static access to the same parser, for code that reads this type without an instance.
        return PARSER;
    }

    @Override
    public Parser<OrganizationInfo> getParserForType() {
        // Instance access to the same PARSER.
        return PARSER;
    }

    @Override
    public OrganizationInfo getDefaultInstanceForType() {
        // Every instance reports the one DEFAULT_INSTANCE.
        return DEFAULT_INSTANCE;
    }

}
