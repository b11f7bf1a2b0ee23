package kd.bos.logging;

// Stand-in for the host platform (not its real code): the platform's logger.
public interface Log {
    void info(String message);

    void warn(String message);

    void error(String message, Throwable e);
}
