package app.download;

/** The text of a lambda: the function interface it implements, with its type arguments. */
public final class LambdaRenderer {
    private LambdaRenderer() {
    }

    public static String renderLambdaToString(Object lambda) {
        java.lang.reflect.Type[] interfaces = lambda.getClass().getGenericInterfaces();
        String result = interfaces.length > 0 ? interfaces[0].toString() : lambda.getClass().getName();
        String prefix = "interface ";
        if (result.startsWith(prefix)) {
            result = result.substring(prefix.length());
        }
        String own = LambdaRenderer.class.getPackage().getName() + ".";
        return result.startsWith(own) ? result.substring(own.length()) : result;
    }
}
