package jp.co.dradania.exilimconnectnext.app;

/**
 * Flavour of the application, decided from its package name.
 */
public enum AppType {
    NORMAL,
    GOLF,
    BIZ;

    private static final String GOLF_KEYWORD = "golf";
    private static final String BIZ_KEYWORD = "biz";

    /**
     * Returns GOLF when the package name contains "golf", BIZ when it contains "biz", and NORMAL
     * otherwise (also for null).
     */
    public static AppType fromString(String packageName) {
        if (packageName == null) {
            return NORMAL;
        }
        String name = packageName.toLowerCase(java.util.Locale.US);
        if (name.contains(GOLF_KEYWORD)) {
            return GOLF;
        }
        if (name.contains(BIZ_KEYWORD)) {
            return BIZ;
        }
        return NORMAL;
    }
}
