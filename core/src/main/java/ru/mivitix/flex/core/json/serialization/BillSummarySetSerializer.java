/*
 * Turns a set of BillSummary objects into a map keyed by insurance type, where each value is a
 * small map such as {sum: 500, count: 2}.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.mivitix.flex.core.entities.payment.BillSummary;

public class BillSummarySetSerializer extends StdConverter <Set<BillSummary>, Map<String, Map<String, Long>>> {

    @Override
    public Map<String, Map<String, Long>> convert(Set<BillSummary> billSummaries) {
        return billSummaries.stream()
                .collect(Collectors.toMap(billSummary -> billSummary.getInsuranceType().toString(),
                        billSummary -> new HashMap<String, Long>() {{
                            put("sum",billSummary.getSum());
                            put("count",billSummary.getCount());
                        }}
                ));

    }
}
