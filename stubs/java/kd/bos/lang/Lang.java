package kd.bos.lang;

// Stand-in for the host platform (not its real code): the current language, always Simplified Chinese.
public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
