/*
 * Binds Bill to the payments chaincode under the object name bill for the private-data and
 * composite-key block writers. It gives them the bill repository and a way to load a bill from a
 * ledger key.
 */
package ru.mivitix.flex.core.entities.payment;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.db.CompositeKeyBlockWriter;
import ru.mivitix.flex.core.db.PrivateDataBlockWriter;

@Component
public class BillBlockWriter implements PrivateDataBlockWriter<Bill, UUID>, CompositeKeyBlockWriter<Bill, UUID> {
    private static final Log log = LogFactory.getLog(BillBlockWriter.class);
    private static final String CHAINCODE_NAME = "payments";
    private static final String OBJECT_NAME = "bill";

    private final BillRepository billRepository;
    private final BillService billService;

    public BillBlockWriter(BillRepository billRepository, BillService billService) {
        this.billRepository = billRepository;
        this.billService = billService;
    }

    @Override
    public String getChaincodeName() {
        return CHAINCODE_NAME;
    }

    @Override
    public String getObjectName() {
        return OBJECT_NAME;
    }

    @Override
    public CrudRepository<Bill, UUID> getRepository() {
        return billRepository;
    }

    /**
     * Index 3 of the composite key is read as the bill UUID. Fewer than four parts throw
     * ArrayIndexOutOfBoundsException, and text that is not a UUID throws IllegalArgumentException.
     */
    @Override
    public UUID getIdFromCompositeKey(String[] compositeKey) {
        return UUID.fromString(compositeKey[3]);
    }

    /**
     * Splits the key on the NUL character into its composite parts, then loads the bill through
     * BillService using the UUID from part 3.
     */
    @Override
    public Bill queryData(String key) throws Exception {

        return billService.getBill(getIdFromCompositeKey(key.split(Character.toString((char) 0))));
    }
}
