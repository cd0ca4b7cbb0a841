/*
 * Holds the four aggregates of a page, each as an untyped object that is passed in once and only
 * read afterwards. Nothing is checked or copied, so each getter returns exactly the object given
 * to the constructor.
 */
package ru.mivitix.flex.core.graphql;

/**
 * The aggregations of a Page. Each kind is an instance of the page's content class whose
 * requested properties AggregatedDataResolver fills with that aggregate.
 */
public class AggregatedData {

    private final Object avg;
    private final Object sum;
    private final Object min;
    private final Object max;

    public AggregatedData(Object avg, Object sum, Object min, Object max) {
        this.avg = avg;
        this.sum = sum;
        this.min = min;
        this.max = max;
    }

    public Object getAvg() {
        return avg;
    }

    public Object getSum() {
        return sum;
    }

    public Object getMin() {
        return min;
    }

    public Object getMax() {
        return max;
    }
}
