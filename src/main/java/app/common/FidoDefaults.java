package app.common;

public final class FidoDefaults implements CryptographyManager {
    public static final CollectionItem DEFAULT_SOURCE;

    static {
        // Reads static fields so their classes are initialized first.
        int defaultValue = IntDefaults.value;
        Object[] objects = ArrayDefaults.objects;
        new UpdateAppShortcutsUseCase("FIDO");
        // DEFAULT_SOURCE wraps Boolean.FALSE, which its get returns.
        DEFAULT_SOURCE = new CollectionItem(Boolean.FALSE);
    }
}
