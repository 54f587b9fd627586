package klb.android.GameEngine.billing.util;

/**
 * The purchase handed to KLBExtensionRuntime.onPayment.
 */
public class Purchase {
}
