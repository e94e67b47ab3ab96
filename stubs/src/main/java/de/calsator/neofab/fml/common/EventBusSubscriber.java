// Stand-in for the mod loader (see README: stubs/): a class whose static @SubscribeEvent methods the
// host registers: mod-bus events (IModBusEvent) on the mod's bus, the rest on NeoForge.EVENT_BUS.
package de.calsator.neofab.fml.common;

import de.calsator.neofab.api.distmarker.Dist;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
