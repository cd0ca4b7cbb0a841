/*
 * Defines the GraphQL scalar named Long as a Spring component for 64-bit integers. serialize
 * writes a Long out as its decimal string. parseValue and parseLiteral accept a Long, an Integer,
 * an IntValue literal, a plain String or a StringValue, and all of these produce a Long, so
 * clients may send either numbers or numeric strings.
 */
package ru.mivitix.flex.core.graphql.scalars;

import graphql.language.IntValue;
import graphql.language.StringValue;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;
import graphql.schema.GraphQLScalarType;

import org.springframework.stereotype.Component;

@Component
public class LongScalarType extends GraphQLScalarType {
    public LongScalarType() {
        // The output type is String, so a value such as 9007199254740993 reaches the client as the
        // text "9007199254740993" rather than as a JSON number.
        super("Long", "Long value", new Coercing<Long, String>() {
            @Override
            public String serialize(Object dataFetcherResult) throws CoercingSerializeException {
                if (dataFetcherResult == null) {
                    return null;
                }
                if (dataFetcherResult instanceof Long) {
                    // Only the boxed Long type is accepted: an Integer or BigInteger field result
                    // is rejected below even though its value would fit.
                    return dataFetcherResult.toString();
                } else {
                    throw new CoercingSerializeException("Not Long object.");
                }
            }

            @Override
            public Long parseValue(Object input) throws CoercingParseValueException {
                if (input == null) {
                    return null;
                }
                if (input instanceof Long) {
                    return (Long) input;
                }
                if (input instanceof Integer) {
                    return ((Integer) input).longValue();
                }
                if (input instanceof IntValue) {
                    // getValue returns a BigInteger, and longValue keeps its low 64 bits, so an
                    // out-of-range literal wraps silently.
                    return ((IntValue) input).getValue().longValue();
                }
                if (input instanceof String) {
                    // A string such as "-15" becomes -15L. A non-numeric string throws
                    // NumberFormatException from Long.parseLong, not CoercingParseValueException.
                    return Long.parseLong((String) input);
                }
                if (input instanceof StringValue) {
                    return Long.parseLong(((StringValue) input).getValue());
                } else {
                    throw new CoercingParseValueException("Unparsable value");
                }
            }

            @Override
            public Long parseLiteral(Object input) throws CoercingParseLiteralException {
                // The checks match parseValue, but the fallback error is
                // CoercingParseLiteralException.
                if (input == null) {
                    return null;
                }
                if (input instanceof Long) {
                    return (Long) input;
                }
                if (input instanceof Integer) {
                    return ((Integer) input).longValue();
                }
                if (input instanceof IntValue) {
                    return ((IntValue) input).getValue().longValue();
                }
                if (input instanceof String) {
                    return Long.parseLong((String) input);
                }
                if (input instanceof StringValue) {
                    return Long.parseLong(((StringValue) input).getValue());
                } else {
                    throw new CoercingParseLiteralException("Unparsable value");
                }
            }
        });
    }

}
