/*
 * Checks that the generated protobuf classes round-trip the control data. OrganizationInfo goes
 * through binary bytes and through JsonFormat text, and ChannelInfo is parsed from chaincode-style
 * JSON. Each check compares the whole message, so a field that fails to survive any step fails the
 * test.
 */
package ru.mivitix.flex.core.control.proto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.util.JsonFormat;

import org.junit.jupiter.api.Test;

import ru.mivitix.flex.core.enums.OrganizationType;

/**
 * Checks that the generated control messages read back what the membership chaincode stores:
 * OrganizationInfo as protobuf bytes or JSON, ChannelInfo as JSON.
 */
class ControlProtoTest {

    @Test
    void organizationInfoSurvivesBinaryAndJson() throws Exception {
        OrganizationInfo info = OrganizationInfo.newBuilder()
                .setMSP("TransportMSP")
                .setRole(OrganizationType.TRANSPORT)
                .putAnchorPeerIPs("peer0", "127.0.0.1")
                .addEmails(OrganizationEmail.newBuilder().setEmail("office@example.com"))
                .build();

        // Message equality compares every field, including the map and the repeated e-mails.
        OrganizationInfo parsed = OrganizationInfo.parseFrom(info.toByteArray());
        assertEquals(info, parsed);
        assertEquals(OrganizationType.TRANSPORT, parsed.getRole());
        assertEquals("127.0.0.1", parsed.getAnchorPeerIPsMap().get("peer0"));
        assertEquals("office@example.com", parsed.getEmails(0).getEmail());

        OrganizationInfo.Builder fromJson = OrganizationInfo.newBuilder();
        // The printer's output is merged into a new builder, so the JSON must carry every field
        // set above.
        JsonFormat.parser().merge(JsonFormat.printer().print(info), fromJson);
        assertEquals(info, fromJson.build());
    }

    @Test
    void channelInfoParsesChaincodeJson() throws Exception {
        String json = "{\"channelName\":\"transport-insurance\","
                + "\"organizations\":{\"1\":\"TransportMSP\",\"2\":\"InsuranceMSP\"},\"extra\":true}";
        ChannelInfoOuterClass.ChannelInfo.Builder builder = ChannelInfoOuterClass.ChannelInfo.newBuilder();
        // ignoringUnknownFields lets the "extra" key pass; without it, the merge throws.
        JsonFormat.parser().ignoringUnknownFields().merge(json, builder);
        ChannelInfoOuterClass.ChannelInfo channelInfo = builder.build();

        assertEquals("transport-insurance", channelInfo.getChannelName());
        // Proto JSON writes map keys as strings, so "1" becomes the integer key 1, which is the
        // key looked up here.
        assertEquals("TransportMSP", channelInfo.getOrganizationsMap().get(1));
        assertEquals("InsuranceMSP", channelInfo.getOrganizationsMap().get(2));
    }
}
