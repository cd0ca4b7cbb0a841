/*
 * Maps one titled text section of a loyalty to a LOYALTY_TEXT row; Loyalty owns the collection and
 * orders it by the number leading each title.
 */
package ru.mivitix.flex.loyalty;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "LOYALTY_TEXT")
public class LoyaltyText {

    /**
     * Generated on insert; 0 until saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    /**
     * Owning side of the relation: LOYALTY_ID is written from this field and may not be null,
     * which is why Loyalty.setLoyaltyText sets it on each section.
     */
    @ManyToOne
    @JoinColumn(name = "LOYALTY_ID", nullable = false, updatable = true, insertable = true)
    private Loyalty loyalty;

    @Column(name = "TITLE")
    @JsonProperty("title")
    private String title;

    @Column(name = "TEXT", columnDefinition = "TEXT")
    @JsonProperty("text")
    private String text;

    /**
     * Id and parent are hidden from JSON; leaving the parent out keeps a Loyalty's JSON from
     * looping back through its sections.
     */
    @JsonIgnore
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @JsonIgnore
    public Loyalty getLoyalty() {
        return loyalty;
    }

    public void setLoyalty(Loyalty loyalty) {
        this.loyalty = loyalty;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // Prints only the parent's uid, avoiding recursion into Loyalty.toString, which prints the
        // sections.
        return "LoyaltyText{" +
                "id=" + id +
                ", loyalty=" + (loyalty == null ? null : loyalty.getUid()) +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                '}';
    }
}
