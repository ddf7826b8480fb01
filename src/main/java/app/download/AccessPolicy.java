/*
 * Decides whether a class may be used by asking a list of rules in order, and checks whether a
 * reflected member is accessible. decide returns the first decision that is not INDECISIVE. It
 * falls back to ALLOW when the list is empty or every rule is indecisive. canAccess delegates to
 * one checker chosen once, in a static initializer. That checker calls AccessibleObject.canAccess
 * reflectively when AndroidVersions reports support and the method exists; otherwise it always
 * returns true.
 */
package app.download;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.util.List;

public class AccessPolicy {

    public static AccessRule.Decision decide(List<AccessRule> policy, Class<?> clazz) {
        for (AccessRule constraint : policy) {
            AccessRule.Decision decision = constraint.check(clazz);
            // The first deciding rule wins, so rule order sets priority and later rules are not
            // consulted.
            if (decision != AccessRule.Decision.INDECISIVE) {
                return decision;
            }
        }
        return AccessRule.Decision.ALLOW;
    }

    public static boolean canAccess(AccessibleObject field, Object instance) {
        return CanAccessChecker.INSTANCE.canAccess(field, instance);
    }

    public abstract static class CanAccessChecker {
        public static final CanAccessChecker INSTANCE;

        static {
            Method canAccessMethod;
            CanAccessChecker instance = null;
            if (AndroidVersions.supportsCanAccess()) {
                try {
                    canAccessMethod = AccessibleObject.class.getDeclaredMethod("canAccess", Object.class);
                    instance = new CanAccessChecker() {
                        @Override
                        public boolean canAccess(AccessibleObject field, Object instance) {
                            try {
                                // Invoke failures, including exceptions thrown inside canAccess,
                                // surface as RuntimeException.
                                return (boolean) canAccessMethod.invoke(field, instance);
                            } catch (Exception e) {
                                throw new RuntimeException("Failed invoking canAccess", e);
                            }
                        }
                    };
                } catch (NoSuchMethodException e) {
                    // Reflective introspection via the new API not supported.
                }
            }

            if (instance == null) {
                // Without canAccess, access is assumed to be allowed.
                instance = new CanAccessChecker() {
                    @Override
                    public boolean canAccess(AccessibleObject field, Object instance) {
                        return true;
                    }
                };
            }

            // Both paths leave instance set, so INSTANCE is never null.
            INSTANCE = instance;
        }

        public abstract boolean canAccess(AccessibleObject field, Object instance);
    }
}
