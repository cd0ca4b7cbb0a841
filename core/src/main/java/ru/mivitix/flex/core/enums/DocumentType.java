/*
 * Two document file types as lowercase constants: xlsx and docx.
 */
package ru.mivitix.flex.core.enums;

public enum DocumentType {
    xlsx,
    docx
}
