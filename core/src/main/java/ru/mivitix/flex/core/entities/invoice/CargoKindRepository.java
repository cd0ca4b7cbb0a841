/*
 * Spring Data JPA repository for CargoKind entities keyed by UUID, with CRUD, paging and
 * Specification queries inherited.
 */
package ru.mivitix.flex.core.entities.invoice;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface CargoKindRepository extends JpaRepository<CargoKind, UUID>, JpaSpecificationExecutor<CargoKind> {
}
