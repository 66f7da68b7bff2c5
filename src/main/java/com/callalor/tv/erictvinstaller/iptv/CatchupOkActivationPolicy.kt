package com.callalor.tv.erictvinstaller.iptv

/**
 * Activation OK d'une action du menu OSD catch-up — logique pure. Pendant une
 * relance catch-up sans image rendue ni état final, les actions de saut sont
 * bloquées ; les autres restent autorisées.
 */
object CatchupOkActivationPolicy {
        /** Identifiants des actions de saut. */
        val JUMP_ACTION_IDS: Set<String> =
            setOf(
                "restart",
                "back60",
                "back30",
                "back10",
                "forward10",
                "forward30",
                "forward60",
                "episode_previous",
                "episode_next",
            )

        fun isJumpAction(actionId: String?): Boolean = actionId != null && actionId in JUMP_ACTION_IDS

        /**
         * Vrai seulement pendant une relance catch-up qui n'a ni rendu d'image ni
         * atteint un état final.
         */
        fun relaunchInProgress(
            catchupContext: Boolean,
            relaunchPendingFrame: Boolean,
            renderedFirstFrame: Boolean,
            finalUnavailable: Boolean,
            stoppedAwaitingUser: Boolean,
        ): Boolean =
            catchupContext &&
                relaunchPendingFrame &&
                !renderedFirstFrame &&
                !finalUnavailable &&
                !stoppedAwaitingUser

        /**
         * @return true si l'action peut s'activer maintenant. Hors relance en cours,
         * toujours autorisé.
         */
        fun okActivationAllowed(
            catchupContext: Boolean,
            relaunchPendingFrame: Boolean,
            renderedFirstFrame: Boolean,
            finalUnavailable: Boolean,
            stoppedAwaitingUser: Boolean,
            actionId: String?,
        ): Boolean =
            !relaunchInProgress(
                catchupContext,
                relaunchPendingFrame,
                renderedFirstFrame,
                finalUnavailable,
                stoppedAwaitingUser,
            ) || !isJumpAction(actionId)
    }
