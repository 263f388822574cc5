// Stand-in for Forge's ObfuscationReflectionHelper: reads a private field by its name.
package net.minecraftforge.fml.util;

public final class ObfuscationReflectionHelper {
    private ObfuscationReflectionHelper() {}

    @SuppressWarnings("unchecked")
    public static <T, E> T getPrivateValue(Class<? super E> cls, E instance, String fieldName) {
        try {
            // Uses the name as given; Forge first remaps it.
            var f = cls.getDeclaredField(fieldName);
            f.setAccessible(true);
            return (T) f.get(instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to access field " + fieldName + " on " + cls.getName(), e);
        }
    }
}
