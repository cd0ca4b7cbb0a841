/*
 * Keeps, for each channel and insurance type, the day before the earliest cooled date that
 * InsuranceService reports for today in Moscow time, held in a Guava LoadingCache. Reads go
 * through getMaxCooledDate, which loads a value on a miss. Entries expire ten minutes after being
 * written, and a scheduled job refreshes every channel and type on a cron read from configuration.
 * CoolingPeriodController reads this cache to build its response.
 */
package ru.mivitix.flex.core.entities.cooling;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.javatuples.Pair;
import org.jetbrains.annotations.NotNull;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;
import ru.mivitix.flex.core.chaincode.data.InsuranceService;
import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;
import ru.mivitix.flex.core.enums.InsuranceType;

@Service
public class CoolingPeriodManager {

    private static final Log log = LogFactory.getLog(CoolingPeriodManager.class);

    private final InsuranceService insuranceService;
    private final ChannelRepository channelRepository;

    /**
     * Keyed by the pair (channel name, insurance type); holds at most 100 entries, evicting some
     * when more pairs are loaded, and each entry expires ten minutes after its last load or
     * refresh.
     */
    private LoadingCache<Pair<String, InsuranceType>, LocalDate> datesCache;

    public CoolingPeriodManager(InsuranceService insuranceService, ChannelRepository channelRepository) {
        // The loader reads insuranceService through the outer instance only at load time, so
        // assigning that field after building the cache does no harm: the cache is not reachable,
        // and so cannot load, before the constructor returns.
        this.datesCache = CacheBuilder.newBuilder()
                .maximumSize(100)
                .expireAfterWrite(10, TimeUnit.MINUTES)
                .build(
                        new CacheLoader<Pair<String, InsuranceType>, LocalDate>() {
                            @Override
                            public LocalDate load(@NotNull Pair<String, InsuranceType> channelAndType) throws InterruptedException, ChaincodeOperationException, ExecutionException {
                                // Takes the earliest returned date and steps back one day; if the
                                // dates are the 3rd and the 5th of a month, the cached value is
                                // the 2nd. An empty list makes get throw NoSuchElementException,
                                // which Guava passes to the caller wrapped in an unchecked
                                // exception, and nothing is cached.
                                return CoolingPeriodManager.this.insuranceService.getInvoicesCooledDates(
                                        channelAndType.getValue0(),
                                        channelAndType.getValue1(),
                                        LocalDate.now(ZoneId.of("Europe/Moscow"))
                                )
                                        .stream()
                                        .min(LocalDate::compareTo)
                                        .get()
                                        .minusDays(1);
                            }
                        }
                );
        this.insuranceService = insuranceService;
        this.channelRepository = channelRepository;
    }

    /**
     * Returns the cached value, or loads it on a miss; checked loader failures arrive as
     * ExecutionException, unchecked ones as unchecked exceptions, and no failed load is stored.
     */
    public LocalDate getMaxCooledDate(String channelName, InsuranceType insuranceType) throws ExecutionException {
        return datesCache.get(Pair.with(channelName, insuranceType));
    }

    /**
     * Spring runs this on the cron in property ru.mivitix.flex.cron.cooling.refresh; if a reload
     * fails, Guava keeps the old value and logs the error.
     */
    @Scheduled(cron = "${ru.mivitix.flex.cron.cooling.refresh}")
    private void refreshCooling() throws ExecutionException {
        for (String channelName : channelRepository.getAllChannelNames()) {
            // The format arguments are evaluated even when debug logging is off, so this lookup
            // may itself load the cargo entry for the channel.
            log.debug(String.format("Refreshing cooled dates... Now(MSK) - %s. Cargo cooled date - %s",
                    LocalDateTime.now(ZoneId.of("Europe/Moscow")), getMaxCooledDate(channelName, InsuranceType.cargo)));
            for (InsuranceType insuranceType : InsuranceType.values()) {
                // The loader does not override reload, so refresh loads again synchronously; it
                // also loads pairs that are not yet cached.
                datesCache.refresh(Pair.with(channelName, insuranceType));
            }
            log.debug(String.format("Cooled dates refreshed. Now(MSK) - %s. Cargo cooled date - %s"
                    , LocalDateTime.now(ZoneId.of("Europe/Moscow")), getMaxCooledDate(channelName, InsuranceType.cargo)));
        }
    }
}
