/* Stand-in for the host platform's LogFactory: hands out log4j 1.x backed logs. */
package kd.bos.logging;

import org.apache.log4j.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        Logger l = Logger.getLogger(name);
        return new Log() {
            private String fmt(String f, Object... a) {
                StringBuilder sb = new StringBuilder();
                int i = 0, p = 0, q;
                while ((q = f.indexOf("{}", p)) >= 0 && i < a.length) {
                    sb.append(f, p, q).append(a[i++]);
                    p = q + 2;
                }
                return sb.append(f.substring(p)).toString();
            }
            public void info(String m) { l.info(m); }
            public void info(String f, Object... a) { l.info(fmt(f, a)); }
            public void warn(String m) { l.warn(m); }
            public void warn(String f, Object... a) { l.warn(fmt(f, a)); }
            public void error(String m) { l.error(m); }
            public void error(String m, Throwable t) { l.error(m, t); }
            public void error(Throwable t) { l.error(t.getMessage(), t); }
            public void error(String f, Object... a) {
                Throwable t = a.length > 0 && a[a.length - 1] instanceof Throwable ? (Throwable) a[a.length - 1] : null;
                l.error(fmt(f, a), t);
            }
            public void debug(String m) { l.debug(m); }
            public boolean isInfoEnabled() { return l.isInfoEnabled(); }
        };
    }
}
