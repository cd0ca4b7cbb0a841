/*
 * Lists the insurance types used by at least one stored tariff, read straight from the tariff
 * table with JdbcTemplate.
 */
package ru.mivitix.flex.core.entities.partners.tariff;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.enums.InsuranceType;

@Service
public class TariffManager {
    private final JdbcTemplate jdbcTemplate;

    public TariffManager(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Получаем все существующие типы страхования
     */
    public Set<InsuranceType> getAvailableInsuranceTypes() {
        // Drops SQL null, the literal text "null" and empty strings before parsing; any other name
        // that isn't an InsuranceType constant makes valueOf throw IllegalArgumentException.
        return jdbcTemplate.query(connection -> connection.prepareStatement("select distinct insurance_type from tariff"),
                        (resultSet, i) -> resultSet.getString("insurance_type"))
                .stream()
                .filter(s -> s != null && !("null".equals(s)) && !s.isEmpty())
                .map(InsuranceType::valueOf)
                .collect(Collectors.toSet());

    }
}
