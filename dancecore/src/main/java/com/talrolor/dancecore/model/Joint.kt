/*
 * Names the seventeen body joints, each with a lowercase string key, and turns a key back into its
 * joint through a map built once from all entries.
 */
package com.talrolor.dancecore.model

/**
 * The 17 joints, each with its string [key].
 */
enum class Joint(val key: String) {
    NOSE("nose"),
    NECK("neck"),
    ROOT("root"),
    LSHO("lsho"),
    RSHO("rsho"),
    LELB("lelb"),
    RELB("relb"),
    LWRI("lwri"),
    RWRI("rwri"),
    LHIP("lhip"),
    RHIP("rhip"),
    LKNE("lkne"),
    RKNE("rkne"),
    LANK("lank"),
    RANK("rank"),
    LEAR("lear"),
    REAR("rear"),
    ;

    companion object {
        /** Number of joints. */
        const val COUNT = 17

        /** All joints except the ears. */
        val REQUIRED: List<Joint> = listOf(
            NOSE, NECK, ROOT, LSHO, RSHO, LELB, RELB, LWRI, RWRI, LHIP, RHIP,
            LKNE, RKNE, LANK, RANK,
        )

        private val byKey: Map<String, Joint> = entries.associateBy { it.key }

        /**
         * Lookup is exact and case-sensitive, so an unknown or differently cased key such as
         * "NOSE" returns null.
         */
        fun fromKey(k: String): Joint? = byKey[k]
    }
}
