package ru.mivitix.flex.core.entities.partners.tariff;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.db.CompositeKeyBlockWriter;
import ru.mivitix.flex.core.db.PrivateDataBlockWriter;
import ru.mivitix.flex.core.enums.InsuranceType;

@Component
public class TariffBlockWriter implements PrivateDataBlockWriter<Tariff, Tariff.TariffPK>, CompositeKeyBlockWriter<Tariff, Tariff.TariffPK> {
    /**
     * Chaincode name
     */
    private static final String CHAINCODE_NAME = "conditions";
    private static final Log log = LogFactory.getLog(TariffBlockWriter.class);
    @Override
    public String getChaincodeName() {
        return CHAINCODE_NAME;
    }
    private final TariffRepository tariffRepository;
    private final TariffService tariffService;
    public TariffBlockWriter( TariffRepository tariffRepository, TariffService tariffService) {
        this.tariffRepository = tariffRepository;
        this.tariffService = tariffService;
    }
    @Override
    public CrudRepository<Tariff, Tariff.TariffPK> getRepository() {
        return tariffRepository;
    }

    @Override
    public String getObjectName() {
        return "tariff";
    }

    @Override
    public Tariff.TariffPK getIdFromCompositeKey(String[] compositeKey) {
        return new Tariff.TariffPK(InsuranceType.valueOf(compositeKey[4]), compositeKey[3], compositeKey[5]);
    }

    @Override
    public Tariff queryData(String key) throws Exception {
        String[] compositeKey = key.split("\u0000");
        return tariffService.getTariff(compositeKey[5], compositeKey[3], InsuranceType.valueOf(compositeKey[4]));
    }
}
