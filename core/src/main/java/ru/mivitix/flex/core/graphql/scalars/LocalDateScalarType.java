/*
 * Defines the GraphQL scalar named LocalDate as a Spring component. Its coercing object converts
 * between java.time.LocalDate on the server and a string on the wire. serialize sends output
 * values through DateTimeUtils.serializeDate. Variable input arrives through parseValue and inline
 * query literals through parseLiteral, and both hand string parsing to DateTimeUtils.parseDate, so
 * the text format is defined in DateTimeUtils alone.
 */
package ru.mivitix.flex.core.graphql.scalars;

import graphql.language.StringValue;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;
import graphql.schema.GraphQLScalarType;

import java.time.LocalDate;

import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.DateTimeUtils;

@Component
public class LocalDateScalarType extends GraphQLScalarType {
    public LocalDateScalarType() {
        // The type arguments fix the pair: LocalDate is the Java-side value, and String is what
        // serialize returns to the client.
        super("LocalDate", "LocalDate value", new Coercing<LocalDate, String>() {
            @Override
            public String serialize(Object dataFetcherResult) throws CoercingSerializeException {
                // A null field result stays null in the response instead of raising an error.
                if (dataFetcherResult == null) {
                    return null;
                }
                if (dataFetcherResult instanceof LocalDate) {
                    return DateTimeUtils.serializeDate((LocalDate) dataFetcherResult);
                } else {
                    // Any other runtime type, such as a LocalDateTime or a ready-made string, is
                    // rejected rather than converted.
                    throw new CoercingSerializeException("Not LocalDate object.");
                }
            }

            @Override
            public LocalDate parseValue(Object input) throws CoercingParseValueException {
                if (input == null) {
                    return null;
                }
                // An already built LocalDate passes through unchanged, so coercing the same value
                // twice returns the same object.
                if (input instanceof LocalDate) {
                    return (LocalDate) input;
                }
                if (input instanceof String) {
                    return DateTimeUtils.parseDate((String) input);
                }
                if (input instanceof StringValue) {
                    return DateTimeUtils.parseDate(((StringValue) input).getValue());
                } else {
                    throw new CoercingParseValueException("Unparsable value");
                }
            }

            @Override
            public LocalDate parseLiteral(Object input) throws CoercingParseLiteralException {
                // Accepts the same input kinds as parseValue. A StringValue that cannot be parsed
                // fails inside DateTimeUtils.parseDate, while a node of any other kind, such as an
                // IntValue, gets CoercingParseLiteralException.
                if (input == null) {
                    return null;
                }
                if (input instanceof LocalDate) {
                    return (LocalDate) input;
                }
                if (input instanceof String) {
                    return DateTimeUtils.parseDate((String) input);
                }
                if (input instanceof StringValue) {
                    LocalDate ld = DateTimeUtils.parseDate(((StringValue) input).getValue());
                    return ld;
                } else {
                    throw new CoercingParseLiteralException("Unparsable value");
                }
            }
        });
    }
}
