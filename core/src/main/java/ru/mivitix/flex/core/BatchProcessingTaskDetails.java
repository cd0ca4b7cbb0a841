/*
 * Holds the status of a batch processing task as a JSON-mapped bean: the file name, task UUID,
 * current step, a progress figure, per-UUID result strings and counts keyed by upload type.
 * Jackson fills it through the no-argument constructor and setters, while calling code can start
 * one with the three-argument constructor, which seeds the total count.
 */
package ru.mivitix.flex.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ru.mivitix.flex.core.enums.BatchProcessingStep;
import ru.mivitix.flex.core.enums.UploadType;

/**
 * Unknown JSON properties are skipped on read, so extra fields in received or stored JSON don't
 * fail deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BatchProcessingTaskDetails {

    public BatchProcessingTaskDetails() {
    }

    @JsonProperty("fileName")
    private String fileName;

    @JsonProperty("taskUID")
    private UUID taskUID;

    @JsonProperty("result")
    private Map<UUID, String> result;

    @JsonProperty("step")
    private BatchProcessingStep step;

    @JsonProperty("progress")
    private float progress;

    /**
     * Created eagerly so the three-argument constructor can put into it; setCounts may still
     * replace it, including with null.
     */
    @JsonProperty("counts")
    private Map<UploadType, Long> counts = new HashMap<>();

    /**
     * The fileUID argument becomes taskUID and total is stored under UploadType.total; result,
     * step and progress keep their defaults of null, null and 0.
     */
    public BatchProcessingTaskDetails(String fileName, UUID fileUID, long total) {
        this();
        this.fileName = fileName;
        this.taskUID = fileUID;
        counts.put(UploadType.total, total);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public UUID getTaskUID() {
        return taskUID;
    }

    public void setTaskUID(UUID fileUID) {
        this.taskUID = fileUID;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public Map<UploadType, Long> getCounts() {
        return counts;
    }

    public void setCounts(Map<UploadType, Long> counts) {
        this.counts = counts;
    }

    public Map<UUID, String> getResult() {
        return result;
    }

    public void setResult(Map<UUID, String> result) {
        this.result = result;
    }

    public BatchProcessingStep getStep() {
        return step;
    }

    public void setStep(BatchProcessingStep step) {
        this.step = step;
    }
}
