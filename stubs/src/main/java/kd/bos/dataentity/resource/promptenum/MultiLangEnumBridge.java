/*
 * Stand-in for the platform's lazily localised text: returns the given text.
 */
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String text;

    public MultiLangEnumBridge(String text, String resKey, String projectKey) {
        this.text = text;
    }

    public String getDescription() {
        return text;
    }
}
