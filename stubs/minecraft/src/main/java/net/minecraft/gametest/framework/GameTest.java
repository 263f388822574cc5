// Stand-in for Minecraft 1.20.1's @GameTest: a test method, its template, batch and timeout.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    int m_177042_() default 100; // timeoutTicks

    String m_177043_() default "defaultBatch"; // batch

    String m_177046_() default ""; // template

    boolean m_177045_() default true; // required
}
