/*
 * Stores one line of a bill's summary: an insurance type with a total and a count, in its own row
 * linked to the bill. Jackson writes the type, sum and count through their getters. It skips the
 * bill to avoid a loop and skips the id because it has no getter.
 */
package ru.mivitix.flex.core.entities.payment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import ru.mivitix.flex.core.enums.InsuranceType;

/**
 * The sum and count of one insurance type in a bill. The bill reference is the owning side of
 * Bill.summary; Bill.setSummary sets it.
 */
@Entity
@Table(name = "bill_summary")
public class BillSummary {

    /**
     * The id is generated on persist and has no getter, so it is neither set by callers nor
     * serialized.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    /**
     * The join column is non-null, so setBill must run before the row is flushed.
     */
    @ManyToOne
    @JoinColumn(name = "bill_id", nullable = false)
    private Bill bill;

    /**
     * Stored as the constant's name, so reordering InsuranceType keeps old rows readable, but
     * renaming a constant does not.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "insurance_type")
    private InsuranceType insuranceType;

    /**
     * Sum and count are boxed, so either can be null when the column is null or was never set.
     */
    @Column(name = "sum")
    private Long sum;

    @Column(name = "count")
    private Long count;

    // The bill is not serialized with its summary.
    @JsonIgnore
    public Bill getBill() {
        return bill;
    }

    public void setBill(Bill bill) {
        this.bill = bill;
    }

    public InsuranceType getInsuranceType() {
        return insuranceType;
    }

    public void setInsuranceType(InsuranceType insuranceType) {
        this.insuranceType = insuranceType;
    }

    public Long getSum() {
        return sum;
    }

    public void setSum(Long sum) {
        this.sum = sum;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }
}
