package lanritra.itachivssasukelwp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
