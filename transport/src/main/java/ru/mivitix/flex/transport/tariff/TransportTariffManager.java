/*
 * Reads actual and candidate tariffs through the native queries of TariffRepositoryImpl and keeps
 * a short-lived cache of the actual tariff for each insurance type. getCandidateTariff filters the
 * candidate against the current actual tariff. getCachedActualTariff serves from the cache and
 * falls back to a direct query when the cache cannot supply a value.
 */
package ru.mivitix.flex.transport.tariff;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.entities.partners.tariff.Tariff;
import ru.mivitix.flex.core.entities.partners.tariff.TariffService;
import ru.mivitix.flex.core.enums.InsuranceType;

@Service
public class TransportTariffManager {

    private static final Log log = LogFactory.getLog(TransportTariffManager.class);

    private final TariffRepositoryImpl tariffRepositoryImpl;
    private final TariffService tariffService;
    private final OrganizationService organizationService;

    /**
     * Holds up to 100 entries, each dropped one minute after it was loaded, so a new actual tariff
     * can take up to a minute to show through getCachedActualTariff. The loader runs the uncached
     * query.
     */
    private LoadingCache<InsuranceType, Tariff> tariffCache = CacheBuilder.newBuilder()
            .maximumSize(100)
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build(new CacheLoader<>() {
                @Override
                public Tariff load(InsuranceType insuranceType) {
                    return getActualTariff(insuranceType);
                }
            });

    public TransportTariffManager(TariffRepositoryImpl tariffRepositoryImpl, TariffService tariffService, OrganizationService organizationService) {
        this.tariffRepositoryImpl = tariffRepositoryImpl;
        this.tariffService = tariffService;
        this.organizationService = organizationService;
    }

    public Tariff getActualTariff(InsuranceType insuranceType) {
        // Uses today's date in the JVM default time zone and passes the enum name as the insurance
        // type string.
        Tariff tariff = tariffRepositoryImpl.getActual(LocalDate.now(), insuranceType.toString());
        return tariff != null ? tariff : null;
    }

    // A candidate is returned only if it does not start before the current actual tariff
    public Tariff getCandidateTariff(InsuranceType insuranceType) {
        Tariff tariff = tariffRepositoryImpl.getCandidate(insuranceType.toString());
        Tariff actualTariff = this.getActualTariff(insuranceType);
        // The candidate survives when the actual tariff's start is not after its own. Example: if
        // the actual tariff starts on day 10, a candidate starting on day 10 or later is returned,
        // and one starting on day 5 gives null. With no actual tariff, any candidate is returned.
        return (tariff != null && (actualTariff == null || !actualTariff.getActualStartDate().isAfter(tariff.getActualStartDate())))
                ? tariff : null;
    }

    public Tariff getCachedActualTariff(InsuranceType insuranceType) {
        try {
            return tariffCache.get(insuranceType);
        } catch (Exception e) {
            // Guava caches reject null values, so when no actual tariff exists the load fails and
            // this branch queries directly. Such insurance types are never cached and go to the
            // database on every call.
            return getActualTariff(insuranceType);
        }
    }

}
