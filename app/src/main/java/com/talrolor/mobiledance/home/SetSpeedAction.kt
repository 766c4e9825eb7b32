/*
 * Suspending action that stores one speed value through the controller's settings repository.
 */
package com.talrolor.mobiledance.home

internal class SetSpeedAction(
    private val controller: HomeController,
    private val speed: Float,
) {
    suspend operator fun invoke() {
        controller.settingsRepo.setSpeed(speed)
    }
}
