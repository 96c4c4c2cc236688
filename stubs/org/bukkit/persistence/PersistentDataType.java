/* Stand-in for the Bukkit/Paper API type org.bukkit.persistence.PersistentDataType (no registry serves it). */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    /**
     * Only BYTE, INTEGER and STRING exist here; Bukkit also defines LONG, DOUBLE, BOOLEAN, arrays
     * and more.
     */
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    Class<P> getPrimitiveType();
    Class<C> getComplexType();
    P toPrimitive(C complex);
    C fromPrimitive(P primitive);

    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> primitiveType;
        PrimitivePersistentDataType(Class<P> primitiveType) { this.primitiveType = primitiveType; }
        @Override public Class<P> getPrimitiveType() { return primitiveType; }
        @Override public Class<P> getComplexType() { return primitiveType; }
        @Override public P toPrimitive(P complex) { return complex; }
        @Override public P fromPrimitive(P primitive) { return primitive; }
    }
}
