package kd.bos.servicehelper;

// Stand-in for the host platform (not its real code): new keys, above every stored one.
public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DataStore.newId();
    }

    public static String genStringId() {
        return String.valueOf(DataStore.newId());
    }
}
