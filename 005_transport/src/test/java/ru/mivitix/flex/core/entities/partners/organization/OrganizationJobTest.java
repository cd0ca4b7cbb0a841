package ru.mivitix.flex.core.entities.partners.organization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import ru.mivitix.flex.core.control.proto.OrganizationInfo;
import ru.mivitix.flex.core.enums.OrganizationType;
import ru.mivitix.flex.transport.ControlChannel;
import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn;

/**
 * Job 11: the own organisation and the partners that membership (orgInfo) and signature
 * (signer_cert) publish on control-channel.
 */
class OrganizationJobTest extends NodeTest {

    @Test
    void ownProfileAndPartnerOrganizations() throws Exception {
        ControlChannel.commit(jdbc, "membership", new FabricStandIn.Reply().write(FabricStandIn.compositeKey("orgInfo", "Insurer11MSP"),
                OrganizationInfo.newBuilder().setMSP("Insurer11MSP").setName("insurer 11").setRole(OrganizationType.INSURANCE)
                        .setIndividualTaxNumber("7711").build().toByteString()));
        ControlChannel.commit(jdbc, "signature", new FabricStandIn.Reply().write(FabricStandIn.compositeKey("signer_cert", "Insurer11MSP", "fp-11"),
                "{\"userName\":\"Signer 11\",\"orgRole\":\"INSURANCE\",\"active\":true}"));

        HttpHeaders headers = new HttpHeaders();
        headers.set("X-User", "operator");
        JsonNode me = rest.exchange("/api/organization", HttpMethod.GET, new HttpEntity<>(headers), JsonNode.class).getBody();
        assertEquals("TransportMSP", me.get("msp").asText());
        assertEquals("operator", me.at("/currentUser/name").asText());
        assertTrue(me.get("insuranceTypes").toString().contains("cargo"));
        JsonNode partner = rest.getForObject("/api/organization/Insurer11MSP", JsonNode.class);
        assertEquals("insurer 11", partner.get("name").asText());
        assertEquals("7711", partner.get("individualTaxNumber").asText());

        jdbc.update("INSERT INTO bill (id, bill_signature, block_number) VALUES ('11111111-0000-0000-0000-000000000011', "
                + "'{\"MSP\":\"Insurer11MSP\",\"certFingerprint\":\"fp-11\",\"hasSignature\":true}', 0) ON CONFLICT DO NOTHING");
        JsonNode data = graphql(rest, "{ findOrganization(msp: \"Insurer11MSP\") { type signers { username } } getOrganizationList { msp } "
                + "getBill(uid: \"11111111-0000-0000-0000-000000000011\") { billSignature { certificate { username } } } }").get("data");
        assertEquals("INSURANCE", data.at("/findOrganization/type").asText());
        assertEquals("Signer 11", data.at("/findOrganization/signers/0/username").asText());
        assertTrue(data.get("getOrganizationList").findValuesAsText("msp").contains("Insurer11MSP"));
        assertEquals("Signer 11", data.at("/getBill/billSignature/certificate/username").asText());

        // an unknown MSP: getOne's reference fails on first access
        assertFalse(graphql(rest, "{ findOrganization(msp: \"NoSuchMSP\") { name } }").path("errors").isEmpty());
        assertEquals(500, rest.getForEntity("/api/organization/NoSuchMSP", String.class).getStatusCodeValue());
    }
}
