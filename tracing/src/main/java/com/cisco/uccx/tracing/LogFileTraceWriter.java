package com.cisco.uccx.tracing;

import com.cisco.services.tracing.BaseTraceWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPOutputStream;

/**
 * Class representing a trace writer that manages multiple log files for storing output.
 * <p>
 * Storage for the index information happens in a file called fileNameBase.index in the same
 * directory where the file rotation happens.
 */
public final class LogFileTraceWriter extends BaseTraceWriter
{
    public static final int ROLLOVER_THRESHOLD = 1024; // Size of largest message we'll be tracing.
    public static final int MIN_FILES = 2; // Minimum number of files to rotate.
    public static final int MIN_FILE_SIZE = 10240; // Minimum file size in bytes.

    public static final char DIR_BASE_NAME_NUM_SEPERATOR = '_'; // Seperator between dir number and base name.

    /** Default base if null/blank base name is passed in. */
    public static final String DEFAULT_FILE_NAME_BASE = "trace";

    /** Default extension if null/blank base name is passed in. */
    public static final String DEFAULT_FILE_NAME_EXTENSION = "log";

    /** The suffix used for gzip compressed files */
    public static final String COMPRESSION_SUFFIX = ".gz";

    private static final int MESSAGE_PREFIX_SIZE = 10; // Bytes reserved for the prefix + ": ";
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    private ExecutorService pool; // for the old log compressor threads.

    private final String destination; // The path where files are being written to.
    private final int maxFiles; // The max number of files of the rotating set.
    private final int maxFileSize; // The maximum file size.
    private boolean compress = true;

    private final int thresholdFileSize; // Our threshold at which we move to the next file.
    private final int numSuffixDigits; // How many digits are used in the file indexing

    private int curFileNum = 0; // The current file in the rotation.
    private FileOutputStream curFile = null; // The current output file.
    private PrintWriter curWriter = null; // The writer for the current output file.
    private String curFileName = null; // The current file name.
    private int curFileSize = 0; // The current size of the current file.

    private String fileNamePrefix; // Is the directory appended with the fileNameBase
    private String fileNameSuffix; // Is the file extention.

    private Properties indexProperty; // To store the index information.

    /**
     * Constructor for the log file trace writer.  The parameters are documented on the master constructor.
     * @param fileNameBase
     * @param fileNameExtension
     * @param maxFiles
     * @param maxFileSize
     * @param compress
     * @throws IOException
     */
    public LogFileTraceWriter(String fileNameBase, String fileNameExtension, int maxFiles, int maxFileSize, boolean compress) throws IOException
    {
        // Delegate to our more complete constructor
        this(".", null, fileNameBase, fileNameExtension, maxFiles, maxFileSize, 7, true, compress);
    }

    /**
     * Constructor for the log file trace writer.  The parameters are documented on the master constructor.
     * @param fileNameBase
     * @param fileNameExtension
     * @param maxFiles
     * @param maxFileSize
     */
    public LogFileTraceWriter(String fileNameBase, String fileNameExtension, int maxFiles, int maxFileSize) throws IOException
    {
        // Delegate to our more complete constructor
        this(".", null, fileNameBase, fileNameExtension, maxFiles, maxFileSize, 7, true, true);
    }

    /**
     * Constructor for the log file trace writter.  The parameters are documented on the master constructor.
     * @param path
     * @param dirNameBase
     * @param fileNameBase
     * @param fileNameExtension
     * @param maxFiles
     * @param maxFileSize
     * @param useSameDir
     * @throws IOException
     */
    public LogFileTraceWriter(String path, String dirNameBase, String fileNameBase, String fileNameExtension,
                              int maxFiles, int maxFileSize, boolean useSameDir, boolean compress) throws IOException
    {
        this(path, dirNameBase, fileNameBase, fileNameExtension, maxFiles,
                maxFileSize, 7, useSameDir, compress);
    }

    /**
     * Constructor for the log file trace writter.  The parameters are documented on the master constructor
     * This constructor provides compression by default.
     * @param path
     * @param dirNameBase
     * @param fileNameBase
     * @param fileNameExtension
     * @param maxFiles
     * @param maxFileSize
     * @param useSameDir
     * @throws IOException
     */
    public LogFileTraceWriter(String path, String dirNameBase, String fileNameBase, String fileNameExtension,
                              int maxFiles, int maxFileSize, boolean useSameDir) throws IOException
    {
        this(path, dirNameBase, fileNameBase, fileNameExtension, maxFiles,
                maxFileSize, 7, useSameDir, true);
    }

    /**
     * Constructor for this trace writer.  Takes the following arguments:
     *   <ul compact>
     *     <li><tt>path</tt></li> The path to to where the directory will be created.
     *     <li><tt>dirNameBase</tt></li> The base of directory name, append with "_" and integer.
     *                                   i.e. base + "_" + 1, base + "_" + 2, ....
     *     <li><tt>fileNameBase</tt></li> The base name for files written by this writer.
     *     <li><tt>fileNameExtension</tt></li> The extension of the files to write. If this arg begins with '.' it is used, otherwise a '.' is prepended.
     *     <li><tt>maxFiles</tt></li> The number of files to rotate (& write to).
     *     <li><tt>maxFileSize</tt></li> The maximum size in bytes of a file in the rotation.
     *     <li><tt>useSameDir</tt></li> when true the dirNameBase is used as is, without a numeric suffix.
     *     <li><tt>compress</tt></li> when true, it compresses the log files
     *   </ul>
     *
     * @param fileNameBase
     * @param fileNameExtension
     * @param maxFiles
     * @param maxFileSize
     * @throws IOException
     */
    public LogFileTraceWriter(String path, String dirNameBase, String fileNameBase, String fileNameExtension,
            int maxFiles, int maxFileSize, int maxTraceLevel, boolean useSameDir, boolean compress) throws IOException
    {
        super(maxTraceLevel, "com.cisco.tracing.LogFileTraceWriter", "TraceWriter to trace to a rotating log file");

        // Fiddle up the filename base if none provided.
        if (isBlankOrNull(fileNameBase))
            fileNameBase = DEFAULT_FILE_NAME_BASE;
        if (isBlankOrNull(fileNameExtension))
            fileNameExtension = DEFAULT_FILE_NAME_EXTENSION;
        if (fileNameExtension.charAt(0) != '.')
            fileNameExtension = '.' + fileNameExtension;

        // Take the greater of the minimum and provided sizes.
        this.maxFiles = maxFiles > MIN_FILES ? maxFiles : MIN_FILES;
        this.maxFileSize = maxFileSize > MIN_FILE_SIZE ? maxFileSize : MIN_FILE_SIZE;
        this.compress = compress;

        // Find our path to write files to.
        path = createPath(path) ? path : ".";

        //Get the subdirectory to write the files to
        this.destination = createDestination(path, dirNameBase, useSameDir);

        // Our threshold size is 1024 bytes less than max for safety.
        this.thresholdFileSize = this.maxFileSize - ROLLOVER_THRESHOLD;

        // Figure out how many digits we need in the file name for a suffix.
        this.numSuffixDigits = Integer.toString(maxFiles).length();
        //directory + fileNameBase
        this.fileNamePrefix = this.destination + FILE_SEPARATOR + fileNameBase;
        this.fileNameSuffix = fileNameExtension;
        //Find the index file to store last position, store in the same
        //directory where the files are being rotated.
        this.indexProperty = new Properties();
        FileInputStream fileInput = null;
        try
        {
            fileInput = new FileInputStream(fileNamePrefix + ".index");
            indexProperty.load(fileInput);
        }
        catch ( FileNotFoundException e )
        {
        }
        catch (Exception ex )
        {
            System.err.println("LogFileTraceWriter:: Error while reading the index file " + ex.getMessage());
        }
        finally
        {
            if (fileInput != null)
                try { fileInput.close(); } catch (IOException e) {}
        }

        // The compressors run in their own low prio thread.
        if (compress)
            pool  = Executors.newSingleThreadExecutor(new MinPriorityThreadFactory());

        // Set up for tracing.
        this.rotate();
    }

    /**
     * Constructor for this trace writer.  Takes the following arguments:
     *   <ul compact>
     *     <li><tt>path</tt></li> The path to to where the directory will be created.
     *     <li><tt>dirNameBase</tt></li> The base of directory name, append with "_" and integer.
     *                                   i.e. base + "_" + 1, base + "_" + 2, ....
     *     <li><tt>fileNameBase</tt></li> The base name for files written by this writer.
     *     <li><tt>fileNameExtension</tt></li> The extension of the files to write. If this arg begins with '.' it is used, otherwise a '.' is prepended.
     *     <li><tt>maxFiles</tt></li> The number of files to rotate (& write to).
     *     <li><tt>maxFileSize</tt></li> The maximum size in bytes of a file in the rotation.
     *     <li><tt>maxTraceLevel</tt></li> The maximum trace level this writer will handle.
     *     <li><tt>useSameDir</tt></li> when true the dirNameBase is used as is, without a numeric suffix.
     *   </ul>
     *
     * @param fileNameBase
     * @param fileNameExtension
     * @param maxFiles
     * @param maxFileSize
     * @param maxTraceLevel
     * @throws IOException
     */
    public LogFileTraceWriter(String path, String dirNameBase, String fileNameBase, String fileNameExtension,
                              int maxFiles, int maxFileSize, int maxTraceLevel, boolean useSameDir) throws IOException
    {
        this(path, dirNameBase, fileNameBase, fileNameExtension, maxFiles, maxFileSize, maxTraceLevel, useSameDir, true);
    }

    private boolean createPath(String path)
    {
        File baseDir = new File(path);
        if ((! baseDir.exists()) && !baseDir.mkdirs()) //If the base directory does not exist, try creating it.
            return false;

        return true;
    }

    private String createDestination(String path, String dirName, boolean sameDir)
    {
        //We still will have subdirectory to write the log files to.
        if (isBlankOrNull(dirName))
            return path;

        if (!sameDir)
        {
            //User wants different Subdirectory for each log writer.
            //  Get the list of Subdirectories matching the baseDir Name and find maximum number.
            //  Note  dir's maximum number would be the suffix of the destination directory.
            File pathFile = new File(path);

            String[] dirsInPath = pathFile.list(new NumberedDirFilter(dirName));
            int max = 0;
            if (dirsInPath != null)
            {
                for (int i = 0; i < dirsInPath.length; i++)
                {
                    try
                    {
                        int dirNumber = Integer.parseInt( dirsInPath[i].substring(dirName.length() + 1,
                                                                                  dirsInPath[i].length()));
                        if (dirNumber > max)
                            max = dirNumber;
                    }
                    catch ( NumberFormatException e )
                    {
                        //String doesn't follow the expected name pattern
                    }
                }
                // Maximum directory found so pick next number
                max++;
            }
            dirName += DIR_BASE_NAME_NUM_SEPERATOR + Integer.toString(max);
        }

        // create desination directory
        File dirFile = new File(path, dirName);
        if (!createPath(dirFile.getPath()))
            return path;  //Unable to create destination subdir.
        else
            return dirFile.getPath();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.cisco.services.tracing.BaseTraceWriter#doClose()
     */
    @Override
    protected void doClose()
    {
        if (curWriter != null) try { curWriter.close(); } catch (Exception e) {}
        if (pool != null) pool.shutdown(); // Lets the queued compressors finish, then ends their thread.
    }

    /*
     * (non-Javadoc)
     *
     * @see com.cisco.services.tracing.BaseTraceWriter#doFlush()
     */
    @Override
    protected void doFlush()
    {
        if (curWriter != null) try { curWriter.flush(); } catch (Exception e) {}
    }

    /*
     * (non-Javadoc)
     *
     * @see com.cisco.services.tracing.BaseTraceWriter#doPrintln(java.lang.String, int)
     */
    @Override
    public void doPrintln(String message, int messageNumber)
    {
        int msglen = MESSAGE_PREFIX_SIZE + message.length();

        try
        {
            // Handle any needed rolling over.
            if (msglen + curFileSize > thresholdFileSize)
                rotate();

            // Output the message, and we should add a line separator.
            curFileSize += msglen; // Treat line separator as part of the prefix.

            curWriter.print(messageNumber);
            curWriter.print(": ");
            curWriter.println(message);
        }
        catch (IOException ioe)
        {
            System.err.println("LogFileTraceWriter:: Error while writing trace message " + ioe.getMessage());
        }
    }

    /**
     * get the filename prepended with the directory where
     * the files are being written.
     * @return prepended filename
     */
    public String getFileNameBase()
    {
        return fileNamePrefix;
    }

    /**
     * get the file extension
     * @return file extension without '.'
     */
    public String getFileExtension()
    {
        return fileNameSuffix.substring(1);
    }

    /**
     * @return The max number of files of the rotating set.
     */
    public int getMaxFiles()
    {
        return this.maxFiles;
    }

    /**
     * @return The maximum file size.
     */
    public int getMaxFileSize()
    {
        return this.maxFileSize;
    }

    /**
     * @return The current file number
     */
    public int getCurrentFile()
    {
        return this.curFileNum;
    }

    private void prepareRotate()
    {
        if (curWriter != null)
            curWriter.close();

        // Compress the previous file, if any.
        if (compress && curFileName != null)
            pool.execute(new LogCompressor(curFileName));

        //Get the current index from the index file
        String indexStr = indexProperty.getProperty("indexOfLastLogFile", "0");
        try
        {
            curFileNum = Integer.parseInt(indexStr);
        }
        catch( NumberFormatException ex )
        {
            System.err.println("LogFileTraceWriter:: Error while reading the current index " + ex.getMessage());
        }
        curFileNum++;

        if (curFileNum > maxFiles)
            curFileNum = 1;

        curFileSize = 0;
        FileOutputStream fileOutput = null;
        try
        {
            //open the file for saving pointers.
            fileOutput = new FileOutputStream(fileNamePrefix + ".index");
            //save the pointe information
            indexProperty.setProperty("indexOfLastLogFile", "" + curFileNum);
            indexProperty.store(fileOutput, "LogFileTraceWriter - DO NOT EDIT");
        }
        catch (IOException e)
        {
            //Write all our exceptions to System.err
            System.err.println("LogFileTraceWriter:: Could not save index file " + e.getMessage());
        }
        finally
        {
            //Close property file
            if (fileOutput != null)
            {
                try
                {
                    fileOutput.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    private void rotate() throws IOException
    {
        prepareRotate();

        // Form filename for the file we're rotating to.
        StringBuffer nextFile = new StringBuffer(fileNamePrefix);
        String strNum = Integer.toString(this.curFileNum);
        int numPadDigits = numSuffixDigits - strNum.length();

        // Pad the new filename with 0's so we get a constant number of digits.
        for (int i = 0; i < numPadDigits; i++)
        {
            nextFile.append('0');
        }

        nextFile.append(strNum);
        nextFile.append(this.fileNameSuffix);
        this.curFileName = nextFile.toString();

        File oldFile = new File(curFileName + COMPRESSION_SUFFIX);

        if (oldFile != null && oldFile.exists())
        {
            oldFile.delete();
        }

        // Open things up and save them.
        this.curFile = new FileOutputStream(this.curFileName);
        this.curWriter = new PrintWriter(new BufferedOutputStream(this.curFile));
    }

    private class NumberedDirFilter implements FilenameFilter
    {
        String base;
        public NumberedDirFilter(String base)
        {
            this.base = base;
        }
        public boolean accept(File dir, String name)
        {
            File fileName = new File(dir, name);
            if (fileName.isDirectory() && name.startsWith(base)    &&
                name.length() > base.length() + 1                  &&
                name.charAt(base.length()) == DIR_BASE_NAME_NUM_SEPERATOR)
                return true;
            else
                return false;
        }
    }

    private boolean isBlankOrNull(String check)
    {
        if ((check == null) || "".equals(check))
            return true;
        else
            return false;
    }

    private class LogCompressor implements Runnable
    {
        String logFileName = null;
        private static final int BUFFER = 2048;

        private LogCompressor() { /* not to be called */ }

        LogCompressor(String logFileName) {
            this.logFileName = logFileName;
        }

        public void run()
        {
            //compress the log file
            BufferedOutputStream out = null;
            BufferedInputStream origin = null;
            FileInputStream fi = null;

            try
            {
                byte data[] = new byte[BUFFER];
                fi = new FileInputStream(logFileName);
                origin = new BufferedInputStream(fi, BUFFER);

                // Compress the log file.
                out = new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(logFileName + COMPRESSION_SUFFIX)));

                int count = 0;
                while ((count = origin.read(data, 0, BUFFER)) != -1)
                {
                    out.write(data, 0, count);
                }
                out.close(); // Finishes the archive before the log goes.

                File f = new File(logFileName);
                f.delete();
            }
            catch (Exception ex)
            {
                System.err.println("LogFileTraceWriter:: Failed to compress log file " + ex.getMessage());
            }
            finally
            {
                //Close all the Streams
                try
                {
                    origin.close();
                    out.close();
                    fi.close();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /** Thread pool with min priority threads to do the compression. */
    private static class MinPriorityThreadFactory implements ThreadFactory
    {
        public MinPriorityThreadFactory() { super(); }

        public Thread newThread(Runnable r) {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    }
}
