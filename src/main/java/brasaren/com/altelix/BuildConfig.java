package brasaren.com.altelix;

public final class BuildConfig {
    // a value other than 0 makes the splash show the app's version
    public static final int ALTELIX_VERSION = 1;
}
