/*
 * JPA entity for one service line of an invoice, stored in table service with an index on
 * invoice_uid. Each line holds a service uid, a totalSumInKops amount and a distinct-policy key.
 * Equality and the hash code use only the owning invoice and the service uid, so two services with
 * the same invoice and uid are equal regardless of id, amount or key. The CSV export in
 * InvoiceRestController sums totalSumInKops across an invoice's services to produce its premium
 * column.
 */
package ru.mivitix.flex.core.entities.invoice;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "service",
        indexes = @Index(name = "invoice_uid_index", columnList = "invoice_uid"))
public class Service {

    /**
     * Provider-generated key; as a primitive long it reads 0 until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    /**
     * Required owning invoice: the join column is not nullable, so the invoice must be set before
     * the entity is inserted.
     */
    @ManyToOne
    @JoinColumn(name = "invoice_uid", nullable = false, updatable = true, insertable = true)
    private Invoice invoice;

    @Column(name = "service_uid")
    private UUID serviceUid;

    /**
     * Amount stored as a whole-number long in the unit its name gives.
     */
    @Column(name = "total_sum_in_kops")
    private long totalSumInKops;

    /**
     * Stored key linking the line to a distinct policy; it takes no part in equals, hashCode or
     * toString.
     */
    @Column(name = "distinct_policy_key")
    private String distinctPolicyKey;

    public Service() {
    }

    /**
     * Leaves invoice null, so setInvoice has to be called before saving.
     */
    public Service(UUID serviceUid, long totalSumInKops){
        this.serviceUid = serviceUid;
        this.totalSumInKops = totalSumInKops;
    }

    public Service(UUID serviceUid, long totalSumInKops, Invoice inv){
        this.serviceUid = serviceUid;
        this.totalSumInKops = totalSumInKops;
        this.invoice = inv;
    }

    public Service(Invoice invoice,
                   UUID serviceUid,
                   long totalSumInKops,
                   String distinctPolicyKey) {
        this.invoice = invoice;
        this.serviceUid = serviceUid;
        this.totalSumInKops = totalSumInKops;
        this.distinctPolicyKey = distinctPolicyKey;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Invoice getInvoice() {
        return invoice;
    }

    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
    }

    public UUID getServiceUid() {
        return serviceUid;
    }

    public void setServiceUid(UUID serviceUid) {
        this.serviceUid = serviceUid;
    }

    public long getTotalSumInKops() {
        return totalSumInKops;
    }

    public void setTotalSumInKops(long totalSumInKops) {
        this.totalSumInKops = totalSumInKops;
    }

    public String getDistinctPolicyKey() {
        return distinctPolicyKey;
    }

    public void setDistinctPolicyKey(String distinctPolicyKey) {
        this.distinctPolicyKey = distinctPolicyKey;
    }

    @Override
    public String toString() {
        // Prints only the invoice uid instead of the whole Invoice, keeping the output short.
        return "Service{" +
                "id=" + id +
                ", invoice=" + (invoice == null ? null : invoice.getUid()) +
                ", serviceUid=" + serviceUid +
                ", totalSumInKops=" + totalSumInKops +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Service service = (Service) o;

        // Delegates to Invoice.equals; two null invoices count as equal.
        if (invoice != null ? !invoice.equals(service.invoice) : service.invoice != null) return false;
        return serviceUid != null ? serviceUid.equals(service.serviceUid) : service.serviceUid == null;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination with null mapped to 0; a null invoice and a null uid
        // give 0, and otherwise the result is 31 times the invoice hash plus the uid hash.
        int result = invoice != null ? invoice.hashCode() : 0;
        result = 31 * result + (serviceUid != null ? serviceUid.hashCode() : 0);
        return result;
    }

}
