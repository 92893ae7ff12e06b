package inet.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up localized messages in the <code>inet.i18n.LanguageResources</code>
 * bundle. A key that cannot be resolved comes back wrapped in <code>$</code>.
 */
public class Msg {

  /**
   * Returns null when the bundle cannot be loaded; callers rely on the Throwable catch to turn the
   * resulting NullPointerException into the $key$ fallback.
   */
  private static ResourceBundle getResourceBundle() {
    ResourceBundle resourceBundle = null;
    try {
      resourceBundle = ResourceBundle.getBundle("inet.i18n.LanguageResources"
          );
    }
    catch (MissingResourceException ex) {}
    return resourceBundle;
  }

  public static String getMsg(String key) {
    try {
      return getResourceBundle().getString(key);
    }
    catch (Throwable e) {
      return "$" + key + "$";
    }
  }

  public static String getMsg(String key, Object... arguments) {
    String message;
    try {
      message = getResourceBundle().getString(key);
    }
    catch (Throwable e) {
      // No message found: show the key together with its arguments instead
      StringBuffer pattern = new StringBuffer();
      pattern.append(key);
      pattern.append('(');
      // For key "a" with two arguments this builds "a({0},{1})".
      for (int i = 0; i < arguments.length; i++) {
        if (i > 0) {
          pattern.append(',');
        }
        pattern.append('{');
        pattern.append(i);
        pattern.append('}');
      }
      pattern.append(')');
      return "$" + MessageFormat.format(pattern.toString(), arguments) +
          "$";
    }

    // Any failure to format the message drops to the catch below.
    try {
      return MessageFormat.format(message, arguments);
    }
    catch (Throwable e) {
      StringBuffer s = new StringBuffer();
      s.append('$');
      s.append(e.toString());
      s.append('_');
      s.append(key);
      s.append('(');
      for (int i = 0; i < arguments.length; i++) {
        if (i > 0) {
          s.append(',');
        }
        s.append(arguments[i]);
      }
      s.append(')');
      s.append('$');
      return s.toString();
    }
  }

  /**
   * Chosen over the varargs form for a single argument, so an Object[] passed here is treated as
   * one argument rather than spread.
   */
  public static String getMsg(String key, Object arg1) {
    return getMsg(key, new Object[] {arg1});
  }

}
