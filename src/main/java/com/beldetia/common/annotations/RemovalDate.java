package com.beldetia.common.annotations;

/**
 * The dates on which API elements marked {@link SubjectToRemoval} are removed.
 */
public enum RemovalDate {
    JUL_01_2025
}
