/*
 * Builds multi-line log messages for JSON that failed to parse, naming the target class or generic
 * type next to the raw string.
 */
package ru.mivitix.flex.core.chaincode;

import com.fasterxml.jackson.core.type.TypeReference;

public class LogMessageUtils {

    public static String makeUnparsableJsonErrorMessage(String json, Class clazz) {
        return String.format("Unparsable json string:\n" +
            "\tclass:  %s\n" +
            "\tstring: %s\n", clazz.getName(), json);
    }

    /**
     * The TypeReference variant prints the full generic type name, including type arguments, which
     * a plain Class cannot express.
     */
    public static String makeUnparsableJsonErrorMessage(String json, TypeReference typeReference) {
        return String.format("Unparsable json string:\n" +
            "\ttype:   %s\n" +
            "\tstring: %s\n", typeReference.getType().getTypeName(), json);
    }

}
