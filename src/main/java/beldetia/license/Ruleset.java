package beldetia.license;

/**
 * Converts a license into the grants it implies.
 */
interface Ruleset {

    /**
     * Calls back once for each product the license implies.
     *
     * @param license the license to convert
     * @param callback receives each implication
     */
    void convert(License license, Implication callback);

    /**
     * Receives one grant implied by a license.
     */
    @FunctionalInterface
    interface Implication {

        /**
         * @param license the implying license
         * @param environment the class name the grant is restricted to, null if unrestricted
         * @param impliedProduct the product granted
         */
        void accept(License license, String environment, String impliedProduct);
    }
}
