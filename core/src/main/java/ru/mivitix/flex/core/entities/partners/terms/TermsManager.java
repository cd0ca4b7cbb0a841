/*
 * Reports whether any stored terms row names the broker as insurance signer. It reads the distinct
 * signer values straight from the terms table through JdbcTemplate and maps each one to the
 * InsuranceSigner enum.
 */
package ru.mivitix.flex.core.entities.partners.terms;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.enums.InsuranceSigner;

@Service
public class TermsManager
{

    private final JdbcTemplate jdbcTemplate;

    public TermsManager(JdbcTemplate jdbcTemplate)
    {
        this.jdbcTemplate = jdbcTemplate;
    }

    public boolean isCashbackAvailable()
    {
        return jdbcTemplate
                .query(connection -> connection.prepareStatement("select distinct insurance_signer from terms"),
                        (resultSet, i) -> resultSet.getString("insurance_signer"))
                .stream()
                .anyMatch(s -> s != null &&
                        !"null".equals(s) &&
                        !s.isEmpty() &&
                        InsuranceSigner.broker.equals(InsuranceSigner.valueOf(s))
                );
    }

}
