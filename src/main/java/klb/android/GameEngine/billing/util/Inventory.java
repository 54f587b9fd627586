package klb.android.GameEngine.billing.util;

/**
 * The inventory handed to KLBExtensionRuntime.onSuccessQueryInventory.
 */
public class Inventory {
}
