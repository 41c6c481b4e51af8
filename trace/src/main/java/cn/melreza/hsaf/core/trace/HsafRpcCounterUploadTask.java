/*
 * Drains the shared counter on the cron schedule, uploads it stamped with the current time, and
 * persists the batch when the upload throws. It then walks every persisted batch, including one
 * written moments earlier in the same run. Each is re-uploaded with its own file date, and its
 * file is deleted only after that upload returns. An upload counts as failed only when it throws,
 * and an HTTP response with any status returns normally.
 */
package cn.melreza.hsaf.core.trace;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * HSAF定时上传接口调用量到监控服务
 */
@Component
public class HsafRpcCounterUploadTask {
    Logger logger = LoggerFactory.getLogger(HsafRpcCounterUploadTask.class);
    @Autowired
    HsafRpcCounter rpcCounter;
    @Value("${hsaf.trace.monitorurl}")
    private String hsaMonitorUrl;
    @Value("${hsaf.trace.provincecode}")
    private Integer provinceCode;

    /**
     * The cron expression comes from the hsaf.trace.job_scheduled property, and scheduling is
     * active because HsafRpcCounterConfiguration enables it.
     */
    @Scheduled(cron = "${hsaf.trace.job_scheduled}")
    public void execute() {
        logger.info("executing");
        // Draining before uploading means calls counted from here on go into the next batch, even
        // if this upload fails.
        HashMap<String, MonitorDTO> counter = rpcCounter.popupCounter();
        Date now = new Date();
        try {
            logger.info("{}, size:{}", HsafRpcCounter.DATE_FORMAT.format(now), counter.size());
            upload(now, counter);
        } catch (Exception ex) {
            logger.error("upload fail.", ex);
            // now is the same Date used for the upload, so the persisted file is later retried
            // under that timestamp truncated to the second.
            rpcCounter.persistFailure(now, counter);
        }

        // A batch that fails again stays on disk and is tried again on the next run.
        for (Date failureDate: rpcCounter.getFailures()) {
            HashMap<String, MonitorDTO> failure = rpcCounter.getFailure(failureDate);
            // unreadable failure file, already logged by getFailure
            if (failure == null) {
                continue;
            }

            logger.info("uploading failure '{}', size: {}", rpcCounter.getFailureFileName(failureDate), failure.size());

            try {
                upload(failureDate, failure);
                // Deletion runs only after upload returns without throwing, so a failed retry
                // keeps its file.
                rpcCounter.deleteFailure(failureDate);
            } catch (Exception ex) {
                logger.error("upload fail.", ex);
            }
        }

        logger.info("done.");
    }

    private void upload(Date date, HashMap<String, MonitorDTO> counter) throws Exception{
        logger.info("invoke upload,size="+counter.size());
        long starttime = System.currentTimeMillis();
        // An empty batch returns before any HTTP call and so counts as a successful upload.
        if (counter.isEmpty()){
            return ;
        }
        List<MonitorDTO> list = new ArrayList<>();
        for (MonitorDTO mt : counter.values()) {
            // The DTOs are updated in place, so afterwards the map passed in carries the province
            // code and the batch date.
            mt.setProvinceCode(provinceCode);
            mt.setSttTime(date);
            list.add(mt);
        }
        // Values are in milliseconds: 3 seconds to connect and 100 seconds of socket inactivity
        // before a timeout exception fails the upload.
        int connectionTimeout = 3000;
        int soTimeout = 100000;
        // With automatic retries disabled, each call makes at most one attempt, and retrying is
        // left to the persisted-file loop in execute.
        CloseableHttpClient httpclient = HttpClients.custom().disableAutomaticRetries().build();
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(soTimeout)
                .setConnectTimeout(connectionTimeout).build();
        HttpPost post = new HttpPost(hsaMonitorUrl);
        post.setConfig(requestConfig);
        post.setHeader("Content-Type", "application/json;charset=UTF-8");
        // The list is serialized to a JSON array of DTO objects and sent as the UTF-8 request
        // body.
        JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(list));
        StringEntity se = new StringEntity(jsonArray.toJSONString(), "UTF-8");
        se.setContentEncoding("UTF-8");
        se.setContentType("application/json");
        post.setEntity(se);
        HttpResponse response = null;
        try {
            response = httpclient.execute(post);
            logger.info("upload finished. result code=" + response.getStatusLine().getStatusCode()
                    + ",use time=" + (System.currentTimeMillis() - starttime) + " ms!");
        } finally {
            // The client is closed whether or not execute threw, and exceptions from close are
            // ignored so they cannot replace the upload result.
            try {
                if (httpclient != null) {
                    httpclient.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
