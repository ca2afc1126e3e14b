/*
 * Writes text to files and logs trimmed call stacks or exception traces at debug level. dump
 * writes UTF-8 text to a named file, appending by default, and reports any failure only on
 * standard output. The printStack variants for commons-logging Log and SLF4J Logger share the same
 * stack-walking logic. They build the trace in a StringWriter and emit it as a single debug
 * message.
 */
package com.product.util;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.slf4j.Logger;
import org.springframework.util.StringUtils;

public class DumpMsg {
    public static void dump(String filename, String message) {
        dump(filename, message, true);
    }

    /**
     * With append false, an existing file is truncated first. Nothing flushes bufferWriter here,
     * so the message reaches the file only if releasing bufferWriter flushes or closes it. That is
     * why it is released before the streams beneath it.
     */
    public static void dump(String filename, String message, boolean append) {
        FileOutputStream fileWriter = null;
        DataOutputStream dataWriter = null;
        BufferedWriter bufferWriter = null;
        try {
            File file = new File(filename);
            fileWriter = new FileOutputStream(file, append);
            dataWriter = new DataOutputStream(fileWriter);
            bufferWriter = new BufferedWriter(new OutputStreamWriter(dataWriter, "UTF-8"));
            bufferWriter.write(message);
        } catch (Exception e) {
            // Failures such as a missing directory or an unwritable file are not rethrown, so
            // callers cannot tell that the dump failed.
            System.out.println(String.format("on dump file [%1$s] error:%2$s", filename, e.getMessage()));
        } finally {
            ReleaseObject.release(bufferWriter);
            ReleaseObject.release(dataWriter);
            ReleaseObject.release(fileWriter);
        }
    }

    /**
     * 跟踪堆栈
     *
     * @param tagName    要记录的info的标签header
     * @param message    消息
     */
    public static void printStack(Log logger, String tagName, String message) {
        DumpMsg.printStack(logger, tagName, message, null);
    }

    /**
     * 跟踪堆栈
     *
     * @param tagName    要记录的info的标签header
     * @param message    消息
     * @param successful 成功结束界定类
     */
    public static void printStack(Log logger, String tagName, String message, String successful) {
        // The stack comes from the current thread, so it shows the path to this call, not to any
        // exception.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        printWriter.print(String.format("%1$s\r\n", message));
        // first stays true only while frames come from java.lang.Thread or BaseAnnotationService,
        // and once false it never resets. For a typical stack, the Thread.getStackTrace frame is
        // skipped and the next frame, DumpMsg itself, flips the flag. That frame and the later
        // ones are then eligible for printing.
        boolean first = true;
        for (StackTraceElement traceElement : elements) {
            if (!traceElement.getClassName().startsWith("java.lang.Thread") && !traceElement.getClassName().startsWith("com.product.component.BaseAnnotationService"))
                first = false;
            // After the leading frames, framework and tooling frames are dropped by class-name
            // prefix; "java.lang" also matches subpackages such as java.lang.reflect.
            if (!first && !traceElement.getClassName().startsWith("org.springframework") && !traceElement.getClassName().startsWith("sun.reflect") && !traceElement.getClassName().startsWith("java.lang") && !traceElement.getClassName().startsWith("org.junit") && !traceElement.getClassName().startsWith("org.eclipse"))
                printWriter.println("\tat " + traceElement);
            // A non-empty successful prefix stops the walk at the first matching frame, after that
            // frame has been printed if it passed the filter. With null or empty, the whole stack
            // is walked.
            if (!StringUtils.isEmpty(successful) && traceElement.getClassName().startsWith(successful))
                break;
        }
        // The result is the tag, " error:--->", the message, CRLF, then one "\tat frame" line per
        // kept frame.
        String outMessage = String.format("%1$s error:--->%2$s", tagName, stringWriter.toString());
        // Logged at debug despite the "error" wording, so nothing appears unless debug is enabled,
        // though the string is built regardless.
        logger.debug(outMessage);
        printWriter.close();
        try {
            // StringWriter.close has no effect, so this catch only guards the checked signature.
            stringWriter.close();
        } catch (Exception e) {
            logger.debug(String.format("%1$s error CloseException:--->%2$s", tagName, e.getMessage()));
        }
    }

    /**
     * 跟踪堆栈
     *
     * @param tagName    要记录的info的标签header
     * @param message    消息
     */
    public static void printStack(Logger logger, String tagName, String message) {
        DumpMsg.printStack(logger, tagName, message, null);
    }

    /**
     * 跟踪堆栈
     *
     * @param tagName    要记录的info的标签header
     * @param message    消息
     * @param successful 成功结束界定类
     */
    public static void printStack(Logger logger, String tagName, String message, String successful) {
        // Same walk and filtering as the commons-logging overload, written out again for the SLF4J
        // Logger type.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        printWriter.print(String.format("%1$s\r\n", message));
        boolean first = true;
        for (StackTraceElement traceElement : elements) {
            if (!traceElement.getClassName().startsWith("java.lang.Thread") && !traceElement.getClassName().startsWith("com.product.component.BaseAnnotationService"))
                first = false;
            if (!first && !traceElement.getClassName().startsWith("org.springframework") && !traceElement.getClassName().startsWith("sun.reflect") && !traceElement.getClassName().startsWith("java.lang") && !traceElement.getClassName().startsWith("org.junit") && !traceElement.getClassName().startsWith("org.eclipse"))
                printWriter.println("\tat " + traceElement);
            if (!StringUtils.isEmpty(successful) && traceElement.getClassName().startsWith(successful))
                break;
        }
        String outMessage = String.format("%1$s error:--->%2$s", tagName, stringWriter.toString());
        logger.debug(outMessage);
        printWriter.close();
        try {
            stringWriter.close();
        } catch (Exception e) {
            logger.debug(String.format("%1$s error CloseException:--->%2$s", tagName, e.getMessage()));
        }
    }

    /**
     * 记录异常信息
     */
    public static void printStack(Logger logger, String tagName, Exception ex, String message) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // Unlike the other overloads, this prints the exception's own stack, including its causes,
        // rather than the current thread's stack.
        ex.printStackTrace(printWriter);
        // With message "save" and an exception message "timeout", this gives "save -> timeout".
        // With an empty message it is just "timeout", and it prints as "null" if the exception has
        // no message.
        message = StringUtils.isEmpty(message) ? ex.getMessage() : String.format("%1$s -> %2$s", message, ex.getMessage());
        // Two debug entries result: a one-line summary, then the full trace under "error detail".
        logger.debug(String.format("%1$s error msg:--->%2$s", tagName, message));
        logger.debug(String.format("%1$s error detail:--->%2$s", tagName, stringWriter.toString()));
        printWriter.close();
        try {
            stringWriter.close();
        } catch (Exception e) {
            logger.debug(String.format("%1$s error CloseException:--->%2$s", tagName, e.getMessage()));
        }
    }
}
