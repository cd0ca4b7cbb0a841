/*
 * Rebuilds a set of BillSummary objects from a JSON map. Its keys are InsuranceType constant names
 * and its values hold "sum" and "count" entries, the shape BillSummarySetSerializer writes.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.mivitix.flex.core.entities.payment.BillSummary;
import ru.mivitix.flex.core.enums.InsuranceType;

public class BillSummarySetDeserializer extends StdConverter <Map<String, Map<String, Long>>, Set<BillSummary>> {

    @Override
    public Set<BillSummary> convert(Map<String, Map<String, Long>> map) {
        return map.entrySet().stream().map(stringMapEntry -> {
            BillSummary billSummary = new BillSummary();
            // valueOf throws IllegalArgumentException for a key that is not an exact constant
            // name. A missing "sum" or "count" entry leaves that property null.
            billSummary.setInsuranceType(InsuranceType.valueOf(stringMapEntry.getKey()));
            billSummary.setSum(stringMapEntry.getValue().get("sum"));
            billSummary.setCount(stringMapEntry.getValue().get("count"));
            return billSummary;
        }).collect(Collectors.toSet());
    }
}
