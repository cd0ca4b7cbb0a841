package ru.mivitix.flex.core.entities.policy;

/**
 * Часть полиса
 */
public enum  PolicyPart {
    /**
     * Полис
     */
    policy,
    /**
     * Бордеро
     */
    bordereau
}
