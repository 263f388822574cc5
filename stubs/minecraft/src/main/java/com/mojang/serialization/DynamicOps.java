// Stand-in for DataFixerUpper's DynamicOps: only the conversion between tree formats that the mod calls.
// Each format maps its trees to plain Java values (maps, lists, strings, numbers, booleans) and back.
package com.mojang.serialization;

public interface DynamicOps<T> {
    /** This format's tree as plain Java values. */
    Object toPlain(T input);

    /** Plain Java values as this format's tree. */
    T fromPlain(Object plain);

    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        return outOps.fromPlain(toPlain(input));
    }
}
