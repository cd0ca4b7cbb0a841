/*
 * Turns a JSON list of UUID strings into a set of ClaimFile objects that carry only their uid, so
 * the result identifies files by id alone.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import ru.mivitix.flex.core.entities.claim.ClaimFile;

public class ClaimQuestionFileSetDeserializer extends StdConverter<List<String>, Set<ClaimFile>> {

    @Override
    public Set<ClaimFile> convert(List<String> claimFileIds) {
        return claimFileIds.stream().<ClaimFile>map(claimFileId -> {
            ClaimFile claimFile = new ClaimFile();
            // A string that is not a valid UUID throws IllegalArgumentException and aborts the
            // whole conversion.
            claimFile.setUid(UUID.fromString(claimFileId));
            return claimFile;
        }).collect(Collectors.toSet());
    }
}
