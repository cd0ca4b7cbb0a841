/*
 * Holds a search request read from JSON, with paging, an optional sort column and a list of
 * conditions joined by AND or OR, and turns it into a Spring Data PageRequest and a JPA
 * Specification. getPageRequest builds the page and sort on its own. toPredicate passes each
 * condition through buildPredicate, which checks it, joins a dotted field's association and builds
 * a predicate for its operator, then combines the results. Associations named through addJoin are
 * left-fetched on the root for every query except a count query. Because Spring Data may call
 * toPredicate once for the data query and again for the count query, conditions are never changed
 * while predicates are built.
 */
package ru.mivitix.flex.core.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.From;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

@JsonIgnoreProperties
public class FindJsonParams<T> implements Specification<T>{
    /**
     * Parses "date" values as a four-digit year, two-digit month and two-digit day separated by
     * hyphens.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Appends to the same collection that was given to the constructor, since that collection is
     * kept and not copied.
     */
    public void addCondition(Condition condition) {
        findConditions.add(condition);
    }

    /**
     * Decides how two or more condition predicates are combined; a single predicate is returned as
     * it is.
     */
    enum FindConditionsOperator {OR, AND}

    /**
     * Takes effect only when sortColumn is non-empty.
     */
    @JsonProperty
    private Sort.Direction sortDirection = Sort.Direction.DESC;
    @JsonProperty
    private String sortColumn = "";
    @JsonProperty
    private int pageSize = 25;
    @JsonProperty
    private int pageNumber = 0;

    @JsonProperty
    private Collection<Condition> findConditions = new ArrayList<>();

    @JsonProperty
    private FindConditionsOperator findConditionsOperator = FindConditionsOperator.AND;

    private Set<String> forceJoins = new HashSet<>();

    public FindJsonParams() {
        super();
    }

    /**
     * Keeps the given collection itself; sorting and the AND operator stay at their defaults.
     */
    public FindJsonParams(int pageSize, int pageNumber, Collection<Condition> findConditions) {
        super();
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
        this.findConditions = findConditions;
    }

    public Collection<Condition> getFindConditions() {
        return findConditions;
    }

    public void addJoin(String val){
        forceJoins.add(val);
    }
    /**
     * With no sort column the page is unsorted. PageRequest.of rejects a negative page number or a
     * page size below one with IllegalArgumentException.
     */
    public PageRequest getPageRequest() {
        if (sortColumn == null || sortColumn.isEmpty()){
            return PageRequest.of(pageNumber, pageSize);
        }else{
            return PageRequest.of(pageNumber, pageSize, Sort.by(sortDirection, sortColumn));
        }
    }

    /**
     * The only method that changes pageSize after construction.
     */
    public void setForcedPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    @JsonIgnore
    @Override
    public Predicate toPredicate(Root<T> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder criteriaBuilder){
        // Any invalid condition throws IllegalArgumentException here, before anything is combined.
        List<Predicate> predicates =
                findConditions.stream()
                        .map(c -> buildPredicate(criteriaBuilder, c, root, criteriaQuery))
                        .collect(Collectors.toList());
        // With no conditions, buildPredicate never ran, so the forced fetches are added here,
        // except for count queries. Returning null leaves the query without a WHERE restriction.
        if (predicates.isEmpty()) {
            Class clazz = criteriaQuery.getResultType();
            if (clazz.equals(Long.class) || clazz.equals(long.class)) {
                return null;
            } else {
                for (String val: forceJoins){
                    root.fetch(val, JoinType.LEFT);
                }
            }
            return null;
        }
        if (predicates.size() == 1){
            return predicates.get(0);
        }
        // For example, three conditions under AND become cb.and(p1, p2, p3), and under OR become
        // cb.or(p1, p2, p3).
        if (findConditionsOperator.equals(FindConditionsOperator.AND)){
            return criteriaBuilder.and(predicates.toArray(new Predicate[predicates.size()]));
        }
        if (findConditionsOperator.equals(FindConditionsOperator.OR)){
            return criteriaBuilder.or(predicates.toArray(new Predicate[predicates.size()]));
        }
        throw new IllegalArgumentException("Unknown findConditionsOperator");

    }

    private Predicate buildPredicate(CriteriaBuilder cb, Condition cond, From<T, T> root, CriteriaQuery<?> criteriaQuery){
        // Starts at the root and is replaced by a join when the field is dotted.
        From<T, T> o = root;
        if (cond.field == null || cond.field.trim().isEmpty()){
            throw new IllegalArgumentException("you must provide field in condition object");
        }
        if (cond.operator == null){
            throw new IllegalArgumentException("you must provide operator in condition object");
        }
        // Fetches are skipped for count queries. A count query returns no entities, so there is
        // nothing for the fetched associations to fill. The first condition fetches them for the
        // whole query; the other conditions, nested ones too, find them there.
        if (Long.class != criteriaQuery.getResultType() && o.getFetches().isEmpty()) {
            for (String val: forceJoins){
                o.fetch(val, JoinType.LEFT);
            }
        }
        // A dotted field is joined one level deep. For example "customer.name" joins "customer"
        // and goes on with a copy of the condition on "name"; the given condition is left as it
        // is, because the predicate is built again for the count query.
        // OR_COMPOSITION is excluded because its field is a comma list whose parts are resolved
        // one by one.
        if (cond.field.contains(".") && !cond.operator.equals(Operator.OR_COMPOSITION)) {
            String linkedEntity = cond.field.split("\\.")[0];
            // From.join(String) makes an inner join, so rows without the associated entity are
            // dropped by this condition.
            o = o.join(linkedEntity);
            cond = new Condition(cond.field.split("\\.")[1], cond.operator, cond.compareTo);
        }
        switch (cond.operator) {
            case EQUALS:
                // Every operator reads its parameters from compareTo; EQUALS and LIKE take them
                // under "value".
                Object value = cond.compareTo.get("value");
                if (value == null){
                    throw new IllegalArgumentException("EQUALS operator requires value field in compareTo object");
                }
                String type = null;
                // A "type" that is not a string is ignored, and the value is then compared as it
                // is.
                try {
                    type = (String) cond.compareTo.get("type");
                }catch (ClassCastException e){
                    //ok
                }
                if ("date".equalsIgnoreCase(type)) {
                    // The value is turned into text first, so either a string or any object whose
                    // text matches DATE_FORMAT works.
                    return cb.equal(o.get(cond.field), LocalDate.parse(String.valueOf(value), DATE_FORMAT));
                } else if ("datetime".equalsIgnoreCase(type)){
                    // A "datetime" value must be a JSON number of epoch seconds; for example 90
                    // becomes 90 seconds after the epoch in the system time zone.
                    return cb.equal(o.get(cond.field), convertSecondsToDateTime(((Number) value).longValue()));
                } else {
                    return cb.equal(o.get(cond.field), value);
                }
            // The field is a comma list, and compareTo maps each part to its own object with
            // "operator" and "compareTo". For example, field "name,email" with a LIKE entry for
            // each gives cb.or(like(name), like(email)). Each part is built by a recursive call,
            // so a part can itself be dotted and joined.
            case OR_COMPOSITION:
                if (!cond.field.contains(",")){
                    throw new IllegalArgumentException("OR_COMPOSITION requires multiple fields sepatated with , actual value is " + cond.field);
                }
                String[] fieldNames = cond.field.split(",");
                // The lambda below needs effectively final copies of the join point and the
                // condition.
                final From<T, T> o1 = o;
                final Condition cond1 = cond;

                return cb.or(Arrays.stream(fieldNames).map(field -> {
                    // Parts from split(",") never contain a comma, so every part reaches
                    // buildPredicate.
                    if (!field.contains(",")) {
                        // Parts are not trimmed, so "name, email" gives the part " email", used
                        // both as the map key and as the attribute name.
                        Condition cmpTo = new Condition(field, (Map<String, Object>) cond1.compareTo.get(field));
                        return buildPredicate(cb, cmpTo, o1, criteriaQuery);
                    }
                    return null;
                }).toArray(Predicate[]::new));

            case LIKE:
                value = cond.compareTo.get("value");
                if (value == null){
                    throw new IllegalArgumentException("LIKE operator requires value field in compareTo object");
                }
                // The pattern is passed unchanged, so the caller supplies any % or _ wildcards; a
                // value that is not a string fails the cast.
                return cb.like(o.get(cond.field), (String) value);
            case IN:
                value = cond.compareTo.get("value");
                if (value == null){
                    throw new IllegalArgumentException("IN operator requires value JSON array in compareTo object");
                }
                Collection valueList;
                try {
                    valueList = (Collection) value;
                }catch (ClassCastException e){
                    throw new IllegalArgumentException("IN operator requires value JSON array in compareTo object", e);
                }
                // The attribute is compared as a String, so the listed values must match its
                // string form; a JSON array arrives as a List, which satisfies the cast.
                return o.get(cond.field).as(String.class).in(valueList);
            // A missing bound leaves that side open, and two bounds give an inclusive between; for
            // example min 10 with no max gives field >= 10.
            case IN_RANGE:
                Comparable min = null, max = null;

                try {
                    // JSON strings and numbers are Comparable; a nested object or array fails the
                    // cast and is treated as absent.
                    min = (Comparable) cond.compareTo.get("min");
                }catch (ClassCastException e){
                    //ok
                }

                try {
                    max = (Comparable) cond.compareTo.get("max");
                }catch (ClassCastException e){
                    //ok
                }
                if (max == null && min == null){
                    throw new IllegalArgumentException("IN_RANGE operator requires min and/or max JSON properties in compareTo object and both must be comparable");
                }
                type = null;
                try {
                    type = (String) cond.compareTo.get("type");
                }catch (ClassCastException e){
                    //ok
                }
                // Date bounds are turned into text and parsed with DATE_FORMAT, as in EQUALS.
                if ("date".equalsIgnoreCase(type)) {
                    if (min == null && max != null) {
                        return cb.lessThanOrEqualTo(o.get(cond.field), LocalDate.parse(String.valueOf(max), DATE_FORMAT));
                    } else if (max == null && min != null) {
                        return cb.greaterThanOrEqualTo(o.get(cond.field), LocalDate.parse(String.valueOf(min), DATE_FORMAT));
                    } else {
                        return cb.between(o.get(cond.field), LocalDate.parse(String.valueOf(min), DATE_FORMAT), LocalDate.parse(String.valueOf(max), DATE_FORMAT));
                    }
                } else if ("datetime".equalsIgnoreCase(type)){
                    // Datetime bounds must be numbers of epoch seconds; min 60 with max 120 covers
                    // one minute.
                    if (min == null && max != null) {
                        return cb.lessThanOrEqualTo(o.get(cond.field), convertSecondsToDateTime(((Number) max).longValue()));
                    } else if (max == null && min != null) {
                        return cb.greaterThanOrEqualTo(o.get(cond.field), convertSecondsToDateTime(((Number) min).longValue()));
                    } else {
                        return cb.between(o.get(cond.field), convertSecondsToDateTime(((Number) min).longValue()), convertSecondsToDateTime(((Number) max).longValue()));
                    }
                }  else {
                    if (min == null && max != null) {
                        // Plain bounds go to the database as they came from JSON, with no
                        // conversion.
                        return cb.lessThanOrEqualTo(o.get(cond.field), max);
                    } else if (max == null && min != null) {
                        return cb.greaterThanOrEqualTo(o.get(cond.field), min);
                    } else {
                        return cb.between(o.get(cond.field), min, max);
                    }
                }
            default:
                throw new IllegalArgumentException("Unsupported operator");
        }
    }

    private LocalDateTime convertSecondsToDateTime(long seconds) {
        // Seconds are multiplied by 1000 into milliseconds, so input is valid while its magnitude
        // stays below Long.MAX_VALUE / 1000; 86400 becomes one day after the epoch in the system
        // time zone.
        return Instant.ofEpochMilli(seconds*1000).atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    /**
     * JSON gives operators by their exact constant names.
     */
    public enum Operator { EQUALS, IN, IN_RANGE, LIKE, OR_COMPOSITION}

    /**
     * One filter on one attribute. Which compareTo keys it needs depends on the operator: value,
     * type, min, max, or one nested object per field for OR_COMPOSITION.
     */
    public static class Condition {
        @JsonProperty
        private String field;
        @JsonProperty
        private Operator operator;
        @JsonProperty
        private Map<String, Object> compareTo;

        public Condition(String field, Operator operator, Map<String, Object> compareTo) {
            this.field = field;
            this.operator = operator;
            this.compareTo = compareTo;
        }

        /**
         * Builds a nested OR_COMPOSITION part from its map; Operator.valueOf throws
         * IllegalArgumentException for a name that is not a constant.
         */
        public Condition(String field, Map<String, Object> params) {
            this.field = field;
            operator = Operator.valueOf((String) params.get("operator"));
            compareTo = (Map<String, Object>) params.get("compareTo");
        }

        /**
         * Lets Jackson create a condition before filling its annotated fields.
         */
        public Condition() {
            super();
        }


        @Override
        public String toString() {
            return "Condition{" +
                    "field='" + field + '\'' +
                    ", operator=" + operator +
                    ", compareTo=" + compareTo +
                    '}';
        }

        public String getField() {
            return field;
        }

        public Operator getOperator() {
            return operator;
        }

        public Map<String, Object> getCompareTo() {
            return compareTo;
        }
    }

    @Override
    public String toString() {
        return "FindJsonParams{" +
                "sortDirection=" + sortDirection +
                ", sortColumn='" + sortColumn + '\'' +
                ", pageSize=" + pageSize +
                ", pageNumber=" + pageNumber +
                ", findConditions=" + findConditions +
                ", findConditionsOperator=" + findConditionsOperator +
                ", forceJoins=" + forceJoins +
                '}';
    }

}
