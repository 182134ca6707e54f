package util;

/**
 * Creates objects from class names chosen at run time.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static Object createInstance(String className) {
        try {
            // The class needs a no-argument constructor callable from here. Any failure is
            // rethrown unchecked, naming the class.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create " + className, e);
        }
    }
}
