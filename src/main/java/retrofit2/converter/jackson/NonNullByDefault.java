/*
 * Empty marker interface declaring method parameters non-null by default.
 */
package retrofit2.converter.jackson;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface NonNullByDefault {
}
