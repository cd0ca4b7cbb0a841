/*
 * Publishes a partner's organisation record twice and two of its signer certificates on
 * control-channel. It then reads the own organisation and the partner over REST and GraphQL,
 * including a bill whose stored signature points at one of those certificates. The own
 * organisation is expected as TransportMSP, with cargo among its insurance types and the current
 * user's name taken from the request header.
 */
package ru.mivitix.flex.core.entities.partners.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import ru.mivitix.flex.core.control.proto.OrganizationEmail;
import ru.mivitix.flex.core.control.proto.OrganizationInfo;
import ru.mivitix.flex.core.enums.OrganizationType;
import ru.mivitix.flex.transport.ControlChannel;
import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn;

/**
 * The own organisation and the partners that membership (orgInfo) and signature
 * (signer_cert) publish on control-channel: an update's e-mails replace the old ones, and signer
 * certificates keep their valid dates.
 */
class OrganizationTest extends NodeTest {

    /** Commits the partner's orgInfo with one e-mail. */
    private void orgInfo(String email) throws Exception {
        // The record is a protobuf OrganizationInfo serialised to bytes under the orgInfo
        // composite key of the MSP, so each call rewrites the same entry with a single e-mail.
        ControlChannel.commit(jdbc, "membership", new FabricStandIn.Reply().write(FabricStandIn.compositeKey("orgInfo", "Insurer11MSP"),
                OrganizationInfo.newBuilder().setMSP("Insurer11MSP").setName("insurer 11").setRole(OrganizationType.INSURANCE)
                        .setIndividualTaxNumber("7711").addEmails(OrganizationEmail.newBuilder().setEmail(email)).build().toByteString()));
    }

    @Test
    void ownProfileAndPartnerOrganizations() throws Exception {
        orgInfo("b1@insurer11.example");
        // The second call replaces the first, so only this call's e-mail is expected below, in
        // both REST and GraphQL.
        orgInfo("b9@insurer11.example");
        // One signer_cert write per fingerprint, keyed by MSP and fingerprint. The two writes are
        // separate certificates of the same user that differ only in valid date.
        for (Map.Entry<String, String> validDate : Map.of("fp-11", "2027-01-31", "fp-12", "2027-02-28").entrySet()) {
            ControlChannel.commit(jdbc, "signature", new FabricStandIn.Reply().write(FabricStandIn.compositeKey("signer_cert", "Insurer11MSP",
                    validDate.getKey()), "{\"userName\":\"Signer 11\",\"orgRole\":\"INSURANCE\",\"active\":true,"
                    + "\"certificateValidDate\":\"" + validDate.getValue() + "\"}"));
        }

        HttpHeaders headers = new HttpHeaders();
        // The current user's name is taken from the X-User header of this request; the later reads
        // send no header.
        headers.set("X-User", "operator");
        JsonNode me = rest.exchange("/api/organization", HttpMethod.GET, new HttpEntity<>(headers), JsonNode.class).getBody();
        assertEquals("TransportMSP", me.get("msp").asText());
        assertEquals("operator", me.at("/currentUser/name").asText());
        // The insurance types are only checked for containing cargo, so the list may hold more.
        assertTrue(me.get("insuranceTypes").toString().contains("cargo"));
        JsonNode partner = rest.getForObject("/api/organization/Insurer11MSP", JsonNode.class);
        assertEquals("insurer 11", partner.get("name").asText());
        assertEquals("7711", partner.get("individualTaxNumber").asText());
        assertEquals("[{\"email\":\"b9@insurer11.example\"}]", partner.get("emails").toString());

        // The row is inserted directly with a fixed id, and ON CONFLICT DO NOTHING lets a rerun on
        // the same database pass. The stored signature names fp-11, which getBill resolves to the
        // signer committed above.
        jdbc.update("INSERT INTO bill (id, bill_signature, block_number) VALUES ('11111111-0000-0000-0000-000000000011', "
                + "'{\"MSP\":\"Insurer11MSP\",\"certFingerprint\":\"fp-11\",\"hasSignature\":true}', 0) ON CONFLICT DO NOTHING");
        JsonNode data = graphql(rest, "{ findOrganization(msp: \"Insurer11MSP\") { type emails { email } signers { username certificateValidDate } } getOrganizationList { msp } "
                + "getBill(uid: \"11111111-0000-0000-0000-000000000011\") { billSignature { certificate { username } } } }").get("data");
        assertEquals("INSURANCE", data.at("/findOrganization/type").asText());
        assertEquals("Signer 11", data.at("/findOrganization/signers/0/username").asText());
        // Signers come back in no fixed order, so the valid dates are sorted before comparing.
        // Both certificates must be present, each with its own date.
        assertEquals(List.of("2027-01-31", "2027-02-28"), data.at("/findOrganization/signers").findValuesAsText("certificateValidDate")
                .stream().sorted().collect(Collectors.toList()));
        assertEquals("[{\"email\":\"b9@insurer11.example\"}]", data.at("/findOrganization/emails").toString());
        assertTrue(data.get("getOrganizationList").findValuesAsText("msp").contains("Insurer11MSP"));
        assertEquals("Signer 11", data.at("/getBill/billSignature/certificate/username").asText());

        // an unknown MSP: getOne's reference fails on first access
        assertFalse(graphql(rest, "{ findOrganization(msp: \"NoSuchMSP\") { name } }").path("errors").isEmpty());
        // A REST read of an unknown MSP ends in status 500 rather than 404.
        assertEquals(500, rest.getForEntity("/api/organization/NoSuchMSP", String.class).getStatusCodeValue());
    }
}
