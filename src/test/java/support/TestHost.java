/*
 * meta boots the host console from the properties and seed files under stubs, rethrowing an
 * IOException as unchecked, and then returns a new Meta; it boots on every call.
 */
package support;

import com.lanrilor.snest.engine.container.Meta;
import stubs.host.Console;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;

/** The snest host stand-in, booted once with the example settings and seed of stubs/. */
public final class TestHost {

    private TestHost() {
    }

    public static Meta meta() {
        try {
            Console.boot(Paths.get("stubs/console.properties"), Paths.get("stubs/seed.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Meta();
    }
}
