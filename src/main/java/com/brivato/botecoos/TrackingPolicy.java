/*
 * Stateless boolean rules for delivery location sharing; TrackingService uses the authentication,
 * upload and expiry checks.
 */
package com.brivato.botecoos;

public final class TrackingPolicy {
    private TrackingPolicy() {}

    public static boolean allowed(String role, String requestedDelivery, String storedDelivery,
                                  String activeStatus, String state) {
        // Requires the courier role, a non-empty requested delivery equal to the stored one, an
        // active status of in_transit or arrived, and a non-null state other than closed or
        // cancelled.
        return "courier".equals(role) && requestedDelivery != null && !requestedDelivery.isEmpty()
            && requestedDelivery.equals(storedDelivery)
            && ("in_transit".equals(activeStatus) || "arrived".equals(activeStatus))
            && state != null && !"closed".equals(state) && !"cancelled".equals(state);
    }

    public static boolean authenticationFailed(String message) {
        // Matches the exact message that TrackingService.request throws for 401 and 403 responses.
        return "HTTP 401".equals(message) || "HTTP 403".equals(message);
    }

    public static boolean currentSelection(int requestGeneration, int activeGeneration,
                                           String requestedDelivery, String activeDelivery) {
        return requestGeneration == activeGeneration && requestedDelivery != null
            && requestedDelivery.equals(activeDelivery);
    }

    public static boolean canUpload(boolean serviceStopped, boolean userEnabled,
                                    String activeDelivery, String storedDelivery) {
        return !serviceStopped && userEnabled && activeDelivery != null
            && activeDelivery.equals(storedDelivery);
    }

    public static boolean validationExpired(long now, long lastVerifiedAt) {
        // Both values are elapsed-time milliseconds. Exactly 120000 is still valid; 120001 is
        // expired.
        return now - lastVerifiedAt > 120_000L;
    }
}
