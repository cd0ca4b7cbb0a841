/*
 * A JDK proxy stands in for ChaincodeConnector: it logs the function name and first argument of
 * every call and answers each with the same JSON. Two block writers, each built around one
 * CashbackService, then turn a composite key into a query. The test checks both the logged
 * requests and the fields read back from that shared reply.
 */
package ru.mivitix.flex.cashback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.ChaincodeOperationResult;
import ru.mivitix.flex.core.enums.InsuranceType;

/**
 * The cashback block writers read a row's keys from the composite key, and CashbackService asks
 * the payments chaincode for the row with them: month and year of a score, MSP and insurance type
 * of the settings.
 */
class CashbackServiceTest {

    @Test
    void writersQueryTheRowsTheirKeysName() throws Exception {
        UUID id = UUID.randomUUID(), bill = UUID.randomUUID();
        List<String> asked = new ArrayList<>();
        ChaincodeConnector connector = (ChaincodeConnector) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ChaincodeConnector.class}, (proxy, method, args) -> {
                    // args[2] and args[3][0] are taken as the function name and its JSON argument,
                    // and each call is logged in call order.
                    asked.add(args[2] + " " + ((String[]) args[3])[0]);
                    return CompletableFuture.completedFuture(new ChaincodeOperationResult("tx", ByteString.copyFromUtf8(String.format(
                            "{\"id\":\"%s\",\"count\":7,\"value\":500,\"insuranceType\":\"delay\",\"bill\":{\"id\":\"%s\"}}", id, bill))));
                });
        CashbackService service = new CashbackService(connector);

        // The literals are split before digits because \0 followed by digits would be read as one
        // octal escape, such as \020 in \02031; the key's year 2031 and month 3 reappear as year
        // and month in the logged query.
        CashbackScore score = new CashbackScoreBlockWriter(null, service).queryData("\0cashbackScore\0TransportMSP\0" + "2031\0" + "3\0" + id + "\0");
        CashbackSettings settings = new CashbackSettingsBlockWriter(null, service).queryData("\0cashbackSettings\0TransportMSP\0delay\0" + id + "\0");

        assertEquals(List.of(
                "getCashbackScore {\"id\":\"" + id + "\",\"month\":3,\"year\":2031}",
                "getCashbackSettings {\"id\":\"" + id + "\",\"insuranceType\":\"delay\",\"transportCompanyMSP\":\"TransportMSP\"}"), asked);
        assertEquals(bill, score.getBillUid());
        assertEquals(7, score.getCount());
        assertEquals(500, settings.getValue());
        assertEquals(InsuranceType.delay, settings.getInsuranceType());
    }
}
