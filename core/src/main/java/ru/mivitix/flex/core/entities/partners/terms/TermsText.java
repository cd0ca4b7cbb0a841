/*
 * JPA entity holding one titled text attached to a Terms row, with many texts allowed per terms
 * row, mapped to TERMS_TEXT with a generated id. In JSON only title and text appear: id and the
 * terms link are ignored, and Hibernate proxy properties and unknown properties are skipped.
 */
package ru.mivitix.flex.core.entities.partners.terms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "TERMS_TEXT")
@JsonIgnoreProperties(value = {"hibernateLazyInitializer", "handler"}, ignoreUnknown = true)
public class TermsText
{

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    // The link uses four non-null columns that match the four parts of TermsPK, so a text cannot
    // be stored without pointing at a terms row.
    @ManyToOne
    @JoinColumns({
                    @JoinColumn(name = "TERMS_KEY", referencedColumnName = "KEY", nullable = false),
                    @JoinColumn(name = "TRANSPORT_MSP", referencedColumnName = "TRANSPORT_MSP", nullable = false),
                    @JoinColumn(name = "INSURANCE_MSP", referencedColumnName = "INSURANCE_MSP", nullable = false),
                    @JoinColumn(name = "INSURANCE_TYPE", referencedColumnName = "INSURANCE_TYPE", nullable = false)
            }
    )
    private Terms terms;

    @Column(name = "TITLE")
    @JsonProperty("title")
    private String title;

    // The TEXT column definition lets the body exceed the default string column length.
    @Column(name = "TEXT", columnDefinition = "TEXT")
    @JsonProperty("text")
    private String text;

    @JsonIgnore
    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    @JsonIgnore
    public Terms getTerms()
    {
        return terms;
    }

    public void setTerms(Terms terms)
    {
        this.terms = terms;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    @Override
    public String toString()
    {
        // Only the terms key is printed, not the whole related Terms, which keeps the output
        // short.
        return "TermsText{" +
                "id=" + id +
                ", terms=" + ((terms == null) ? null : terms.getKey()) +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                '}';
    }

}
