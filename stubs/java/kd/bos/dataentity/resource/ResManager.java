package kd.bos.dataentity.resource;

// Stand-in for the host platform (not its real code): resource texts; the text given is the text used.
public class ResManager {
    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
