package io.drarivan.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Closing resources where a failure to close must not hide the real outcome. */
public final class Closeables {

    private static final Logger LOG = LoggerFactory.getLogger(Closeables.class);

    private Closeables() {
    }

    /** Closes each resource in order, skipping nulls; a failure is logged and swallowed. */
    public static void closeQuietly(AutoCloseable... resources) {
        for (AutoCloseable resource : resources) {
            if (resource == null) {
                continue;
            }
            try {
                resource.close();
            } catch (Exception e) {
                LOG.debug("Ignoring failure closing {}", resource, e);
            }
        }
    }
}
