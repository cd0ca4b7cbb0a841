/*
 * Inserts an insurer, a broker and a transport organization plus two cargo terms with
 * Insurer12MSP, then checks the partner list and the terms view built from them. The list must
 * hold insurers only, and Insurer12MSP must show both actual and candidate terms. The terms
 * endpoint must say which term is which. ON CONFLICT DO NOTHING lets the inserts run against a
 * database that already holds these rows.
 */
package ru.mivitix.flex.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Per insurance type, the partners a transport company sees (insurers only) with the
 * status of their terms and of the tariff; and one partner's terms.
 */
class PartnersControllerTest extends NodeTest {

    @Test
    void partnerAgreementStatus() {
        jdbc.update("INSERT INTO organization (msp, name, role, block_number) VALUES ('Insurer12MSP', 'insurer 12', 'INSURANCE', 0), "
                + "('Broker12MSP', 'broker 12', 'BROKER', 0), ('Transport12MSP', 'transport 12', 'TRANSPORT', 0) ON CONFLICT DO NOTHING");
        // Every row has confirmed_zunami and confirmed_transport set to true; the last parameter
        // sets confirmed_insurance.
        String terms = "INSERT INTO terms (key, insurance_type, transport_msp, insurance_msp, created_date_time, actual_start_date, "
                + "confirmed_zunami, confirmed_transport, confirmed_insurance, block_number) "
                + "VALUES (?, 'cargo', 'TransportMSP', 'Insurer12MSP', '2020-01-01', ?::date, true, true, ?, 0) ON CONFLICT DO NOTHING";
        // Started in 2020 and confirmed by the insurer, so these are the actual terms.
        jdbc.update(terms, "t12-actual", "2020-01-01", true);
        // Starts in 2031 and is not yet confirmed by the insurer, so this is the candidate.
        jdbc.update(terms, "t12-next", "2031-01-01", false);

        // The first group of the answer is expected to be cargo.
        JsonNode cargo = rest.getForObject("/api/partners", JsonNode.class).get(0);
        assertEquals("cargo", cargo.at("/insuranceType/key").asText());
        List<String> msps = cargo.get("partners").findValuesAsText("msp");
        assertTrue(msps.containsAll(List.of("InsuranceMSP", "Insurer12MSP")), msps::toString);
        // Broker12MSP and Transport12MSP exist in the table but must not appear.
        assertTrue(msps.stream().noneMatch(msp -> msp.contains("Transport") || msp.contains("Broker")), msps::toString);
        JsonNode insurer12 = cargo.get("partners").get(msps.indexOf("Insurer12MSP"));
        assertEquals("{\"actual\":true,\"candidate\":true}", insurer12.get("terms").toString());
        assertTrue(insurer12.at("/tariff/actual").asBoolean());

        JsonNode termsJson = rest.getForObject("/api/partners/cargo/Insurer12MSP/terms", JsonNode.class);
        assertEquals("t12-actual", termsJson.at("/actual/key").asText());
        assertEquals("t12-next", termsJson.at("/candidate/key").asText());
        // At least two, because history may hold rows beyond the two inserted here.
        assertTrue(termsJson.get("history").size() >= 2);
        // The tariffs endpoint answers 400 for this partner.
        assertEquals(400, rest.getForEntity("/api/partners/cargo/Insurer12MSP/tariffs", String.class).getStatusCodeValue());
    }
}
