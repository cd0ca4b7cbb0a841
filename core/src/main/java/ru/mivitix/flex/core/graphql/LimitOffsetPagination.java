/*
 * Implements Spring Data paging over a raw row offset and a row size. The page-based methods are
 * derived from those two numbers, and every navigation method returns a new instance with the same
 * limit. The limit must be positive, because getPageNumber divides by it.
 */
package ru.mivitix.flex.core.graphql;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * A Pageable given by row offset and row limit instead of page number, so a search can start at
 * any row. The page number is the offset divided by the limit, rounded down.
 */
public class LimitOffsetPagination implements Pageable {

    private final int offset;
    private final int limit;

    public LimitOffsetPagination(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public int getPageNumber() {
        // Integer division, so an offset of 25 with a limit of 10 gives page 2 even though the
        // page starts mid-page. A limit of 0 throws ArithmeticException here.
        return offset / limit;
    }

    @Override
    public int getPageSize() {
        return limit;
    }

    @Override
    public long getOffset() {
        return offset;
    }

    @Override
    public Sort getSort() {
        // Always unsorted, so any ordering must come from the query itself.
        return Sort.unsorted();
    }

    @Override
    public Pageable next() {
        // Steps by one limit from the current offset without aligning, so offset 25 with limit 10
        // gives 35.
        return new LimitOffsetPagination(offset + limit, limit);
    }

    @Override
    public Pageable previousOrFirst() {
        // Clamped at zero, so offset 5 with limit 10 gives 0 and not -5.
        return new LimitOffsetPagination(Math.max(offset - limit, 0), limit);
    }

    @Override
    public Pageable first() {
        return new LimitOffsetPagination(0, limit);
    }

    @Override
    public Pageable withPage(int pageNumber) {
        // Aligns to page boundaries, so page 3 with limit 10 starts at offset 30, whatever the
        // current offset is.
        return new LimitOffsetPagination(pageNumber * limit, limit);
    }

    @Override
    public boolean hasPrevious() {
        return offset > 0;
    }
}
