package ru.mivitix.flex.cashback;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * Репозиторий, реализующий специализированную работу с сущностью «Настройки программы лояльности»
 */
@Repository
public interface CashbackSettingsRepository
        extends JpaRepository<CashbackSettings, UUID>,
        JpaSpecificationExecutor<CashbackSettings> {
}
