// Stand-in for the hosting platform's security context: work run as admin passes the read checks.
package com.torneno.security.auth;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.concurrent.Callable;

public final class SpringSecurityContextHelper {
    private static final ThreadLocal<Boolean> ADMIN = ThreadLocal.withInitial(() -> false);

    private SpringSecurityContextHelper() {}

    public static boolean isAdmin() {
        return ADMIN.get();
    }

    /** Runs the work with admin rights; a checked failure comes back unchecked. */
    public static <T> T runAsAdmin(Callable<T> work) {
        boolean wasAdmin = ADMIN.get();
        ADMIN.set(true);
        try {
            return work.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AppianRuntimeException(e, ErrorCode.GENERIC_RUNTIME_ERROR, e.getMessage());
        } finally {
            ADMIN.set(wasAdmin);
        }
    }
}
