package com.beldetia.common.annotations;

import java.lang.annotation.Documented;

/**
 * Marks an API element that is to be removed on the given date.
 */
@Documented
public @interface SubjectToRemoval {

    /**
     * @return the date of removal
     */
    RemovalDate date();
}
