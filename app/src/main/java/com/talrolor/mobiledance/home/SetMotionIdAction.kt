/*
 * Suspending action that stores one motion id through the controller's settings repository.
 */
package com.talrolor.mobiledance.home

internal class SetMotionIdAction(
    private val controller: HomeController,
    private val id: String,
) {
    suspend operator fun invoke() {
        controller.settingsRepo.setMotionId(id)
    }
}
