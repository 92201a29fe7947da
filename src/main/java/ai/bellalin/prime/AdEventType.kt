package ai.bellalin.prime

/**
 * eventType to allocate integer values
 */
enum class AdEventType(val eventType: Int) {
    /**
     * network API called
     */
    NETWORK_LOAD(1),

    /**
     * network API returned load successfully
     */
    NETWORK_FILL(2),

    /**
     * auction signals were called
     */
    SIGNALS_CALLED(3),

    /**
     * auction signals were generated
     */
    SIGNALS_SUCCESS(4),

    /**
     * ad filled
     */
    AD_FILL(5),
    /**
     * Ad impression
     */
    IMPRESSION(100),

    /**
     * video ad completion
     */
    VIDEO_COMPLETE(106),

    /**
     * Ad click
     */
    CLICK(101),

    /**
     * video ad play (not video ad completion)
     */
    VIDEO_PLAY(102),

    /**
     * video ad first quartile
     */
    FIRST_QUARTILE(103),

    /**
     * video ad second quartile
     */
    SECOND_QUARTILE(104),

    /**
     * video ad third quartile
     */
    THIRD_QUARTILE(105),

    /**
     * video ad skipped
     */
    VIDEO_SKIPPED(107),

    /**
     * ad dwell time
     */
    DWELL_TIME(108)
}
