/*
 * Converts the distribution map of DistributionSettings to a JSON text column and back using one
 * shared static ObjectMapper. In both directions a JSON error is logged and swallowed rather than
 * thrown, so a bad value never fails the surrounding load or save.
 */
package ru.mivitix.flex.distribution;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.AttributeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DistributionSettingsValueConverter implements AttributeConverter<Map<String, DistributionSettingsValue>, String> {
    private static final Log log = LogFactory.getLog(DistributionSettingsValueConverter.class);
    private final static ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String convertToDatabaseColumn(Map<String, DistributionSettingsValue> settingsMap) {
        // If writing fails, null is returned and stored as the column value.
        String customerInfoJson = null;
        try {
            customerInfoJson = objectMapper.writeValueAsString(settingsMap);
        } catch (final JsonProcessingException e) {
            log.error("JSON writing error", e);
        }

        return customerInfoJson;
    }

    @Override
    public Map<String, DistributionSettingsValue> convertToEntityAttribute(String jsonValue) {
        // Reading never returns null. On a parse error, any entries converted before the failure
        // stay in the returned map.
        Map<String, DistributionSettingsValue> customerInfo = new HashMap<>();

        try {

            // Converting field by field gives typed DistributionSettingsValue objects. A plain
            // readValue into Map would give generic maps instead. If the JSON is not an object,
            // fields() is empty and the result is an empty map.
            Iterator<Map.Entry<String, JsonNode>> iterator = objectMapper.readTree(jsonValue).fields();
            while (iterator.hasNext()) {
                Map.Entry<String, JsonNode> entry = iterator.next();
                customerInfo.put(entry.getKey(), objectMapper.treeToValue(entry.getValue(), DistributionSettingsValue.class));
            }
        } catch (final IOException e) {
            log.error("JSON reading error", e);
        }

        return customerInfo;
    }
}
