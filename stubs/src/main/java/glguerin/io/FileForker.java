// Stand-in for the Mac file-fork library's factory: it records which platform implementation was
// asked for. Resource forks are not kept on this platform, so decoding writes data forks only.
package glguerin.io;

public abstract class FileForker {
    static String factory = null;

    public static void SetFactory(String className) {
        factory = className;
    }

    public static String GetFactory() {
        return factory;
    }
}
