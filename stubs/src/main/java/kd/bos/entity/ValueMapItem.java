/*
 * Stand-in for the platform's combo option: a stored value and its display name.
 */
package kd.bos.entity;

public class ValueMapItem {
    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, String name) {
        this.value = value;
        this.name = new LocaleString(name);
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }

    /** The display name in the current language. */
    public static class LocaleString {
        private final String text;

        LocaleString(String text) {
            this.text = text;
        }

        public String getLocaleValue() {
            return text;
        }
    }
}
