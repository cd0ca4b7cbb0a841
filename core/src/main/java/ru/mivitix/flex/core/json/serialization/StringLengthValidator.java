/*
 * Returns a string unchanged unless it is longer than 255 UTF-16 chars, in which case it throws
 * IllegalArgumentException; exactly 255 is accepted.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

public class StringLengthValidator extends StdConverter<String, String> {

    @Override
    public String convert(String s) {
        if (s.length() > 255) {
            throw new IllegalArgumentException("String is too long");
        }
        return s;
    }
}
