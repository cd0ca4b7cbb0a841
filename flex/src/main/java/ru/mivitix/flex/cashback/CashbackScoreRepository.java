package ru.mivitix.flex.cashback;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * Репозиторий, реализующий специализированную работу с сущностью «Очки»
 */
@Repository
public interface CashbackScoreRepository
        extends JpaRepository<CashbackScore, UUID>,
        JpaSpecificationExecutor<CashbackScore> {
}
