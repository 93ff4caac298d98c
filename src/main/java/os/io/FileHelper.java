package os.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.EnumSet;
import java.util.Properties;

public class FileHelper
{
    private static final String CMD_PROP = "os.home";
    private static final String ENV_PROP = "OS_HOME";

    private static File baseDir;

    /**
     *
     * @return base path
     */
    public static File getBasePath()
    {
        // The first successful lookup is cached for the life of the class; later changes to the
        // property or environment are not seen. The field is not synchronized, so concurrent first
        // calls may each resolve it.
        if (baseDir != null)
            return baseDir;

        // Lookup order is the system property, then the environment variable, then the current
        // working directory.
        String dir = System.getProperty(CMD_PROP);
        if (dir == null)
            dir = System.getenv(ENV_PROP);
        if (dir == null)
            dir = ".";

        File base = new File(dir);
        // Only a directory is cached, so a second call checks again.
        if (!base.exists() || !base.isDirectory())
            throw new IllegalStateException("base directory is not a directory");

        return baseDir = base;
    }

    /**
     *
     * @param subPath
     * @param filename
     * @return
     */
    public static File prependBasePath(String subPath, String filename)
    {
        // The sub path and file name are joined with the platform separator and resolved against
        // the base directory, e.g. "conf" and "a.properties" give base/conf/a.properties.
        String path = subPath + File.separator + filename;
        return new File(getBasePath(), path);
    }

    /**
     *
     * @param filename
     * @return
     */
    public static File prependBasePath(String filename)
    {
        return new File(getBasePath(), filename);
    }

    /**
     *
     * @param file
     * @throws IOException
     */
    public static void readProperties(Properties props, File file)
            throws IOException
    {
        FileInputStream stream = null;

        try
        {
            // A missing or unreadable file leaves props unchanged and raises no error.
            if (file.exists() && file.canRead()) {
                stream = new FileInputStream(file);
                props.load(stream);
            }
        }

        finally {
            // Errors from close are swallowed so they never replace an exception thrown by load.
            try {
                if (stream != null)
                    stream.close();
            } catch (Throwable throwable) {
            }
        }
    }
    
    public static void copy(File from, File to)
            throws IOException
    {
        Path source = from.toPath();
        Path target = to.toPath();
        // Copying into an existing directory places the source under its own name there, as cp
        // does.
        if (Files.isDirectory(target)) {
            target = target.resolve(source.getFileName());
        }
        // Symbolic links are followed, so linked content is copied rather than the link itself.
        EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
        TreeCopier tc = new TreeCopier(source, target);
        Files.walkFileTree(source, opts, Integer.MAX_VALUE, tc);
    }
    
    private static void copyFile(Path source, Path target, boolean preserve)
            throws IOException
    {
        // REPLACE_EXISTING makes repeated copies overwrite earlier targets instead of failing.
        CopyOption[] options = (preserve) ?
                new CopyOption[] { StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING } :
                new CopyOption[] { StandardCopyOption.REPLACE_EXISTING };
        Files.copy(source, target, options);
    }
    
    /**
     * Copies a tree during a walk; each visited path is mapped under target by its path relative
     * to source.
     */
    private static class TreeCopier implements FileVisitor<Path>
    {
        private final Path source;
        private final Path target;
        private final boolean preserve;

        TreeCopier(Path source, Path target) {
            this(source, target, true);
        }

        TreeCopier(Path source, Path target, boolean preserve) {
            this.source = source;
            this.target = target;
            this.preserve = preserve;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                throws IOException
        {
            CopyOption[] options = (preserve) ?
                new CopyOption[] { StandardCopyOption.COPY_ATTRIBUTES } : new CopyOption[0];
            // A directory that already exists at the target is reused, and one that cannot be
            // created fails the copy.
            Path newdir = target.resolve(source.relativize(dir));
            try {
                Files.copy(dir, newdir, options);
            } catch (FileAlreadyExistsException x) {
                // ignore
            } catch (IOException x) {
                throw x;
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                throws IOException
        {
            try {
                copyFile(file, target.resolve(source.relativize(file)), preserve);
                } catch (IOException e) {
                // A single failed file copy stops the whole walk, and copy throws its exception.
                throw e;
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc)
        {
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc)
                throws IOException
        {
            // A file that cannot be visited fails the copy.
            throw exc;
        }
    }

    /**
     * Rename on the same partition, copy and delete otherwise
     * @param from
     * @param to
     * @throws java.io.IOException 
     */
    public static void move(File from, File to)
            throws IOException
    {
        // When the paths are judged to be on different partitions the source is copied and then
        // deleted.
        if (onSamePartition(from, to))
        {
            if (!from.renameTo(to)) {
                throw new IllegalStateException("move file failed - "+from+" to "+to);
            }
        }
        else {
            copy(from, to);
            delete(from);
        }
    }

    /**
     *
     * @param file the file to be read and "digested"
     * @return the MD5 checksum
     * @throws IOException
     */
    public static byte[] checksum(File file)
            throws IOException
    {
        MessageDigest md;

        try {
            // A missing MD5 provider is reported as an IOException so callers handle a single
            // exception type.
            md = MessageDigest.getInstance("MD5");

        } catch (Throwable t) {
            throw new IOException(t.getLocalizedMessage());
        }

        try (InputStream is = new BufferedInputStream(new DigestInputStream(new FileInputStream(file), md))) {
            // Every byte is read only to push it through the digest stream; the bytes themselves
            // are discarded.
            while (is.read() != -1) {
                // ignore
            }
        }

        return md.digest();
    }

    /**
     *
     * @param path1
     * @param path2
     * @return true if files are on the same partition
     * @throws IOException
     */
    public static boolean onSamePartition(File path1, File path2)
            throws IOException
    {
        /*
         * Unix only
         */
        if (java.io.File.separatorChar == '/')
        {
            // Partitions are judged by the file store of each path, or of its directory while the
            // path does not exist yet, e.g. the target of a move.
            File f1 = path1.getCanonicalFile(), f2 = path2.getCanonicalFile();
            Path p1 = (f1.exists() ? f1 : f1.getParentFile()).toPath();
            Path p2 = (f2.exists() ? f2 : f2.getParentFile()).toPath();
            return Files.getFileStore(p1).equals(Files.getFileStore(p2));
        }

        throw new UnsupportedOperationException("not supported on this platform");
    }

    /**
     *
     * @param file
     * @return
     * @throws java.io.IOException
     */
    public static byte[] readContent(File file)
            throws IOException
    {
        // The file length is cast to int, so the buffer is sized from the length at the time of
        // the call.
        int length = (int)file.length();
        byte buffer[] = new byte[length];

        try (FileInputStream reader = new FileInputStream(file))
        {
            boolean reading = true;
            int offset = 0;
            int nbytes = 0;
            // Reads repeat until the remaining length is filled or end of stream, since one read
            // may return fewer bytes.
            for (; reading; length -= nbytes, offset += nbytes)
            {
                int n = reader.read(buffer, offset, length);
                nbytes = n;
                if (n == length || n < 0)
                    reading = false;
            }
        }

        return buffer;
    }

    /**
     *
     * @param file
     * @param buffer
     * @throws java.io.IOException
     */
    public static void writeContent(File file, byte[] buffer)
            throws IOException
    {
        // Content is written to a sibling file ending in "~" first, then moved over the target, so
        // a failed write leaves the old file intact.
        File newFile = new File(file + "~");
        try (FileOutputStream out = new FileOutputStream(newFile)) {
            out.write(buffer);
        }
        FileHelper.move(newFile, file);
    }

    /**
     * Create a file if it doesn't already exist, update the timestamp if it already
     * does.
     * @param file
     */
    public static void touch(File file)
    {
        touch(file, (new Date()).getTime());
    }

    public static synchronized void touch(File file, long ts) {
        try {
            // createNewFile returns false for an existing file, which is the case where only the
            // timestamp changes.
            file.createNewFile();
            if (file.exists() && file.canWrite()) {
                if (!file.setLastModified(ts)) {
                    throw new IllegalStateException(file+": touch failed, "+ts+" "+new Date(ts));
                }
            }
        } catch (Exception e) {
            // Every failure, including IOException, is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Delete file or directory
     * @param file
     * @throws IOException
     */
    public static void delete(File file)
            throws IOException
    {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            // Children are removed before the directory, since a non-empty directory cannot be
            // deleted; a link to a directory is removed, not followed.
            for (File f : file.listFiles()) {
                delete(f);
            }
        }

        // The result of delete is ignored, so a failure is not reported.
        file.delete();
    }

    /**
     *
     * @param file
     * @param nRolls
     */
    public static File rollFile(File file, int nRolls)
            throws IOException
    {
        // Rolls are numbered before the extension, e.g. with 3 rolls log.txt becomes log1.txt,
        // log1 becomes log2, log2 becomes log3, and the old log3 is deleted.
        if (nRolls < 1)
            return file;

        File from = calculateRollFilename(file, nRolls);
        if (from.exists())
            delete(from);

        // Shifting runs from the highest number down so no roll overwrites one not yet moved.
        for (int i=nRolls-1; i>0; i--)
        {
            from = calculateRollFilename(file, i);
            File to = calculateRollFilename(file, i+1);
            if (from.exists())
                move(from, to);
        }

        // After the loop from holds the roll numbered 1, which receives the current file.
        if (file.exists())
            move(file, from);

        return file;
    }

    /**
     *
     * @param file
     * @param nRolls
     * @throws IOException
     */
    public static void unrollFile(File file, int nRolls)
            throws IOException
    {
        // Reverses rollFile: roll 1 becomes the file and each higher roll moves down one, stopping
        // at the first gap.
        if (nRolls < 1)
            return;
        
        // Refusing an existing file prevents roll 1 from overwriting current content.
        if (file.exists())
            throw new IOException(file+": exists, cannot be unrolled");

        File from = calculateRollFilename(file, 1);
        if (from.exists())
        {
            move(from, file);
            File to = from;
            
            for (int i=2; i<=nRolls; i++)
            {
                from = calculateRollFilename(file, i);
                if (!from.exists())
                    return;
                
                move(from, to);
                to = from;
            }
        }
    }

    /**
     *
     * @param file
     * @param number
     * @return
     */
    private static File calculateRollFilename(File file, int number)
    {
        String filename = file.toString();
        int index = filename.lastIndexOf('.');
        
        // Only a dot within the file's own name counts, and not one at its start, so ".log" gets
        // the number appended.
        if (index > filename.length() - file.getName().length()) {
            filename = filename.substring(0, index) + number + filename.substring(index);
        }
        else
            filename += number;

        return new File(filename);
    }

    private final static int READ_BUFFER_SIZE = 2048;
    public final static int MAX_RETRIES = 42;

    /**
     *
     * @param target destination file or directory
     * @param url
     * @throws Exception
     */
    public static void wget(File target, URL url)
            throws Exception
    {
        File targetFile;
        if (target.isDirectory()) {
            targetFile = new File(target, new File(url.getPath()).getName());
        } else {
            targetFile = target;
        }
        URLConnection con = url.openConnection();
        int contentLength = con.getContentLength();
        // A length of -1 means the server did not send one; reading then continues until end of
        // stream or the retry limit.
        if (contentLength < 0) // -1 not known
            contentLength = Integer.MAX_VALUE;
        try (InputStream input = url.openStream()) {
            try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                int totalRead = 0;
                int nread;
                int nretries = 0;
                while (true) {
                    nread = input.read(buffer);
                    totalRead += nread;
                    if (nread > 0) {
                        fos.write(buffer, 0, nread);
                        fos.flush();
                        nretries = 0;
                    }
                    // Hitting end of stream makes nread -1, which is added to totalRead before
                    // this check.
                    if (totalRead >= contentLength) {
                        break;
                    }
                    // Each empty read counts as a retry; any successful read resets the counter,
                    // and after MAX_RETRIES empty reads in a row the download stops, failing when
                    // the announced length was not received.
                    if (nread < READ_BUFFER_SIZE) {
                        if (nretries < MAX_RETRIES) {
                            if (nread < 1) {
                                Thread.yield();
                                nretries++;
                            }
                        } else if (contentLength < Integer.MAX_VALUE) {
                            throw new IOException(url+": connection ended before "+contentLength+" bytes");
                        } else {
                            break;
                        }
                    }
                }
            }
        }
    }
}
