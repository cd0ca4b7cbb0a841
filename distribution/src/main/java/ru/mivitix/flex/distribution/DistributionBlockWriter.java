package ru.mivitix.flex.distribution;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.db.CompositeKeyBlockWriter;
import ru.mivitix.flex.core.db.PrivateDataBlockWriter;

@Component
public class DistributionBlockWriter implements PrivateDataBlockWriter<DistributionSettings, UUID>, CompositeKeyBlockWriter<DistributionSettings, UUID> {

    private final static String CHAINCODE_NAME = "conditions";
    private final static String OBJECT_NAME = "distSettings";
    private static final Log log = LogFactory.getLog(DistributionBlockWriter.class);

    private final DistributionSettingsRepository distributionSettingsRepository;
    private final DistributionService distributionService;

    public DistributionBlockWriter(DistributionSettingsRepository distributionSettingsRepository,
                                   DistributionService distributionService) {
        this.distributionSettingsRepository = distributionSettingsRepository;
        this.distributionService = distributionService;
    }

    public String getChaincodeName() {
        return CHAINCODE_NAME;
    }

    public String getObjectName() {
        return OBJECT_NAME;
    }

    public CrudRepository<DistributionSettings, UUID> getRepository() {
        return distributionSettingsRepository;
    }

    @Override
    public UUID getIdFromCompositeKey(String[] compositeKey) {
        return UUID.fromString(compositeKey[4]);
    }

    @Override
    public DistributionSettings queryData(String key) throws Exception {
        String[] compositeKey = key.split("\u0000");
        return distributionService.getDistributionSettings(UUID.fromString(compositeKey[4]), compositeKey[3]);
    }
}
