package app.download;

/**
 * One rule of a reflection access policy (see AccessPolicy.decide): for a class, allow reflective
 * access, forbid it, or leave the decision to the next rule.
 */
public interface AccessRule {
    enum Decision {
        ALLOW,
        INDECISIVE,
        BLOCK_INACCESSIBLE,
        BLOCK_ALL
    }

    Decision check(Class<?> rawClass);
}
