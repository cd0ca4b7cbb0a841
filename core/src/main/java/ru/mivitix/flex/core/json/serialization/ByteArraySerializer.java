/*
 * Encodes bytes as standard padded Base64 text, turning every 3 input bytes into 4 characters; the
 * inverse of ByteArrayDeserializer.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.Base64;

public class ByteArraySerializer extends StdConverter<byte[], String> {

    @Override
    public String convert(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
