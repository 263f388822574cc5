// Stand-in for BSP-Core's storage api: the MySQL driver its full jar carries, relocated under
// com.tortavik.bsp_core.shaded.mysql.
package com.tortavik.bsp_core.api;

import java.sql.Driver;
import java.util.Optional;

public final class BspStorage {
    private static final String DRIVER = "com.tortavik.bsp_core.shaded.mysql.cj.jdbc.Driver";

    private BspStorage() {}

    public static Optional<Driver> jdbcDriver() {
        try {
            return Optional.of((Driver) Class.forName(DRIVER).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | LinkageError e) {
            return Optional.empty();
        }
    }

    public static Optional<String> jdbcUrlPrefix() {
        return jdbcDriver().map(d -> "jdbc:mysql://");
    }
}
