/*
 * Spring Data JPA repository for Certificate keyed by CertificatePK. It adds Specification queries
 * and a derived lookup of every certificate with a given msp.
 */
package ru.mivitix.flex.core.entities.certificate;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface CertificateRepository extends JpaRepository<Certificate, Certificate.CertificatePK>,
        JpaSpecificationExecutor<Certificate> {
    List<Certificate> findAllByMsp(String msp);
}
