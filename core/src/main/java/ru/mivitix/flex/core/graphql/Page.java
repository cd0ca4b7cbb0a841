/*
 * Holds the result of one GraphQL search for the schema's page type, with the rows and their
 * counts. It also keeps the content class and a predicate builder, so a later aggregation can
 * query the same entity with the same conditions. The fields are final, but the list is stored as
 * given and not copied.
 */
package ru.mivitix.flex.core.graphql;

import java.util.List;
import java.util.function.BiFunction;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/**
 * One page of a GraphQL search. Besides the rows it keeps the entity class and the where filters
 * of the search, so AggregatedDataResolver can aggregate over every row the filters select, not
 * only over this page.
 */
public class Page<T> {

    private final Class<T> clazzOfContent;
    /**
     * Builds the where predicate for any root and builder, so the same filter can be applied to a
     * fresh aggregation query over the entity.
     */
    private final BiFunction<Root<?>, CriteriaBuilder, Predicate> whereFilters;
    private final int page;
    private final int size;
    private final long totalElements;
    /**
     * Derived from totalElements and size by the caller or by Spring; this class never recomputes
     * it.
     */
    private final int totalPages;
    private final List<T> content;

    /**
     * Takes the numbers and rows from a Spring Data page fetched with the same filters.
     */
    public Page(Class<T> clazzOfContent, BiFunction<Root<?>, CriteriaBuilder, Predicate> whereFilters,
                org.springframework.data.domain.Page<T> page) {
        // Copies the numbers from Spring's page. With a LimitOffsetPagination request, the number
        // is the offset divided by the limit, rounded down.
        this(clazzOfContent, whereFilters, page.getNumber(), page.getSize(), page.getTotalElements(),
                page.getTotalPages(), page.getContent());
    }

    public Page(Class<T> clazzOfContent, BiFunction<Root<?>, CriteriaBuilder, Predicate> whereFilters,
                int page, int size, long totalElements, int totalPages, List<T> content) {
        this.clazzOfContent = clazzOfContent;
        this.whereFilters = whereFilters;
        this.page = page;
        this.size = size;
        this.totalElements = totalElements;
        this.totalPages = totalPages;
        this.content = content;
    }

    public Class<T> getClazzOfContent() {
        return clazzOfContent;
    }

    public BiFunction<Root<?>, CriteriaBuilder, Predicate> getWhereFilters() {
        return whereFilters;
    }

    /**
     * Zero-based number of this page.
     */
    public int getPage() {
        return page;
    }

    public int getSize() {
        return size;
    }

    public long getTotalElements() {
        return totalElements;
    }

    public int getTotalPages() {
        return totalPages;
    }

    /**
     * Typed as List&lt;Object&gt;: the resolvers return a raw Page, whose type variable
     * graphql-java-tools cannot resolve when it maps the schema.
     */
    @SuppressWarnings("unchecked")
    public List<Object> getContent() {
        // Returns the stored list itself, cast and not copied, so changes to it show through this
        // page.
        return (List<Object>) content;
    }
}
