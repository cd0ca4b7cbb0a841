/*
 * Answers whether any bill is linked to a given insurance policy by counting matching rows in the
 * bill-to-policy link table through Spring's JdbcTemplate.
 */
package ru.mivitix.flex.transport.dao;

import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class BillDAO {
    private final JdbcTemplate jdbc;
    private static final String query = "select count(*) from bill_insurance_policies where insurance_policies_id = ?";

    public BillDAO(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Бил есть по страховому полису
     *
     * @param policyUID uid страхового полиса
     */
    public boolean billExistsForPolicy(UUID policyUID) {
        // count(*) always yields one row, so this returns a number: zero links gives false, while
        // 1 or 3 linked bills both give true.
        int res = jdbc.queryForObject(query, new Object[]{policyUID}, Integer.class);
        return res > 0;
    }

}
