package ru.mivitix.flex.transport.claim;

import java.time.LocalDate;
import java.util.UUID;

import org.hyperledger.fabric.sdk.BlockInfo;
import org.hyperledger.fabric.sdk.Channel;
import org.springframework.beans.factory.annotation.Autowired;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.flex.transport.ControlChannel;
import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn;

/**
 * Claim data for the claim jobs' tests: invoices and policies laid with JDBC, claims rows
 * committed as the claims chaincode writes them (and synced by the program), and the arguments
 * of the program's last claims transaction read back from the data channel.
 */
public abstract class ClaimNodeTest extends NodeTest {

    /**
     * Gives lastArgument access to the data channel's blocks.
     */
    @Autowired
    protected ChaincodeConnector connector;

    /** An invoice of the data channel: number, date, Moscow to Kazan, "Мебель", 1000.00 rub. declared. */
    protected UUID invoice(String number, LocalDate date) {
        UUID uid = UUID.randomUUID();
        // Fixed route and cargo, with 100000 kopecks of freight. TransportMSP and the data channel
        // tie the invoice to the claims checked against it.
        jdbc.update("INSERT INTO invoice (uid, number, date_date, departure_city_name, arrival_city_name, cargo_kind,"
                + " freight_in_kops, amount, net_volume, net_weight, transport_company_msp, channel_name, block_number)"
                + " VALUES (?, ?, ?, 'Москва', 'Казань', 'Мебель', 100000, 1, 0, 0, 'TransportMSP', ?, 1)",
                uid, number, date, DATA_CHANNEL);
        return uid;
    }

    /** A cargo policy of TransportMSP with InsuranceMSP. */
    protected UUID policy(String contractNumber) {
        UUID uid = UUID.randomUUID();
        jdbc.update("INSERT INTO policy_body (id, insurance_type, contract_number, total_in_kops, freight, invoices_count,"
                + " total_insurance_sum, transport_company_name, transport_company_msp, insurance_company_name,"
                + " insurance_company_msp, block_number) VALUES (?, 'cargo', ?, 0, 0, 0, 0, 'transport', 'TransportMSP',"
                + " 'insurance', 'InsuranceMSP', 1)", uid, contractNumber);
        return uid;
    }

    /** Commits one claims chaincode write (object, uid, JSON) and waits until the program synced it. */
    protected void commit(String object, String table, String keyColumn, UUID uid, String json) throws Exception {
        // The JSON is written under the composite key of object and uid.
        FABRIC.commit(DATA_CHANNEL, "claims",
                new FabricStandIn.Reply().write(FabricStandIn.compositeKey(object, uid.toString()), json));
        // Table and column are spliced into the SQL, so they must be fixed names; the wait ends
        // once any row has this key.
        await("SELECT count(*) FROM " + table + " WHERE " + keyColumn + " = ?", uid);
    }

    /** Waits until the query counts a row. */
    protected void await(String countQuery, Object... args) throws InterruptedException {
        ControlChannel.await(() -> jdbc.queryForObject(countQuery, Long.class, args) > 0);
    }

    /** The argument of the latest claims transaction of this function on the data channel. */
    protected String lastArgument(String function) throws Exception {
        Channel channel = connector.getChannel(DATA_CHANNEL);
        // Starts at the top block (height − 1) and stops before block 0, the genesis block, so the
        // first match is the newest call.
        for (long n = channel.queryBlockchainInfo().getHeight() - 1; n > 0; n--) {
            for (BlockInfo.EnvelopeInfo envelope : channel.queryBlockByNumber(n).getEnvelopeInfos()) {
                if (envelope instanceof BlockInfo.TransactionEnvelopeInfo) {
                    for (BlockInfo.TransactionEnvelopeInfo.TransactionActionInfo action
                            : ((BlockInfo.TransactionEnvelopeInfo) envelope).getTransactionActionInfos()) {
                        // Input arg 0 is the function name and arg 1 its first argument, decoded
                        // as UTF-8; later arguments are ignored.
                        if (function.equals(new String(action.getChaincodeInputArgs(0)))) {
                            return new String(action.getChaincodeInputArgs(1), "UTF-8");
                        }
                    }
                }
            }
        }
        // Null when no block holds a call of this function.
        return null;
    }
}
