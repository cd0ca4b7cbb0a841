/*
 * Resolves the aggregations field of a Page by turning the requested GraphQL sub-selections into
 * one JPA aggregate query. getAggregations asks parseQuery for aggregate expressions built from
 * the sum, avg, min and max blocks, runs them as a single tuple query under the page's where
 * filters, and writes each result column into one of four new instances of the page's content
 * class. Column aliases carry both the aggregate kind and the property name, which is how each
 * result finds its object and property again.
 */
package ru.mivitix.flex.core.graphql;

import com.coxautodev.graphql.tools.GraphQLResolver;

import graphql.language.Field;
import graphql.language.InlineFragment;
import graphql.language.SelectionSet;
import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import javax.persistence.TupleElement;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.stereotype.Component;

@Component
public class AggregatedDataResolver implements GraphQLResolver<Page> {

    /**
     * Each alias is prefix plus entity property: a sum over amount becomes ___sum_amount, and
     * removing the prefix later yields amount, the property set on the sum object.
     */
    private static final String AVG_PREFIX = "___avg_";
    private static final String SUM_PREFIX = "___sum_";
    private static final String MIN_PREFIX = "___min_";
    private static final String MAX_PREFIX = "___max_";
    /**
     * Names of the GraphQL subfields under aggregations that select an aggregate kind.
     */
    private static final String AVG_FIELD = "avg";
    private static final String SUM_FIELD = "sum";
    private static final String MIN_FIELD = "min";
    private static final String MAX_FIELD = "max";

    private final EntityManager entityManager;

    public AggregatedDataResolver(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Returns null when the content class cannot be created through an accessible no-arg
     * constructor. Otherwise it builds four separate instances so each aggregate kind fills its
     * own copy, and any property not requested keeps its constructed value.
     */
    @SuppressWarnings("unchecked")
    public AggregatedData getAggregations(Page p, DataFetchingEnvironment env) {
        AggregatedData aggregations;
        try {
            aggregations = new AggregatedData(p.getClazzOfContent().newInstance(), p.getClazzOfContent().newInstance(), p.getClazzOfContent().newInstance(), p.getClazzOfContent().newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            return null;
        }

        CriteriaBuilder criteriaBuiler = entityManager.getCriteriaBuilder();
        CriteriaQuery<Tuple> criteriaQuery = criteriaBuiler.createTupleQuery();
        Root root = criteriaQuery.from(p.getClazzOfContent());

        // Select the requested aggregations under the page's where filters and execute
        List<Selection<?>> selections = parseQuery(env, root, criteriaQuery, criteriaBuiler);
        // When no aggregate fields were requested, no database query runs and the four fresh
        // instances are returned unchanged.
        if (selections != null && !selections.isEmpty()) {
            criteriaQuery = criteriaQuery.multiselect(selections)
                    .where((Expression) p.getWhereFilters().apply(root, criteriaBuiler));
            // Aggregates without grouping yield exactly one row, so getSingleResult fits. If no
            // rows match the filter, SQL returns null for sum, avg, min and max, and those nulls
            // are written into the properties.
            Tuple aggregationResult = entityManager.createQuery(criteriaQuery).getSingleResult();

            // The four checks are independent, but the prefixes differ, so each column matches at
            // most one and goes to the object of its kind. BeanWrapper must find a writable
            // property of that name whose type accepts or converts the value, or it throws.
            for (TupleElement<?> el : aggregationResult.getElements()) {
                if (el.getAlias().startsWith(AVG_PREFIX)) {
                    Object avgObject = aggregations.getAvg();
                    String field = el.getAlias().replace(AVG_PREFIX, "");
                    BeanWrapper propAccessor = PropertyAccessorFactory.forBeanPropertyAccess(avgObject);
                    propAccessor.setPropertyValue(field, aggregationResult.get(el.getAlias()));
                }
                if (el.getAlias().startsWith(SUM_PREFIX)) {
                    Object sumObject = aggregations.getSum();
                    String field = el.getAlias().replace(SUM_PREFIX, "");
                    BeanWrapper propAccessor = PropertyAccessorFactory.forBeanPropertyAccess(sumObject);
                    propAccessor.setPropertyValue(field, aggregationResult.get(el.getAlias()));
                }
                if (el.getAlias().startsWith(MIN_PREFIX)) {
                    Object sumObject = aggregations.getMin();
                    String field = el.getAlias().replace(MIN_PREFIX, "");
                    BeanWrapper propAccessor = PropertyAccessorFactory.forBeanPropertyAccess(sumObject);
                    propAccessor.setPropertyValue(field, aggregationResult.get(el.getAlias()));
                }
                if (el.getAlias().startsWith(MAX_PREFIX)) {
                    Object sumObject = aggregations.getMax();
                    String field = el.getAlias().replace(MAX_PREFIX, "");
                    BeanWrapper propAccessor = PropertyAccessorFactory.forBeanPropertyAccess(sumObject);
                    propAccessor.setPropertyValue(field, aggregationResult.get(el.getAlias()));
                }
            }
        }
        return aggregations;
    }


    /**
     * Finds the aggregations field among the current fields; if several share the name the last
     * one wins, and if none does it throws IllegalArgumentException. For aggregations { sum {
     * amount } max { date } } it returns sum(amount) aliased ___sum_amount and max(date) aliased
     * ___max_date. root.get fails for a name that is not an attribute of the entity.
     */
    private List<Selection<?>> parseQuery(DataFetchingEnvironment env, Root<?> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder criteriaBuilder) {
        Field targetFn = null;
        String name = "aggregations";
        for (Field f : env.getFields()) {
            if (name.equals(f.getName())) {
                targetFn = f;
            }
        }

        if (targetFn == null) {
            throw new IllegalArgumentException(String.format("Cannot find %s in graphql call parameters", name));
        }

        Map<String, Field> requestedAggregations = getSelections(targetFn);
        List<Selection<?>> selections = new ArrayList<>();

        if (requestedAggregations.containsKey(SUM_FIELD)) {
            Collection<String> sumFields = getFieldsForAggregation(requestedAggregations.get(SUM_FIELD));
            for (String field : sumFields) {
                selections.add(criteriaBuilder.sum(root.get(field)).alias(SUM_PREFIX + field));
            }
        }
        if (requestedAggregations.containsKey(AVG_FIELD)) {
            Collection<String> avgFields = getFieldsForAggregation(requestedAggregations.get(AVG_FIELD));
            for (String field : avgFields) {
                selections.add(criteriaBuilder.avg(root.get(field)).alias(AVG_PREFIX + field));
            }
        }
        if (requestedAggregations.containsKey(MIN_FIELD)) {
            Collection<String> minFields = getFieldsForAggregation(requestedAggregations.get(MIN_FIELD));
            for (String field : minFields) {
                selections.add(criteriaBuilder.min(root.get(field)).alias(MIN_PREFIX + field));
            }
        }
        if (requestedAggregations.containsKey(MAX_FIELD)) {
            Collection<String> minFields = getFieldsForAggregation(requestedAggregations.get(MAX_FIELD));
            for (String field : minFields) {
                selections.add(criteriaBuilder.max(root.get(field)).alias(MAX_PREFIX + field));
            }
        }

        return selections;
    }

    private Map<String, Field> getSelections(Field f) {
        return getSelections(f.getSelectionSet());
    }

    /**
     * Keys are field names, not GraphQL aliases, so a name repeated in one selection set keeps
     * only its last Field, and LinkedHashMap keeps request order. Fragment spreads are skipped. At
     * the first inline fragment the method returns that fragment's selections alone, leaving out
     * fields listed before or after it.
     */
    private Map<String, Field> getSelections(SelectionSet ss) {
        Map<String, Field> result = new LinkedHashMap<>();
        for (graphql.language.Selection s : ss.getSelections()) {
            if (s instanceof Field) {
                Field field = (Field) s;
                result.put(field.getName(), field);
            }
            if (s instanceof InlineFragment) {
                return getSelections(((InlineFragment) s).getSelectionSet());
            }
        }
        return result;
    }

    /**
     * For sum { amount fee } this yields amount and fee, the property names to aggregate.
     */
    private Collection<String> getFieldsForAggregation(Field aggregation) {
        return getSelections(aggregation).keySet();
    }


}
