package ru.mivitix.flex.core.enums;

/**
 * Jackson uses constant names by default, so renaming changes serialized values.
 */
public enum BillType {
    insurance_price_to_insurer, //Перечисленная на страхователя страховая выплата
    insurance_price_to_broker, //Перечисленная на брокера страховая выплата
    insurance_price_to_insurer_from_broker, //Перечисленная от брокера страховая выплата Страхователю
    cashback_to_insurant, //Перечисленное страхователю вознаграждение
    broker_service //Услуги Брокера
}
