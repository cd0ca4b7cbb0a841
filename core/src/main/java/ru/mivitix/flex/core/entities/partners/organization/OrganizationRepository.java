/*
 * Spring Data repository for Organization entities keyed by a String. It adds a native SQL query
 * selecting every organization row with a given role.
 */
package ru.mivitix.flex.core.entities.partners.organization;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface OrganizationRepository extends JpaRepository<Organization, String>, JpaSpecificationExecutor<Organization> {
    /**
     * Rows are collected into a Set, so duplicates collapse according to Organization's equals and
     * hashCode. An unmatched role yields an empty set.
     */
    @Query(nativeQuery = true, value = "select * from organization where role = ?1",
        countQuery = "select count(*) from organization where role = ?1")
    Set<Organization> findAllByRole(String role);
}
