/*
 * Accumulates per-key invocation counts in memory and writes batches that could not be sent to
 * serialized files on disk. increase updates the shared map under a ReentrantLock, and
 * popupCounter swaps the whole map out under the same lock, so each entry lands in exactly one
 * drained batch. persistFailure writes a drained batch to a file named by its date, to the second.
 * getFailures reads those dates back from the file names, and getFailure and deleteFailure rebuild
 * the same name from each date, so the date format is what ties the four together.
 */
package cn.melreza.hsaf.core.trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HsafRpcCounter {
    Logger logger = LoggerFactory.getLogger(HsafRpcCounter.class);

    /**
     * The pattern has one-second resolution, so two batches persisted within the same second map
     * to one file name, and a Date read back by getFailures carries no milliseconds.
     */
    final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    private final static String PERSIST_PATH = "/hsaf-rpc-counter/failures/";
    private static String PERSIST_FILE_EXT = "err";

    private ReentrantLock lock = new ReentrantLock();
    /**
     * Keys come from getKey. The map is guarded by lock and is replaced rather than cleared by
     * popupCounter, so a map that has already been returned is no longer touched here.
     */
    private HashMap<String, MonitorDTO> counter = new HashMap<>();

    public void increase(Integer areaCode, String bizCode, String appSign, String epCode, String serviceName) {
        String key = getKey(areaCode, bizCode, appSign, epCode, serviceName);
        try {
            logger.debug("increase: locking, key - {}", key);
            lock.lock();
            // The first call for a key creates the entry at one success and zero failures, and
            // each later call adds one, so three calls with the same arguments leave countSuccess
            // at 3.
            if (counter.containsKey(key)) {
                MonitorDTO mt = counter.get(key);
                mt.setCountSuccess(mt.getCountSuccess() + 1);
                counter.put(key, mt);
            } else {
                MonitorDTO mt = new MonitorDTO();
                mt.setAreaCode(areaCode);
                mt.setBizCode(bizCode);
                mt.setAppSign(appSign);
                mt.setEpCode(epCode);
                mt.setServiceName(serviceName);
                mt.setCountSuccess(1);
                mt.setCountFail(0);
                counter.put(key, mt);
            }
            logger.debug("increase: done, key - {}", key);
        } finally {
            lock.unlock();
        }
    }

    public HashMap<String, MonitorDTO> popupCounter() {
        try {
            logger.debug("popupCounter: locking");
            lock.lock();
            // The caller takes ownership of the old map, and increase calls after this point go
            // into the fresh one.
            HashMap<String, MonitorDTO> result = counter;
            counter = new HashMap<>();
            logger.debug("popupCounter: done.");
            return result;
        } finally {
            lock.unlock();
        }
    }

    void persistFailure(Date date, HashMap<String, MonitorDTO> counter) {
        String fileName = getFailureFileName(date);
        logger.info("persist failure file '{}'", fileName);

        final File file = new File(fileName);
        final File parentFile = file.getParentFile();
        // mkdirs creates the whole failures directory chain under the working directory on first
        // use.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileName))) {
            out.writeObject(counter);
        } catch (Exception ex) {
            logger.error(String.format("persist failure file '%s' fail.", fileName), ex);
        }
    }

    String getFailureFileName(Date date) {
        // A formatted Date gives a name of six dash-separated fields plus ".err", and getFailures
        // relies on this exact shape to parse the date back.
        String fileName = DATE_FORMAT.format(date) + "." + PERSIST_FILE_EXT;
        return Paths.get(getFailureFilePath(), fileName).toString();
    }

    List<Date> getFailures() {
        List<Date> result = new ArrayList<>();
        final File persistPath = new File(getFailureFilePath());

        final File[] files = persistPath.listFiles();
        // listFiles yields null when the directory does not exist yet, which gives an empty list.
        // The order of the returned dates follows listFiles and is not sorted.
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    int index = file.getName().lastIndexOf(".");
                    String ext = file.getName().substring(index + 1);
                    if (ext.equals(PERSIST_FILE_EXT)) {
                        // The part of the name before the last dot is parsed back into a Date.
                        // Names that do not match the pattern are logged and skipped rather than
                        // failing the whole listing.
                        String date = file.getName().substring(0, index);
                        try {
                            result.add(DATE_FORMAT.parse(date));
                        } catch (ParseException ex) {
                            logger.error("parse failure file name '{}' fail.", file.getName());
                        }
                    }
                }
            }
        }

        logger.debug("get failures, size: {}", result.size());
        return result;
    }

    HashMap<String, MonitorDTO> getFailure(Date date) {
        String fileName = getFailureFileName(date);
        logger.debug("get failure file '{}'", fileName);

        // Null is returned for a missing file, unreadable content or content that is not a
        // HashMap, so callers must check the result before use.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName))) {
            return (HashMap<String, MonitorDTO>) in.readObject();
        } catch (Exception ex) {
            logger.error(String.format("get failure file '%s' fail.", fileName), ex);
        }

        return null;
    }

    void deleteFailure(Date date) {
        String fileName = getFailureFileName(date);
        logger.debug("delete failure file '{}'", fileName);

        final File file = new File(fileName);
        // Deleting a date that has no file is a no-op.
        if (file.exists()) {
            if (!file.delete()) {
                logger.error("delete failure file '{}' fail.", fileName);
            }
        }
    }

    private String getKey(Integer areaCode, String bizCode, String appSign, String epCode, String serviceName) {
        // With area code 11 and codes b, a, e and s the key is "11_b_a_e_s". A null areaCode
        // throws NullPointerException from toString.
        return String.join("_", areaCode.toString(), bizCode, appSign, epCode, serviceName);
    }

    String getFailureFilePath() {
        // The path is resolved against the process working directory, so the spill location
        // depends on where the application is started.
        return Paths.get(System.getProperty("user.dir"), PERSIST_PATH).toString();
    }
}
