/*
 * Defines the GraphQL scalar named UUID as a Spring component, mapping java.util.UUID to and from
 * its hyphenated string form. serialize uses UUID.toString and both parse methods use
 * UUID.fromString. parseValue also accepts a plain String and logs every raw input at debug level,
 * whereas parseLiteral accepts only a StringValue or a ready UUID.
 */
package ru.mivitix.flex.core.graphql.scalars;

import graphql.language.StringValue;
import graphql.schema.Coercing;
import graphql.schema.CoercingParseLiteralException;
import graphql.schema.CoercingParseValueException;
import graphql.schema.CoercingSerializeException;
import graphql.schema.GraphQLScalarType;

import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class UUIDScalarType extends GraphQLScalarType {

    /**
     * The logger is static because the anonymous coercing object is built inside the super call,
     * where instance members cannot be reached.
     */
    private static final Log log = LogFactory.getLog(UUIDScalarType.class);

    public UUIDScalarType() {
        super("UUID", "UUID value", new Coercing<UUID, String>() {
            @Override
            public String serialize(Object dataFetcherResult) throws CoercingSerializeException {
                if (dataFetcherResult == null) {
                    return null;
                }
                if (dataFetcherResult instanceof UUID) {
                    return ((UUID) dataFetcherResult).toString();
                } else {
                    throw new CoercingSerializeException("Not UUID object.");
                }
            }

            @Override
            public UUID parseValue(Object input) throws CoercingParseValueException {
                // The input is logged before the null check, so a null input appears in the log as
                // the text "null".
                log.debug(String.valueOf(input));
                if (input == null) {
                    return null;
                }
                if (input instanceof UUID) {
                    return (UUID) input;
                }
                if (input instanceof StringValue) {
                    // A malformed string makes UUID.fromString throw IllegalArgumentException,
                    // which is not wrapped in a coercing exception.
                    return UUID.fromString(((StringValue) input).getValue());
                }
                if (input instanceof String) {
                    return UUID.fromString((String) input);
                } else {
                    throw new CoercingParseValueException("Unparsable value");
                }
            }

            @Override
            public UUID parseLiteral(Object input) throws CoercingParseLiteralException {
                if (input == null) {
                    return null;
                }
                if (input instanceof UUID) {
                    return (UUID) input;
                }
                // Unlike parseValue, a raw String is not accepted here and falls through to the
                // exception.
                if (input instanceof StringValue) {
                    return UUID.fromString(((StringValue) input).getValue());
                } else {
                    throw new CoercingParseLiteralException("Unparsable literal");
                }
            }
        });
    }

}
