/*
 * Writes a set of ClaimFile objects as a list of their uid strings, the form
 * ClaimQuestionFileSetDeserializer reads back. The list order follows the set's iteration order.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.mivitix.flex.core.entities.claim.ClaimFile;

public class ClaimQuestionFileSetSerializer extends StdConverter<Set<ClaimFile>, List<String>> {

    @Override
    public List<String> convert(Set<ClaimFile> claimFiles) {
        return claimFiles.stream().map(claimFile -> claimFile.getUid().toString())
                .collect(Collectors.toList());
    }
}
