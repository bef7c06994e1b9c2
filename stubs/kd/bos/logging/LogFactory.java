// Stand-in for the host platform (not the real one): loggers writing to stderr, silent unless -Dkd.log=true.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                write("INFO", name, message, null);
            }

            @Override
            public void info(String format, Object... args) {
                String message = format;
                for (Object arg : args) {
                    int at = message.indexOf("{}");
                    if (at < 0) {
                        break;
                    }
                    message = message.substring(0, at) + arg + message.substring(at + 2);
                }
                write("INFO", name, message, null);
            }

            @Override
            public void error(String message) {
                write("ERROR", name, message, null);
            }

            @Override
            public void error(String message, Throwable t) {
                write("ERROR", name, message, t);
            }
        };
    }

    private static void write(String level, String name, String message, Throwable t) {
        if (Boolean.getBoolean("kd.log")) {
            System.err.println(level + " " + name + " " + message);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }
}
