package ru.mivitix.flex.core.enums;

/**
 * Jackson uses constant names by default, so renaming changes serialized values.
 */
public enum ClaimStatus {
    awaiting_insurance, //Ожидание страхователя
    rejected, //Отклонена
    paid, //Выплачена
    created, //Создана
    awaiting_correction, //Ожидает корректировки
    recall //Отозвана

}
