package weather.settings;

/**
 * A weather provider option.
 */
public final class ProviderOption {

    public String primaryText = "";

    public String secondaryText = "";

    /**
     * Unlike the two strings, this starts as null rather than empty.
     */
    public CharSequence spannedText;
}
