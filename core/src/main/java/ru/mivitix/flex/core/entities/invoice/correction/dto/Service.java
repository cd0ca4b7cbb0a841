/*
 * Holds one insurance service line, a type name and a price, as carried in UpdateInvoiceInput's
 * services list.
 */
package ru.mivitix.flex.core.entities.invoice.correction.dto;

public class Service {

    private String insuranceType;

    /**
     * Boxed Long, so an absent price stays null rather than 0.
     */
    private Long insurancePrice;

    public String getInsuranceType() {
        return insuranceType;
    }

    public void setInsuranceType(String insuranceType) {
        this.insuranceType = insuranceType;
    }

    public Long getInsurancePrice() {
        return insurancePrice;
    }

    public void setInsurancePrice(Long insurancePrice) {
        this.insurancePrice = insurancePrice;
    }

    @Override
    public String toString() {
        return "Service{" +
                "insuranceType='" + insuranceType + '\'' +
                ", insurancePrice=" + insurancePrice +
                '}';
    }
}
