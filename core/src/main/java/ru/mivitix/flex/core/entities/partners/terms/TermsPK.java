/*
 * Composite primary key for Terms, made of the key, both MSP identifiers and the insurance type.
 * TermsRepository is typed on it, and TermsQueryResolver.getTerms builds one to fetch a single row
 * by id. Equality and hashing cover all four fields, and a null field equals only another null.
 */
package ru.mivitix.flex.core.entities.partners.terms;

import java.io.Serializable;

import ru.mivitix.flex.core.enums.InsuranceType;

public class TermsPK implements Serializable
{

    protected String key;

    protected String transportMsp;

    protected String insuranceMsp;

    protected InsuranceType insuranceType;

    /**
     * The no-argument constructor lets the persistence layer create the key reflectively.
     */
    public TermsPK() { }

    public TermsPK(
            String key,
            String transportMsp,
            String insuranceMsp,
            InsuranceType insuranceType
    )
    {
        this.key = key;
        this.transportMsp = transportMsp;
        this.insuranceMsp = insuranceMsp;
        this.insuranceType = insuranceType;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        TermsPK termsPK = (TermsPK) o;

        if(key != null ? !key.equals(termsPK.key) : termsPK.key != null) return false;
        if(transportMsp != null ? !transportMsp.equals(termsPK.transportMsp) : termsPK.transportMsp != null)
            return false;
        if(insuranceMsp != null ? !insuranceMsp.equals(termsPK.insuranceMsp) : termsPK.insuranceMsp != null)
            return false;
        // Enum constants are singletons, so == compares insurance types correctly, including two
        // nulls.
        return insuranceType == termsPK.insuranceType;
    }

    @Override
    public int hashCode()
    {
        // Standard 31-multiplier combination in which null fields contribute 0, which keeps
        // hashCode consistent with equals; for example, a key with all fields null hashes to 0.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (transportMsp != null ? transportMsp.hashCode() : 0);
        result = 31 * result + (insuranceMsp != null ? insuranceMsp.hashCode() : 0);
        result = 31 * result + (insuranceType != null ? insuranceType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "TariffPK{" +
                "key='" + key + '\'' +
                ", transportMsp='" + transportMsp + '\'' +
                ", insuranceMsp='" + insuranceMsp + '\'' +
                ", insuranceType=" + insuranceType +
                '}';
    }

}
