/*
 * Process-wide singleton holding an InstanceSupplier around one FidoDefaults object that is
 * created with the holder.
 */
package app.common;

public final class SupplierHolder {
    public static final SupplierHolder INSTANCE = new SupplierHolder();

    public final InstanceSupplier supplier = new InstanceSupplier(new FidoDefaults());
}
