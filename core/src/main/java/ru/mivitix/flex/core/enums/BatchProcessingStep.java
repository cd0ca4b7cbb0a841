/*
 * Names two batch processing stages as constants: validation and uploading.
 */
package ru.mivitix.flex.core.enums;

public enum BatchProcessingStep {
    validation,
    uploading
}
