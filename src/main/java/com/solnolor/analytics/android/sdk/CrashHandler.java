/*
 * Turns any uncaught throwable into a private crash file and then ends the process. init must run
 * first, because it keeps the context that saving and reading use and puts this object in place of
 * the previous default handler. On a crash, the stack trace and its cause chain go through a
 * shared Properties object into a timestamped file. Then every crash file in the app's files
 * directory is read back, folded to one line and handed to SolnoLorAPI. The same sending pass also
 * runs from sendPreviousReportsToServer.
 */
package com.solnolor.analytics.android.sdk;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Installs itself as the process-wide uncaught exception handler. Each crash is written to a
 * private "crash-<millis>.cr" file, and every such file is then passed to trackCrashLog and,
 * once passed, deleted.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * 系统默认的UncaughtException处理类
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * 程序的Context对象
     */
    private Context mContext;
    /**
     * 用来存储设备信息和异常信息
     */
    private Properties mDeviceCrashInfo = new Properties();
    private static final String CRASH_REPORTER_EXTENSION = ".cr";

    /**
     * 使用Properties来保存设备的信息和错误堆栈信息
     */
    private static final String STACK_TRACE = "STACK_TRACE";
    /**
     * 单例模式
     */
    private static CrashHandler INSTANCE;
    public static final String TAG = "CrashHandler";
    public static final boolean DEBUG = true;
    private static int sendCount = 0;

    private CrashHandler() {
    }

    /**
     * 获取CrashHandler实例 ,单例模式
     * 获取实例
     */
    public static CrashHandler getInstance() {
        if (INSTANCE == null)
            INSTANCE = new CrashHandler();
        return INSTANCE;
    }

    /**
     * The previous handler is read before this one is installed, so it can still be reached when
     * no report is made.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns false only for a null throwable, so every real crash skips the
        // previous handler and ends in the else branch. A null one lands there too when no
        // previous handler was saved.
        if (!handleException(ex) && mDefaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                // An interrupt only shortens the 1.5 second wait; killProcess follows either way,
                // and System.exit(10) is reached only if the process is still alive.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    /**
     * 这里处理自定义操作
     */
    private boolean handleException(final Throwable ex) {
        if (ex == null) {
            return false;
        }
        saveCrashInfoToFile(ex);
        sendCrashReportsToServer(mContext);
        return true;
    }

    /**
     * 发送之前异常日志给服务器
     */
    public void sendPreviousReportsToServer() {
        sendCrashReportsToServer(mContext);
    }

    /**
     * 把错误报告发送给服务器
     *
     * @param ctx
     */
    private void sendCrashReportsToServer(Context ctx) {
        try {
            String[] crFiles = getCrashReportFiles(ctx);
            if (crFiles != null && crFiles.length > 0) {
                // A TreeSet sorts the names as text, so files whose timestamps have the same
                // number of digits go out oldest first.
                TreeSet<String> sortedFiles = new TreeSet<String>();
                sortedFiles.addAll(Arrays.asList(crFiles));
                for (String fileName : sortedFiles) {
                    File cr = new File(ctx.getFilesDir(), fileName);
                    // A report that could not be handed on stays for the next try.
                    if (postReport(cr)) {
                        cr.delete();// 删除已发送的报告
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean postReport(File file) {
        try {
            // Properties.store escapes line breaks as backslash-n, tabs as backslash-t and colons
            // as backslash-colon, and the replacements below undo these. The break-plus-tab pair
            // is replaced first, since the other order would leave a stray \t after each |n|. For
            // example, \n\tat a.B.c(B.java\:5) becomes |n|at a.B.c(B.java:5).
            String content = file2String(file, "UTF-8");
            File filesDir = mContext.getExternalFilesDir(null);
            File outFilePath = new File(filesDir, "/yeefx/");
            if (!outFilePath.exists()) outFilePath.mkdirs();
            if (content != null) {
                content = content.replace("\\n\\t", "|n|");
                content = content.replace("\\n", "|n|");
                content = content.replace("\\:", ":");
                // Before SolnoLorAPI.init has set its instance, getInstance returns null and this
                // call throws. The catch then returns false, so the file is kept.
                SolnoLorAPI.getInstance().trackCrashLog(content);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the whole file in 800-char chunks, using the platform default charset when encoding is
     * null or blank. It returns null on any failure, such as a missing file or an unknown charset
     * name, and closes the reader whenever it was opened.
     */
    public static String file2String(File file, String encoding) {
        InputStreamReader inputStreamReader = null;
        StringWriter writer = new StringWriter();
        try {
            if (encoding == null || "".equals(encoding.trim())) {
                inputStreamReader = new InputStreamReader(new FileInputStream(file));
            } else {

                inputStreamReader = new InputStreamReader(new FileInputStream(file), encoding);
            }
            //将输入流写入输出流
            char[] buffer = new char[800];
            int len = 0;

            while (-1 != (len = inputStreamReader.read(buffer))) {
                writer.write(buffer, 0, len);
            }
            return writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 获取错误报告文件名
     *
     * @param ctx
     */
    private String[] getCrashReportFiles(Context ctx) {
        File filesDir = ctx.getFilesDir();
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(CRASH_REPORTER_EXTENSION);
            }
        };
        return filesDir.list(filter);
    }

    /**
     * 保存错误信息到文件中
     *
     * @param ex
     * @return 返回文件名称
     */
    private String saveCrashInfoToFile(Throwable ex) {
        StringWriter info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        // Prints the cause chain too.
        ex.printStackTrace(printWriter);

        String result = info.toString();
        printWriter.close();
        // Only the STACK_TRACE key is ever put, so each crash replaces the previous trace in this
        // shared object before it is stored.
        mDeviceCrashInfo.put(STACK_TRACE, result);

        try {
            long timestamp = System.currentTimeMillis();
            // Two crashes in the same millisecond get the same name, and MODE_PRIVATE then
            // overwrites the first file.
            String fileName = "crash-" + timestamp + CRASH_REPORTER_EXTENSION;
            FileOutputStream trace = mContext.openFileOutput(fileName,
                    Context.MODE_PRIVATE);
            // Writes comment lines and then STACK_TRACE=<escaped trace>, the escapes that
            // postReport later undoes.
            mDeviceCrashInfo.store(trace, "");
            trace.flush();
            trace.close();
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
