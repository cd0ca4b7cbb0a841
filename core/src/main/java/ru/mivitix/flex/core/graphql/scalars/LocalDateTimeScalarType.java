/*
 * Defines the GraphQL scalar named LocalDateTime as a Spring component. It sends
 * java.time.LocalDateTime to clients as a Long and turns numbers back into LocalDateTime. Both
 * directions go through DateTimeUtils: serialize calls serializeDateTimeAsLong, and every numeric
 * input shape is first reduced to a long and then passed to parseDateTime, so the meaning of that
 * number is set there. parseValue handles variable values and parseLiteral handles query literals,
 * and they accept the same kinds of input in a slightly different order.
 */
package ru.mivitix.flex.core.graphql.scalars;

import graphql.language.IntValue;
import graphql.language.StringValue;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;
import graphql.schema.GraphQLScalarType;

import java.time.LocalDateTime;

import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.DateTimeUtils;

@Component
public class LocalDateTimeScalarType extends GraphQLScalarType {

    public LocalDateTimeScalarType() {
        // Coercing<LocalDateTime, Long> makes the response value a Long, not a formatted string as
        // with the LocalDate scalar.
        super("LocalDateTime", "LocalDateTime value", new Coercing<LocalDateTime, Long>() {
            @Override
            public Long serialize(Object dataFetcherResult) throws CoercingSerializeException {
                if (dataFetcherResult == null) {
                    return null;
                }
                if (dataFetcherResult instanceof LocalDateTime) {
                    return DateTimeUtils.serializeDateTimeAsLong((LocalDateTime) dataFetcherResult);
                } else {
                    throw new CoercingSerializeException("Not LocalDateTime object.");
                }
            }

            @Override
            public LocalDateTime parseValue(Object input) throws CoercingParseValueException {
                if (input == null) {
                    return null;
                }
                // The accepted kinds are unrelated classes, so at most one instanceof check can
                // match and the first match decides the conversion.
                if (input instanceof LocalDateTime) {
                    return  (LocalDateTime) input;
                }
                if (input instanceof Long) {
                    return  DateTimeUtils.parseDateTime((Long) input);
                }
                if (input instanceof IntValue) {
                    // IntValue holds a BigInteger, and longValue keeps only its low 64 bits, so a
                    // literal beyond the long range wraps instead of failing.
                    return DateTimeUtils.parseDateTime(((IntValue) input).getValue().longValue());
                }
                // Integer inputs are widened to long so that small numbers take the same path as
                // Long ones.
                if (input instanceof Integer) {
                    return DateTimeUtils.parseDateTime(((Integer) input).longValue());
                }
                if (input instanceof String) {
                    // A numeric string such as "42" becomes 42L before conversion. A non-numeric
                    // one makes Long.parseLong throw NumberFormatException, which propagates as is
                    // rather than as a coercing exception.
                    return DateTimeUtils.parseDateTime(Long.parseLong((String) input));
                }
                if (input instanceof StringValue) {
                    return DateTimeUtils.parseDateTime(Long.parseLong(((StringValue) input).getValue()));
                } else {
                    throw new CoercingParseValueException("Unparsable value");
                }
            }

            @Override
            public LocalDateTime parseLiteral(Object input) throws CoercingParseLiteralException {
                // Same acceptance rules as parseValue, except that the Integer check comes before
                // the IntValue check.
                if (input == null) {
                    return null;
                }
                if (input instanceof LocalDateTime) {
                    return  (LocalDateTime) input;
                }
                if (input instanceof Long) {
                    return  DateTimeUtils.parseDateTime((Long) input);
                }
                if (input instanceof Integer) {
                    return DateTimeUtils.parseDateTime(((Integer) input).longValue());
                }
                if (input instanceof IntValue) {
                    return DateTimeUtils.parseDateTime(((IntValue) input).getValue().longValue());
                }
                if (input instanceof String) {
                    return DateTimeUtils.parseDateTime(Long.parseLong((String) input));
                }
                if (input instanceof StringValue) {
                    return DateTimeUtils.parseDateTime(Long.parseLong(((StringValue) input).getValue()));
                } else {
                    throw new CoercingParseValueException("Unparsable value");
                }
            }
        });
    }
}
