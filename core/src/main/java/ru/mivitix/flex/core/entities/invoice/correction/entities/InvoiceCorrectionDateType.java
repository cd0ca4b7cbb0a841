/*
 * Holds a date paired with an insurance type, with no accessors.
 */
package ru.mivitix.flex.core.entities.invoice.correction.entities;

import java.time.LocalDate;

public class InvoiceCorrectionDateType {

    private LocalDate date;

    private String insuranceType;

}
