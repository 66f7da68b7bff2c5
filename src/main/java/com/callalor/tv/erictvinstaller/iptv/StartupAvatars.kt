/*
 * Builds the avatar catalog from fixed lists of AvatarOption, each holding a string id, a short
 * label and a drawable resource, then groups the lists into named AvatarCategory entries.
 * AVATAR_CATEGORIES sets the display order, and AVATAR_OPTIONS flattens it into one list in that
 * same order. Each numbered drawable from 01 to 69 appears in exactly one list, so the 71 options
 * carry no duplicate ids. Moving an avatar to another group means removing it from one list and
 * adding it to the other.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.R

/**
 * These two options are the only ones whose ids and labels do not follow the numbered A-pattern
 * used by every other list.
 */
private val AVATAR_ERIMAX_OPTIONS = listOf(
    AvatarOption("avatar_eric_max_default", "Eric Max", R.drawable.avatar_eric_max_default),
    AvatarOption("avatar_eric_max_robot", "Eric Max 2", R.drawable.avatar_eric_max_robot)
)

/**
 * Numbers are not contiguous per group: 07 and 08 sit in the adult list, so group membership
 * cannot be derived from the number.
 */
private val AVATAR_CHILD_OPTIONS = listOf(
    AvatarOption("avatar_02", "A02", R.drawable.avatar_02),
    AvatarOption("avatar_03", "A03", R.drawable.avatar_03),
    AvatarOption("avatar_04", "A04", R.drawable.avatar_04),
    AvatarOption("avatar_05", "A05", R.drawable.avatar_05),
    AvatarOption("avatar_06", "A06", R.drawable.avatar_06),
    AvatarOption("avatar_09", "A09", R.drawable.avatar_09),
    AvatarOption("avatar_10", "A10", R.drawable.avatar_10)
)

/**
 * Nine options; 36 and 37, which fall inside this numeric run, belong to the baby list instead.
 */
private val AVATAR_TEEN_OPTIONS = listOf(
    AvatarOption("avatar_33", "A33", R.drawable.avatar_33),
    AvatarOption("avatar_34", "A34", R.drawable.avatar_34),
    AvatarOption("avatar_35", "A35", R.drawable.avatar_35),
    AvatarOption("avatar_38", "A38", R.drawable.avatar_38),
    AvatarOption("avatar_39", "A39", R.drawable.avatar_39),
    AvatarOption("avatar_42", "A42", R.drawable.avatar_42),
    AvatarOption("avatar_44", "A44", R.drawable.avatar_44),
    AvatarOption("avatar_48", "A48", R.drawable.avatar_48),
    AvatarOption("avatar_49", "A49", R.drawable.avatar_49)
)

/**
 * Declared after the teen list but listed before it, because only AVATAR_CATEGORIES decides the
 * order.
 */
private val AVATAR_BABY_OPTIONS = listOf(
    AvatarOption("avatar_36", "A36", R.drawable.avatar_36),
    AvatarOption("avatar_37", "A37", R.drawable.avatar_37),
    AvatarOption("avatar_50", "A50", R.drawable.avatar_50),
    AvatarOption("avatar_51", "A51", R.drawable.avatar_51)
)

/**
 * The largest group, with 31 options: 01, 07, 08, 11 through 32, and six scattered between 40 and
 * 47.
 */
private val AVATAR_ADULT_OPTIONS = listOf(
    AvatarOption("avatar_01", "A01", R.drawable.avatar_01),
    AvatarOption("avatar_07", "A07", R.drawable.avatar_07),
    AvatarOption("avatar_08", "A08", R.drawable.avatar_08),
    AvatarOption("avatar_11", "A11", R.drawable.avatar_11),
    AvatarOption("avatar_12", "A12", R.drawable.avatar_12),
    AvatarOption("avatar_13", "A13", R.drawable.avatar_13),
    AvatarOption("avatar_14", "A14", R.drawable.avatar_14),
    AvatarOption("avatar_15", "A15", R.drawable.avatar_15),
    AvatarOption("avatar_16", "A16", R.drawable.avatar_16),
    AvatarOption("avatar_17", "A17", R.drawable.avatar_17),
    AvatarOption("avatar_18", "A18", R.drawable.avatar_18),
    AvatarOption("avatar_19", "A19", R.drawable.avatar_19),
    AvatarOption("avatar_20", "A20", R.drawable.avatar_20),
    AvatarOption("avatar_21", "A21", R.drawable.avatar_21),
    AvatarOption("avatar_22", "A22", R.drawable.avatar_22),
    AvatarOption("avatar_23", "A23", R.drawable.avatar_23),
    AvatarOption("avatar_24", "A24", R.drawable.avatar_24),
    AvatarOption("avatar_25", "A25", R.drawable.avatar_25),
    AvatarOption("avatar_26", "A26", R.drawable.avatar_26),
    AvatarOption("avatar_27", "A27", R.drawable.avatar_27),
    AvatarOption("avatar_28", "A28", R.drawable.avatar_28),
    AvatarOption("avatar_29", "A29", R.drawable.avatar_29),
    AvatarOption("avatar_30", "A30", R.drawable.avatar_30),
    AvatarOption("avatar_31", "A31", R.drawable.avatar_31),
    AvatarOption("avatar_32", "A32", R.drawable.avatar_32),
    AvatarOption("avatar_40", "A40", R.drawable.avatar_40),
    AvatarOption("avatar_41", "A41", R.drawable.avatar_41),
    AvatarOption("avatar_43", "A43", R.drawable.avatar_43),
    AvatarOption("avatar_45", "A45", R.drawable.avatar_45),
    AvatarOption("avatar_46", "A46", R.drawable.avatar_46),
    AvatarOption("avatar_47", "A47", R.drawable.avatar_47)
)

/**
 * The only unbroken run: 18 options from 52 to 69.
 */
private val AVATAR_ANIMAL_OPTIONS = listOf(
    AvatarOption("avatar_52", "A52", R.drawable.avatar_52),
    AvatarOption("avatar_53", "A53", R.drawable.avatar_53),
    AvatarOption("avatar_54", "A54", R.drawable.avatar_54),
    AvatarOption("avatar_55", "A55", R.drawable.avatar_55),
    AvatarOption("avatar_56", "A56", R.drawable.avatar_56),
    AvatarOption("avatar_57", "A57", R.drawable.avatar_57),
    AvatarOption("avatar_58", "A58", R.drawable.avatar_58),
    AvatarOption("avatar_59", "A59", R.drawable.avatar_59),
    AvatarOption("avatar_60", "A60", R.drawable.avatar_60),
    AvatarOption("avatar_61", "A61", R.drawable.avatar_61),
    AvatarOption("avatar_62", "A62", R.drawable.avatar_62),
    AvatarOption("avatar_63", "A63", R.drawable.avatar_63),
    AvatarOption("avatar_64", "A64", R.drawable.avatar_64),
    AvatarOption("avatar_65", "A65", R.drawable.avatar_65),
    AvatarOption("avatar_66", "A66", R.drawable.avatar_66),
    AvatarOption("avatar_67", "A67", R.drawable.avatar_67),
    AvatarOption("avatar_68", "A68", R.drawable.avatar_68),
    AvatarOption("avatar_69", "A69", R.drawable.avatar_69)
)

/**
 * The order here becomes the order of AVATAR_OPTIONS, and the category titles are plain string
 * literals rather than string resources.
 */
val AVATAR_CATEGORIES = listOf(
    AvatarCategory("Eric Max", AVATAR_ERIMAX_OPTIONS),
    AvatarCategory("Enfant", AVATAR_CHILD_OPTIONS),
    AvatarCategory("Bébé", AVATAR_BABY_OPTIONS),
    AvatarCategory("Ado", AVATAR_TEEN_OPTIONS),
    AvatarCategory("Adulte", AVATAR_ADULT_OPTIONS),
    AvatarCategory("Animaux", AVATAR_ANIMAL_OPTIONS)
)

/**
 * Flattened in category order into 71 entries: indices 0–1 are Eric Max, 2–8 child, 9–12 baby,
 * 13–21 teen, 22–52 adult and 53–70 animal. Reordering AVATAR_CATEGORIES shifts all of these
 * indices.
 */
val AVATAR_OPTIONS = AVATAR_CATEGORIES.flatMap { it.avatars }
