/*
 * Decodes a standard Base64 string into raw bytes; an invalid character makes the decoder throw
 * IllegalArgumentException.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.Base64;

public class ByteArrayDeserializer extends StdConverter<String, byte[]> {

    @Override
    public byte[] convert(String s) {
        return Base64.getDecoder().decode(s);
    }
}
