/*
 * Callbacks through which launch events reach the client side. Implementers must supply enqueue,
 * onSelection, onLaunchState, stopPresentation and reset; the other methods are no-ops, except
 * onPresentationState, which forwards to onLaunchState.
 */
package fr.brasabex.beyondthespace.api;

import java.util.UUID;

/** Server-to-client presentation facade. */
public interface ClientBridge {
    default void preparePresentation() {
    }

    void enqueue(Runnable task);

    void onSelection(AttackId attack);

    void onLaunchState(LaunchState state);

    default void onPresentationState(LaunchState state) {
        onLaunchState(state);
    }

    default void onCarrierShot(CarrierShot shot) {
    }

    default void onCarrierAim(UUID launchId, boolean valid, double x, double y, double z) {
    }

    void stopPresentation();

    void reset();
}
