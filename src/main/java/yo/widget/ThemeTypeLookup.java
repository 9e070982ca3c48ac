package yo.widget;

/**
 * Maps a numeric theme code to its WidgetSettings.Theme value.
 */
public final class ThemeTypeLookup {
  /**
   * Looks up a value of the enumeration given the code and returns the reference to the 
   * found value.
   * @param value code value
   * @return enumeration value
   * @throws Error when no value can be found
   */
  private static final yo.widget.WidgetSettings.Theme findByValue(int value) {
    WidgetSettings.Theme result = null;
    // Linear scan; the first value with a matching code wins.
    for (WidgetSettings.Theme item: WidgetSettings.Theme.values())
    {
      if(item.getCode() == value)
      {
        result = item;
        break;
      }
    }
    if(result == null)
    {
      // An unknown code raises Error rather than an exception, so ordinary catch blocks for
      // Exception do not catch it.
      throw new Error("Unknown value " + value);
    }
    return result;
  }

  public static final yo.widget.WidgetSettings.Theme fromValue(int code) {
    return findByValue(code);
  }
}
