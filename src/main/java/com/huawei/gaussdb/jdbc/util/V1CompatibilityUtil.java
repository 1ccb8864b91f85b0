package com.huawei.gaussdb.jdbc.util;

public class V1CompatibilityUtil {
    /**
     * For compatibility with V1, determines whether revalidating the query will succeed instead
     * of raising an error.
     *
     * @param pe The error to check
     * @return True if the error might go away with a re-parse (Only in V1 compatibility)
     */
    public static boolean willHealViaReparse(PSQLException pe) {
        ServerErrorMessage message = pe.getServerErrorMessage();
        // Errors that carry no server message never qualify for reparse.
        if (message == null) {
            return false;
        }
        String routine = message.getRoutine();

        // Matched by the routine name reported with the error.
        if ("RevalidateCachedQuery".equals(routine)
            || "RevalidateCachedPlan".equals(routine)) {
            return true;
        }

        // Fallback on the message text, compared ignoring case and surrounding whitespace.
        if ("cached plan must not change result type".equalsIgnoreCase(message.getMessage().trim())) {
            return true;
        }
        return false;
    }
}
